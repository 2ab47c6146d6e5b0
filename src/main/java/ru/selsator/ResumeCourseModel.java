/*
 * Holds one resume course as a JSON object and validates its fields. Each validator returns an
 * empty string when the value passes and a message when it fails. The text validator checks "name"
 * and "specialty" against a minimum length, using labels read through the BaseApplication
 * reference. The object validator checks the "course_end" month/year pair, which getCourseEnd
 * builds from the stored month_end and year_end fields.
 */
package ru.selsator;

import org.json.JSONException;
import org.json.JSONObject;

public class ResumeCourseModel extends JSONObject {

    public BaseApplication baseApplication;

    /**
     * Parses s as the course's JSON text and throws JSONException when s is not a JSON object.
     */
    public ResumeCourseModel(String s, BaseApplication baseApplication) throws JSONException {
        super(s);
        this.baseApplication = baseApplication;
    }

    public ResumeCourseModel(BaseApplication baseApplication) {
        super();
        this.baseApplication = baseApplication;
    }

    /**
     * Returns "" for a passing value and for any key other than "name" or "specialty", because an
     * empty label skips the length check. Example: key "name" with value "ab" has length 2, which
     * is below 3, so the message gives the lowercased label and the minimum 3. A null value counts
     * as "" and fails in the same way.
     */
    public String validatePropertyValue(String key, String value) {
        String resultString = "", propertyLabel = "";
        if (value == null) value = "";
        switch (key) {
            case "name":    propertyLabel = baseApplication.getString(R.string.education_place);
                                break;
            case "specialty":    propertyLabel = baseApplication.getString(R.string.course_name);
                                break;
        }
        int minCharacters = 3;
        if (!propertyLabel.isEmpty()) {
            propertyLabel = propertyLabel.toLowerCase();
            if (value.length() < minCharacters) {
                if (minCharacters == 1) {
                    resultString = "Заполните " + propertyLabel;
                } else {
                    resultString = "Поле " + propertyLabel + " должно содержать не менее " + minCharacters + " символов";
                }
            }
            return resultString;
        } else {
            return propertyLabel;
        }
    }

    /**
     * Only "course_end" is checked. A month or year that is absent or "0" counts as not chosen,
     * and the message names each missing part, joined by a conjunction when both are missing.
     * Example: {month:"5"} with no year yields a message that names only the year. Any other key
     * returns "".
     */
    public String validatePropertyValue(String key, JSONObject value) {
        String resultString = "";
        if (value == null) value = new JSONObject();
        switch (key) {
            case "course_end":
                if (value.optString("month", "0").equals("0") || value.optString("year", "0").equals("0")) {

                    resultString = "Укажите ";
                    if (value.optString("month", "0").equals("0"))
                        resultString = resultString + "месяц ";
                    if (value.optString("month", "0").equals("0") && value.optString("year", "0").equals("0"))
                        resultString = resultString + "и ";
                    if (value.optString("year", "0").equals("0"))
                        resultString = resultString + "год ";
                    resultString = resultString + "окончания курса";
                }
                break;
        }
        return resultString;
    }

    /**
     * Turns month_end and year_end into the {month, year} shape used by the spinner and the
     * validator. Absent fields become "0", which both take as not chosen.
     */
    public JSONObject getCourseEnd() {
        JSONObject courseEnd = new JSONObject();
        try {
            courseEnd.put("month", optString("month_end", "0"));
            courseEnd.put("year", optString("year_end", "0"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return courseEnd;
    }

}
