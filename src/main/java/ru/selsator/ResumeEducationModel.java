/*
 * Holds one education entry as a JSONObject with name, specialty, month_end and year_end fields,
 * and keeps the application to look up field titles. Its two validators return an error message,
 * or an empty string when the value passes: the String one checks text length, and the JSONObject
 * one checks the end month and year.
 */
package ru.selsator;

import org.json.JSONException;
import org.json.JSONObject;

public class ResumeEducationModel extends JSONObject {
    public BaseApplication baseApplication;

    public ResumeEducationModel(String json, BaseApplication baseApplicationTemp) throws JSONException {
        super(json);
        baseApplication = baseApplicationTemp;
    }

    public ResumeEducationModel(BaseApplication baseApplicationTemp){
        baseApplication = baseApplicationTemp;
    }

    /**
     * Only name and specialty are checked, each needing at least 3 characters; for example "ab"
     * yields a message citing the minimum of 3. Any other key gets no title and so returns an
     * empty message.
     */
    public String validatePropertyValue(String key, String value){

        // A null value is treated as empty, so it fails the length check for name and specialty.
        if(value == null) {
            value = "";
        }
        String message = "";
        String titleProperty = "";
        int minLength = 3;

        switch (key) {

            // education place
            case "name":
                titleProperty = baseApplication.getString(R.string.education_place);
                break;
            // faculty, specialty and qualification
            case "specialty":
                titleProperty = baseApplication.getString(R.string.faculty_specialty_qualification);
                break;
            default:
                minLength = 1;
        }

        if(!titleProperty.isEmpty()) {
            String titleValue = titleProperty.toLowerCase();
            if (value.length() < minLength) {
                if (minLength == 1) {
                    message = "Заполните " + titleValue;
                }
                else {
                    message = "Поле " + titleValue + " должно содержать не менее " + minLength + " символов";
                }
            }
        }
        else {
            message = titleProperty;
        }

        return message;
    }

    public String validatePropertyValue(String key, JSONObject value){
        String message = "";

        if(value == null){
            value = new JSONObject();
        }

        // Only education_end is checked; every other key returns an empty message.
        switch (key) {
            // education ending
            case "education_end":
                // Missing parts default to "0", meaning not chosen. The message names the month,
                // the year or both joined; for example month "4" with year "0" asks for the year
                // only.
                if (value.optString("month", "0").equals("0") || value.optString("year", "0").equals("0")) {
                    message = "Укажите ";
                    if (value.optString("month", "0").equals("0")) {
                        message += "месяц ";
                    }
                    if (value.optString("month", "0").equals("0") && value.optString("year", "0").equals("0")) {
                        message += "и ";
                    }
                    if (value.optString("year", "0").equals("0")) {
                        message += "год ";
                    }
                    message += "окончания учебного заведения";
                }
                break;
        }

        return message;
    }

    /**
     * Repackages month_end/year_end as {month, year}, the shape the spinner and the JSONObject
     * validator use. Unset values become "0", which both take as not chosen.
     */
    JSONObject getEducationEnd() {
        JSONObject educationEnd = new JSONObject();
        try {
            educationEnd.put("month", optString("month_end", "0"));
            educationEnd.put("year", optString("year_end", "0"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return educationEnd;
    }
}
