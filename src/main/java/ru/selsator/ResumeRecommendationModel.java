/*
 * Holds one recommendation as a JSONObject and checks its text fields against per-field length
 * limits, using baseApplication to load the field labels that go into the error messages.
 */
package ru.selsator;

import org.json.JSONException;
import org.json.JSONObject;

public class ResumeRecommendationModel extends JSONObject {

    public BaseApplication baseApplication;

    /**
     * Parses the given JSON text; throws JSONException when it is not a valid object.
     */
    public ResumeRecommendationModel(String jsonString, BaseApplication baseApplication) throws JSONException {
        super(jsonString);
        this.baseApplication = baseApplication;
    }

    /**
     * Starts an empty recommendation for a new entry.
     */
    public ResumeRecommendationModel(BaseApplication baseApplication) {
        this.baseApplication = baseApplication;
    }

    /**
     * Returns an empty string when the value is acceptable or the property is not one of the four
     * known keys, and otherwise the message to show; null counts as an empty value.
     */
    public String validatePropertyValue(String property, String validatedValue) {

        if (validatedValue == null)
            validatedValue = "";

        String validation = "";

        int label = -1;
        switch (property) {
            case ("position"):
                label = 0;
                break;
            case ("company_name"):
                label = 1;
                break;
            case ("contacts"):
                label = 2;
                break;
            case ("name"):
                label = 3;
                break;
        }

        String propertyLabel = "";
        int maxLength = Integer.MAX_VALUE;

        // A length must be at least 3 and below maxLength: a 50-character position is rejected and
        // one of 49 passes.
        switch (label) {
            case (0):
                propertyLabel = baseApplication.getString(R.string.position);
                maxLength = 50;
                break;
            case (1):
                propertyLabel = baseApplication.getString(R.string.company_name);
                maxLength = 150;
                break;
            case (2):
                propertyLabel = baseApplication.getString(R.string.contacts);
                maxLength = 4096;
                break;
            case (3):
                propertyLabel = baseApplication.getString(R.string.fio);
                maxLength = 150;
                break;
        }

        if (!propertyLabel.isEmpty()) {
            String propertyName = propertyLabel.toLowerCase();
            if (validatedValue.length() < 3) {
                validation = "Поле " + propertyName + " должно содержать не менее 3 символов";
            } else if (validatedValue.length() >= maxLength) {
                validation = "Поле " + propertyName + " должно содержать не более " + String.valueOf(maxLength) + " символов";
            }
        } else {
            validation = propertyLabel;
        }

        return validation;
    }
}
