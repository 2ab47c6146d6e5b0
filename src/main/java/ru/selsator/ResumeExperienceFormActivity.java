/*
 * Edits one work-experience entry of the resume held in baseApplication.currentEditResumeModel.
 * The entry is either an existing one chosen by the "experiencePosition" intent extra or a new one
 * when the extra is absent. onCreate copies the entry into a ResumeExperienceModel, records its
 * starting JSON text and hosts one input fragment per field, passing each its current value and
 * this activity as listener. The fragments report edits back through the setProperty overloads,
 * which write straight into the model and return or display validation messages. Saving runs
 * checkForm, then setFormAndExit writes the model back into the resume's experience array and
 * finishes; onBackPressed compares the model's JSON with the starting text to decide whether to
 * ask before leaving.
 */
package ru.selsator;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResumeExperienceFormActivity extends BaseActivity implements TextInputAdvancedLayoutFragment.ResumePropertyListener, SimpleSpinnerFragment.PropertyListener, MonthYearSpinnerFragment.PropertyListener {
    TextInputAdvancedLayoutFragment positionFragment;
    TextInputAdvancedLayoutFragment companyNameFragment;
    TextInputAdvancedLayoutFragment cityNameFragment;
    SimpleSpinnerFragment sphereFragment;
    MonthYearSpinnerFragment startWorkFragment;
    MonthYearSpinnerFragment endWorkFragment;
    TextInputAdvancedLayoutFragment dutiesFragment;

    /**
     * Working copy of the entry: every setProperty call mutates it, and checkForm, haveChanges and
     * setFormAndExit all read it. It stays null only when there was no resume being edited.
     */
    ResumeExperienceModel resumeExperience;
    /**
     * JSON text of the entry as first loaded. haveChanges treats this staying empty as nothing to
     * compare, which is the case when onCreate redirected away.
     */
    String startExperienceJson = "";
    /**
     * Index into the resume's experience array, or -1 for a new entry. setFormAndExit replaces the
     * element at this index when it is 0 or more and prepends the entry otherwise.
     */
    int experiencePosition = -1;

    /**
     * Sizes the initial year arrays; both are replaced by the "years" option arrays whenever
     * getOptions returns them.
     */
    final int workYearsRange = 60;
    String[] yearsValues = new String[workYearsRange], monthsValues;
    String[] yearsOptions = new String[workYearsRange], monthsOptions;
    String[] sphereValues, sphereOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View resumeListLeftMenuButton = findViewById(R.id.resumeListLeftMenuButton);
        if (resumeListLeftMenuButton != null) {
            resumeListLeftMenuButton.setBackgroundResource(R.color.colorOrange);
        }

        View activityView = layoutInflater.inflate(R.layout.activity_resume_experience_form, null);

        // A missing extra gives -1, which is what the list fragment's add button produces, so the
        // form starts empty and saving inserts a new entry.
        experiencePosition = getIntent().getIntExtra("experiencePosition", -1);

        if (baseApplication.currentEditResumeModel != null) {

            // Load the edited experience item or create an empty one
            if (experiencePosition >= 0 && !baseApplication.currentEditResumeModel.isNull("experience") && !baseApplication.currentEditResumeModel.optJSONArray("experience").isNull(experiencePosition)) {
                try {
                    // Parsing the item's text builds a separate model, so edits stay local until
                    // setFormAndExit puts the model back into the array.
                    resumeExperience = new ResumeExperienceModel(baseApplication.currentEditResumeModel.optJSONArray("experience").optJSONObject(experiencePosition).toString(), baseApplication);
                } catch (JSONException e) {
                    // save initial empty model for properly set values of form
                    resumeExperience = new ResumeExperienceModel(baseApplication);
                }
            } else {
                // save initial empty model for properly set values of form
                resumeExperience = new ResumeExperienceModel(baseApplication);
            }

            // save the starting JSON text when java object was created
            startExperienceJson = resumeExperience.toString();

            // get months options
            HashMap months = baseApplication.getOptions("months", true);
            // If an option set is missing, the matching arrays keep their initial values: the
            // 60-slot year arrays, or null for months and spheres.
            if (months != null) {
                monthsOptions = (String[]) months.get("options");
                monthsValues = (String[]) months.get("values");
            }

            // get years options
            HashMap years = baseApplication.getOptions("years", true);
            if (years != null) {
                yearsOptions = (String[]) years.get("options");
                yearsValues = (String[]) years.get("values");
            }

            // get company spheres options
            HashMap companySphere = baseApplication.getOptions("company_sphere", true);
            if (companySphere != null) {
                sphereOptions = (String[]) companySphere.get("options");
                sphereValues = (String[]) companySphere.get("values");
            }

            // start work time
            Bundle workStartDateBundle = new Bundle();
            startWorkFragment = new MonthYearSpinnerFragment();
            // optJSONObject returns null when the key is absent or not an object. The fragment
            // then receives "{}", starts with nothing selected, and checkForm reports both month
            // and year as missing.
            JSONObject workStart = resumeExperience.optJSONObject("_work_start");
            if (workStart == null) {
                workStart = new JSONObject();
            }
            workStartDateBundle.putString("selectedMonthYear", workStart.toString());
            workStartDateBundle.putString("spinnerTitle", getString(R.string.work_start));
            // The spinner key is the property name the model stores this value under, so it must
            // match the key that checkForm validates.
            workStartDateBundle.putString("spinnerKey", "_work_start");
            startWorkFragment.setArguments(workStartDateBundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.startWorkTime, startWorkFragment).commitAllowingStateLoss();
            // The listener is set on the same instance the transaction adds, so selections from
            // that fragment reach setProperty on this activity.
            startWorkFragment.setListener(this);

            // end work time
            Bundle workEndDateBundle = new Bundle();
            endWorkFragment = new MonthYearSpinnerFragment();
            JSONObject workEnd = resumeExperience.optJSONObject("_work_end");
            if (workEnd == null) {
                workEnd = new JSONObject();
            }
            workEndDateBundle.putString("selectedMonthYear", workEnd.toString());
            workEndDateBundle.putString("spinnerTitle", getString(R.string.work_end));
            workEndDateBundle.putString("spinnerKey", "_work_end");
            endWorkFragment.setArguments(workEndDateBundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.endWorkTime, endWorkFragment).commitAllowingStateLoss();
            endWorkFragment.setListener(this);

            // Position
            Bundle positionBundle = new Bundle();
            positionFragment = new TextInputAdvancedLayoutFragment();
            positionBundle.putString("placeholder", "position");
            positionBundle.putBoolean("singleLine", false);
            positionBundle.putBoolean("bold", true);
            positionBundle.putString("hint", getString(R.string.position));
            positionBundle.putString("text", resumeExperience.optString("position", ""));
            positionFragment.setArguments(positionBundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.positionTextEdit, positionFragment).commitAllowingStateLoss();
            positionFragment.setListener(this);

            // Company name
            Bundle companyNameBundle = new Bundle();
            companyNameFragment = new TextInputAdvancedLayoutFragment();
            companyNameBundle.putString("placeholder", "company_name");
            companyNameBundle.putString("hint", getString(R.string.company_name));
            companyNameBundle.putString("text", resumeExperience.optString("company_name", ""));
            companyNameFragment.setArguments(companyNameBundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.companyNameTextEdit, companyNameFragment).commitAllowingStateLoss();
            companyNameFragment.setListener(this);

            // City name
            Bundle cityNameBundle = new Bundle();
            cityNameFragment = new TextInputAdvancedLayoutFragment();
            cityNameBundle.putString("placeholder", "city_name");
            cityNameBundle.putString("hint", getString(R.string.city_area));
            cityNameBundle.putString("text", resumeExperience.optString("city_name", ""));
            cityNameFragment.setArguments(cityNameBundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.cityNameTextEdit, cityNameFragment).commitAllowingStateLoss();
            cityNameFragment.setListener(this);

            // sphere input
            Bundle sphereBundle = new Bundle();
            sphereFragment = new SimpleSpinnerFragment();
            // "0" stands for no sphere chosen. validatePropertyValue treats "0" as empty, so an
            // entry without sphere_id fails checkForm until one is picked.
            sphereBundle.putString("selectedValue", resumeExperience.optString("sphere_id", "0"));
            sphereBundle.putString("spinnerTitle", getString(R.string.sphere));
            sphereBundle.putString("spinnerKey", "sphere_id");
            // Names the same option set as the "company_sphere" lookup above.
            sphereBundle.putString("optionsKey", "company_sphere");
            sphereFragment.setArguments(sphereBundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.sphereSpinner, sphereFragment).commitAllowingStateLoss();
            sphereFragment.setListener(this);

            // Duties
            Bundle dutiesBundle = new Bundle();
            dutiesFragment = new TextInputAdvancedLayoutFragment();
            dutiesBundle.putString("placeholder", "duties");
            dutiesBundle.putString("hint", getString(R.string.duties));
            dutiesBundle.putBoolean("singleLine", false);
            dutiesBundle.putString("text", resumeExperience.optString("duties", ""));
            dutiesFragment.setArguments(dutiesBundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.dutiesTextEdit, dutiesFragment).commitAllowingStateLoss();
            dutiesFragment.setListener(this);

            // Save Button
            View saveExperienceButton = activityView.findViewById(R.id.saveExperienceButton);

            // Save validates every field first; an invalid form stays open with the errors shown
            // on the fragments.
            if (saveExperienceButton != null) {
                saveExperienceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (checkForm()) {
                            setFormAndExit();
                        }
                    }
                });
            }
        } else {
            // Without a resume being edited there is nothing to attach the entry to, so control
            // returns to MainActivity. The code below still runs and installs the layout before
            // the activity closes.
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

        // The form layout is wrapped in a ScrollView and swapped into contentFrame, replacing
        // whatever the base activity put there.
        sv = new ScrollView(this);
        sv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sv.addView(activityView);

        contentFrame.removeAllViews();
        contentFrame.addView(sv);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (toolbar != null) {
            // The toolbar is set up on every resume, so it shows this screen's titles again after
            // returning from another activity.
            toolbar.initToolbar(getString(R.string.experience), getString(R.string.edit_resume), 0);
        }
        Util.hideKeyboard(getWindow().getDecorView().getWindowToken(), this);
    }

    @Override
    public void onBackPressed() {
        Util.hideKeyboard(getWindow().getDecorView().getWindowToken(), this);

        // With no edits the activity simply closes. Otherwise the dialog offers saving through the
        // same checks as the save button, or discarding the edits.
        if (haveChanges()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getString(R.string.exit_without_save_result) + "?");
            builder.setMessage(getString(R.string.you_have_not_save_result));

            builder.setPositiveButton(getString(R.string.save_and_continue), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // If validation fails, the dialog is already dismissed and the activity stays
                    // open with the field errors visible.
                    if (checkForm()) {
                        setFormAndExit();
                        finish();
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.do_not_save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.show();
        } else {
            finish();
        }
    }

    /**
     * Runs every check without stopping at the first failure, so all field errors are shown
     * together. The end date is not checked here, so an entry can be saved without one. Returns
     * false when there is no model.
     */
    public boolean checkForm() {
        boolean allRight = true;

        if (resumeExperience != null) {
            // Work start
            String workStartEmptyFields = resumeExperience.validatePropertyValue("_work_start", resumeExperience.optJSONObject("_work_start"));
            if (!workStartEmptyFields.isEmpty()) {
                startWorkFragment.setError(workStartEmptyFields);
                allRight = false;
            }

            // Position
            String positionEmptyError = resumeExperience.validatePropertyValue("position", resumeExperience.optString("position", ""));
            if (!positionEmptyError.isEmpty()) {
                allRight = false;
                positionFragment.setError(positionEmptyError);
            }

            // Duties
            String dutiesEmptyError = resumeExperience.validatePropertyValue("duties", resumeExperience.optString("duties", ""));
            if (!dutiesEmptyError.isEmpty()) {
                allRight = false;
                dutiesFragment.setError(dutiesEmptyError);
            }

            // City name
            String cityNameEmptyError = resumeExperience.validatePropertyValue("city_name", resumeExperience.optString("city_name", ""));
            if (!cityNameEmptyError.isEmpty()) {
                allRight = false;
                cityNameFragment.setError(cityNameEmptyError);
            }

            // Company name
            String companyNameEmptyError = resumeExperience.validatePropertyValue("company_name", resumeExperience.optString("company_name", ""));
            if (!companyNameEmptyError.isEmpty()) {
                allRight = false;
                companyNameFragment.setError(companyNameEmptyError);
            }

            // Sphere
            String sphereEmptyError = resumeExperience.validatePropertyValue("sphere_id", resumeExperience.optString("sphere_id", "0"));
            if (!sphereEmptyError.isEmpty()) {
                allRight = false;
                sphereFragment.setError(sphereEmptyError);
            }
        } else {
            allRight = false;
        }

        return allRight;
    }

    @Override
    public void setProperty(String propertyName, String value, TextInputLayout textInputLayout) {

        try {
            String emptyFieldError = resumeExperience.validatePropertyValue(propertyName, value);

            resumeExperience.put(propertyName, value);
            if (emptyFieldError.isEmpty()) {
                textInputLayout.setErrorEnabled(false);
                resumeExperience.put(propertyName, value);
            } else {
                textInputLayout.setErrorEnabled(true);
                textInputLayout.setError(emptyFieldError);
            }
        } catch (JSONException e) {
            // Shown on the layout when the model rejects the put.
            textInputLayout.setError("\u041de удалось сохранить значение");
        }
    }

    @Override
    public String setProperty(String propertyName, String value) {
        try {
            resumeExperience.put(propertyName, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resumeExperience.validatePropertyValue(propertyName, value);
    }

    @Override
    public String setProperty(String propertyName, JSONObject value) {
        try {
            resumeExperience.put(propertyName, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resumeExperience.validatePropertyValue(propertyName, value);
    }

    /**
     * Writes the entry back only when both the model and the resume exist, then always hides the
     * keyboard and finishes.
     */
    public void setFormAndExit() {
        if (resumeExperience != null && baseApplication.currentEditResumeModel != null) {
            try {
                if (experiencePosition < 0) {
                    JSONArray experienceArray = baseApplication.currentEditResumeModel.optJSONArray("experience");
                    if (experienceArray == null) {
                        experienceArray = new JSONArray();
                    }
                    // New entries go first. With an existing array [A, B], the loop copies A to
                    // index 1 and B to index 2, giving [new, A, B]; a missing array yields just
                    // [new].
                    JSONArray experience2 = new JSONArray();
                    experience2.put(0, resumeExperience);
                    for (int i = 1; i <= experienceArray.length(); i++) {
                        experience2.put(i, experienceArray.optJSONObject(i - 1));
                    }
                    baseApplication.currentEditResumeModel.put("experience", experience2);
                } else {
                    // Replaces the element at the edited index in place, inside the resume's own
                    // array.
                    baseApplication.currentEditResumeModel.optJSONArray("experience").put(experiencePosition, resumeExperience);
                }
                // Sorting after each save can move entries, so indices held by the list fragment
                // are valid only until it rebuilds in its onResume.
                baseApplication.currentEditResumeModel.sortExperience();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Util.hideKeyboard(getWindow().getDecorView().getWindowToken(), this);
        finish();
    }

    /**
     * Compares the model's JSON text now against its text at load, and returns false when no
     * starting text was recorded. A field typed and then cleared still counts as a change, because
     * the key now exists with an empty value where it was absent before.
     */
    public boolean haveChanges() {
        if (startExperienceJson != null && !startExperienceJson.isEmpty() && resumeExperience != null && !startExperienceJson.equals(resumeExperience.toString())) {
            return true;
        }

        return false;
    }
}
