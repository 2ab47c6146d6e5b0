/*
 * Orders education JSON objects by end date, newest first. Null objects and entries lacking
 * month_end or year_end sort before all dated ones.
 */
package ru.selsator;

import java.util.Comparator;

import org.json.JSONObject;

class EducationComparator implements Comparator<JSONObject> {
    @Override
    public int compare(JSONObject o1, JSONObject o2)
    {
        long firstValue = Long.MAX_VALUE;
        long lastValue = Long.MAX_VALUE;

        // Both fields must be non-empty strings. After that, a non-numeric value falls back to
        // year 1900 or month 1.
        if ((o1 != null) && (o1.optString("month_end", "").isEmpty() == false) &&
                (o1.optString("year_end", "").isEmpty() == false)){
            firstValue = Util.convertDateToUnixDateTime(o1.optInt("year_end", 1900),
                    o1.optInt("month_end", 1), 1);
        }
        if ((o2 != null) && (o2.optString("month_end", "").isEmpty() == false) &&
                (o2.optString("year_end", "").isEmpty() == false)) {
            lastValue = Util.convertDateToUnixDateTime(o2.optInt("year_end", 1900),
                    o2.optInt("month_end",1), 1);
        }

        // The order is reversed: June 2015 against September 2012 gives -1, so 2015 sorts first,
        // and two undated entries compare equal.
        if (firstValue < lastValue) {
            return 1;
        } else if (firstValue > lastValue) {
            return -1;
        }
        return 0;
    }
}
