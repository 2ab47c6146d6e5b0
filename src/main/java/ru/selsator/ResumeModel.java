/*
 * Holds one resume as a JSONObject with helpers for editing it. Both constructors make sure a
 * "currentShowSwitchLabel" object exists, defaulting it to a not-filled state whose texts come
 * from the app's string resources, which is why the application is kept. The two
 * validatePropertyValue overloads turn a field key and its value into a user-facing error message,
 * or an empty string when the value passes. The sort methods reorder the "experience",
 * "education", "courses" and "recommendations" arrays with comparators and write each one back
 * under the same key.
 */
package ru.selsator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
class ResumeModel extends JSONObject {

    /**
     * Used for getString in setDefaultShowType and in validation, so it must be set before either
     * runs.
     */
    public BaseApplication baseApplication;

    ResumeModel(String json, BaseApplication baseApplication) throws JSONException {
        super(json);
        this.baseApplication = baseApplication;
        // The field is assigned first because the default label reads its texts through it.
        setDefaultShowType();
    }

    /**
     * Starts an empty resume whose only content is the default show label.
     */
    ResumeModel(BaseApplication baseApplication) {
        this.baseApplication = baseApplication;
        setDefaultShowType();
    }

    @SuppressWarnings("unchecked")
    private void setDefaultShowType() {
        // A label object already present in the parsed JSON is kept. Only a missing or non-object
        // value is replaced.
        if (optJSONObject("currentShowSwitchLabel") == null)
            try {
                // The org.json parser accepts the unquoted keys here. The two localized texts are
                // spliced in as the description and label values.
                put("currentShowSwitchLabel", new JSONObject("{class:\"block-link red-\", colorClass:\"red-\",description:\""
                                + baseApplication.getString(R.string.need_fill_all_required_fields)
                                + "\", icon:\"icon-lock\", label:\""
                                + baseApplication.getString(R.string.not_filled)
                                + "\", option:false,show_type_id:10}"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }

    @SuppressWarnings("unchecked")
    public String validatePropertyValue(String key, String value) {
        // Null becomes empty and surrounding spaces are dropped, so "   " counts as length 0.
        value = (value == null) ? "" : value;
        value = value.trim();
        // These defaults matter only for keys that set text, because only those keys reach the
        // length checks.
        int minLength = 1, maxLength = Integer.MAX_VALUE;
        String text = "";
        switch (key) {
            case "position":
                text = baseApplication.getString(R.string.position);
                maxLength = 255;
                minLength = 5;
                break;
            // Birthday, geoplace and gender are only checked for presence and return their message
            // directly.
            case "birthday":
                if (value.isEmpty())
                    return baseApplication.getString(R.string.point_birthday);
                break;
            case "geoplace_id":
                if (value.equals("0"))
                    return baseApplication.getString(R.string.choose) + " " + baseApplication.getString(R.string.city_area_living);
                break;
            case "education_id":
                // "0" marks an unset id and is treated as empty, so it fails the minLength 1
                // check. For example, education_id "0" gives "Заполните " followed by the
                // lowercased education label.
                if (value.equals("0")) value = "";
                text = baseApplication.getString(R.string.education_level);
                minLength = 1;
                break;
            case "pay_sum":
                if (value.equals("0")) value = "";
                text = baseApplication.getString(R.string.pay_sum);
                minLength = 1;
                break;
            case "gender":
                if (value.isEmpty() || value.equals("0"))
                    return baseApplication.getString(R.string.choose_gender);
                break;
            case "skills":
                text = baseApplication.getString(R.string.skills);
                minLength = 10;
                break;
        }
        // Unknown keys, and presence-checked keys that passed, leave text empty, which means the
        // value is valid.
        if (text.isEmpty()) return text;
        String fieldName = text.toLowerCase();
        // For example, position "Dev" has length 3, which is under 5, so it gets the "не менее 5
        // символов" message. A 300-character position exceeds 255 and gets the "не более" message.
        if (value.length() < minLength) {
            // A minimum of 1 means the field is simply empty, so a fill-in message replaces the
            // character count.
            if (minLength == 1) text = "Заполните " + fieldName;
            else
                text = "Поле " + fieldName + " должно содержать не менее " + minLength + " символов";
            return text;
        } else if (value.length() > maxLength) {
            text = "Поле " + fieldName + " должно содержать не более " + maxLength + " символов";
            return text;
        }
        return "";
    }

    @SuppressWarnings("unchecked")
    public String validatePropertyValue(String key, JSONArray array) {
        // Null is treated as an empty array, so a missing list yields the choose or enter message
        // for the three known keys.
        array = (array == null) ? new JSONArray() : array;
        String text = "";
        switch (key) {
            case "categories":
                if (array.length() == 0) text = baseApplication.getString(R.string.choose_categories);
                break;
            case "phoneNumbers":
                if (array.length() == 0) text = baseApplication.getString(R.string.enter_phone_number);
                break;
            case "geoplaces":
                if (array.length() == 0) text = baseApplication.getString(R.string.choose) + " " + baseApplication.getString(R.string.city_area_working).toLowerCase();
                break;
        }
        // Any other key returns an empty string and so counts as valid.
        return text;
    }

    /**
     * A missing key leaves the resume unchanged. Otherwise the array is replaced by a new, sorted
     * one.
     */
    void sortExperience() {// сортировка опытов работы
        JSONArray experience = this.optJSONArray("experience");
        if (experience == null) return;
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < experience.length(); i++) {
            result.add(experience.optJSONObject(i));
        }
        // Collections.sort is stable, so entries the comparator ranks as equal keep their original
        // order.
        Collections.sort(result, new ExperienceComparator());
        try {
            this.put("experience", new JSONArray(result));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void sortEducation() {// сортировка образования
        JSONArray education = this.optJSONArray("education");
        if (education == null) return;
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < education.length(); i++) {
            result.add(education.optJSONObject(i));
        }
        Collections.sort(result, new EducationComparator());
        try {
            this.put("education", new JSONArray(result));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void sortCourses() {// сортировка образования на курсах
        JSONArray courses = this.optJSONArray("courses");
        if (courses == null) return;
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < courses.length(); i++) {
            result.add(courses.optJSONObject(i));
        }
        // Courses share the education comparator.
        Collections.sort(result, new EducationComparator());
        try {
            this.put("courses", new JSONArray(result));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void sortRecommendations() {// сортировка рекомендаций
        JSONArray recommendations = this.optJSONArray("recommendations");
        if (recommendations == null) return;
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < recommendations.length(); i++) {
            result.add(recommendations.optJSONObject(i));
        }
        Collections.sort(result, new RecommendationComparator());
        try {
            this.put("recommendations", new JSONArray(result));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
