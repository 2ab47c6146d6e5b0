/*
 * Holds one work-experience entry as a JSONObject subclass, so it can be stored directly in the
 * resume's experience array, and validates field values for the form. Text fields must be
 * non-empty, duties need at least 40 characters, and a sphere_id of "0" counts as unset.
 * Month-year fields need both a month and a year. Each validator returns an empty string when the
 * value is valid and a user-facing message otherwise.
 */
package ru.selsator;

import org.json.JSONException;
import org.json.JSONObject;

public class ResumeExperienceModel extends JSONObject {
    public BaseApplication baseApplication;

    public ResumeExperienceModel(String resumeExperienceString, BaseApplication baseApplication) throws JSONException {
        super(resumeExperienceString);
        this.baseApplication = baseApplication;
    }

    /**
     * Empty entry; baseApplication is still needed for the field titles used in messages.
     */
    public ResumeExperienceModel(BaseApplication baseApplication) {
        this.baseApplication = baseApplication;
    }

    public String validatePropertyValue(String propertyName, String value) {
        String errorValue = "";
        if (value == null) {
            value = "";
        }

        String propertyTitle = "";
        // Duties raises this to 40. For example, 39 characters of duties produce the
        // minimum-length message citing 40, while any other titled field fails only when empty.
        int minLength = 1;

        switch (propertyName) {
            case "position":
                propertyTitle = baseApplication.getString(R.string.position);
                break;
            case "company_name":
                propertyTitle = baseApplication.getString(R.string.company_name);
                break;
            case "city_name":
                propertyTitle = baseApplication.getString(R.string.city_area);
                break;
            // Only "0" gets a title, so any other sphere value passes, and "0" is validated as an
            // empty string.
            case "sphere_id":
                if (value.equals("0")) {
                    value = "";
                    propertyTitle = baseApplication.getString(R.string.sphere);
                }
                break;
            case "duties":
                propertyTitle = baseApplication.getString(R.string.duties);
                minLength = 40;
                break;
        }

        if (!propertyTitle.isEmpty()) {
            propertyTitle = propertyTitle.toLowerCase();
            if (value.length() < minLength) {
                errorValue = minLength == 1 ? ("Заполните " + propertyTitle) : "Поле " + propertyTitle + " должно содержать не менее " + minLength + " символов";
            }
        } else {
            // Keys without a title, including any sphere other than "0", reach here and return an
            // empty message.
            errorValue = propertyTitle;
        }

        return errorValue;
    }

    public String validatePropertyValue(String propertyName, JSONObject value) {
        String errorValue = "";
        if (value == null) {
            value = new JSONObject();
        }
        switch (propertyName) {
            case "_work_start":
            case "_work_end":
                // optString yields "0" for absent keys, so a missing month or year counts the same
                // as "0". When both are missing, the message names month and year joined by a
                // conjunction.
                if (value.optString("month", "0").equals("0") || value.optString("year", "0").equals("0")) {
                    errorValue = "Укажите ";

                    if (value.optString("month", "0").equals("0")) {
                        errorValue = errorValue + "месяц ";
                    }

                    if (value.optString("month", "0").equals("0") && value.optString("year", "0").equals("0")) {
                        errorValue = errorValue + "и ";
                    }

                    if (value.optString("year", "0").equals("0")) {
                        errorValue = errorValue + "год ";
                    }

                    errorValue = errorValue + (propertyName.equals("_work_start") ? "начала работы" : "окончания работы");
                }

            default:
                break;
        }

        return errorValue;
    }
}
