/*
 * Sorts resume JSON objects by the month and year in their "_work_end" object, latest first. An
 * entry whose end date lacks a month or a year counts as Long.MAX_VALUE, so it sorts ahead of
 * every dated entry.
 */
package ru.selsator;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * Компаратор для сортировки резюме по дате опыта работы. Приоритет сортировки "по убыванию".
 */

class ExperienceComparator implements Comparator<JSONObject>
{
    @Override
    public int compare(JSONObject item1, JSONObject item2)
    {
        JSONObject item1EndWork = item1.optJSONObject("_work_end");
        JSONObject item2EndWork = item2.optJSONObject("_work_end");

        // With no usable end date the value stays at MAX_VALUE, so two undated entries compare as
        // equal.
        long first = Long.MAX_VALUE;
        if (item1EndWork != null && !item1EndWork.optString("month", "").isEmpty() && !item1EndWork.optString("year", "").isEmpty())
            first = Util.convertDateToUnixDateTime(item1EndWork.optInt("year", 1900), item1EndWork.optInt("month", 1), 1);
        long second = Long.MAX_VALUE;
        if (item2EndWork != null && !item2EndWork.optString("month", "").isEmpty() && !item2EndWork.optString("year", "").isEmpty())
            second = Util.convertDateToUnixDateTime(item2EndWork.optInt("year", 1900), item2EndWork.optInt("month", 1), 1);

        // The signs are inverted to give descending order: if item1 ended earlier than item2, the
        // result 1 places item1 after item2.
        if (first < second)
            return 1;
        else if (first > second)
            return -1;
        else
            return 0;
    }
}
