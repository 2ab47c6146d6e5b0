/*
 * Edits one education entry of the resume held in the application's current edit model. The entry
 * is either the one at the position passed in the intent or a new one when that position is -1.
 * Two text-field fragments and a month-year spinner fragment report edits back through the two
 * setProperty callbacks, which write straight into a ResumeEducationModel copy. Saving runs
 * checkForm and then setFormAndExit, which writes the copy into the resume's education array,
 * re-sorts it and finishes. A JSON snapshot taken when the form opens lets the back button tell
 * whether anything changed and offer to save.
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
import org.json.JSONObject;

public class ResumeEducationFormActivity extends BaseActivity implements
        MonthYearSpinnerFragment.PropertyListener,
        TextInputAdvancedLayoutFragment.ResumePropertyListener{

    /**
     * Working copy of the entry; it is parsed from the resume's JSON text, so edits stay off the
     * resume until setFormAndExit puts it back.
     */
    ResumeEducationModel resumeEducation;
    TextInputAdvancedLayoutFragment nameFragment;
    MonthYearSpinnerFragment endEducationFragment;
    TextInputAdvancedLayoutFragment specialtyFragment;
    final int workYearsRange = 60;
    /**
     * -1 means a new entry to prepend; otherwise it is the index into the resume's education array
     * to overwrite.
     */
    int educationPosition = -1;
    String[] monthsOptions;
    String[] monthsValues;
    /**
     * Sized to workYearsRange as a fallback; both arrays are replaced wholesale when the
     * application returns a years option set.
     */
    String[] yearsOptions = new String[workYearsRange];
    String[] yearsValues = new String[workYearsRange];
    /**
     * JSON text of the entry as first loaded, compared by haveChanges; it stays empty when no
     * resume is being edited.
     */
    String startEducationJson = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // correct design for menu item
        View resumeMenuButton = findViewById(R.id.resumeListLeftMenuButton);
        if(resumeMenuButton != null){
            resumeMenuButton.setBackgroundResource(R.color.colorOrange);
        }

        // get form view
        View formView = layoutInflater.inflate(R.layout.activity_resume_education_form, null);

        // get education position (-1 if adding education)
        educationPosition = getIntent().getIntExtra("educationPosition", -1);

        // Without a resume under edit there is nothing to attach the entry to, so the else branch
        // sends the user to MainActivity.
        if(baseApplication.currentEditResumeModel != null) {

            // get education object currently viewed
            if( educationPosition >= 0 && !baseApplication.currentEditResumeModel.isNull("education")
            && !baseApplication.currentEditResumeModel.optJSONArray("education").isNull(educationPosition)) {
                // The entry is reparsed from its string form, so the form edits a separate object;
                // a parse failure falls back to an empty entry.
                try {
                    resumeEducation = new ResumeEducationModel(baseApplication.currentEditResumeModel.optJSONArray("education").optJSONObject(educationPosition).toString(), baseApplication);
                }
                catch (org.json.JSONException ex) {
                    resumeEducation = new ResumeEducationModel(baseApplication);
                }
            }else{
                // new education
                resumeEducation = new ResumeEducationModel(baseApplication);
            }
            // Snapshot taken before any fragment callback can change the entry.
            startEducationJson = resumeEducation.toString();

            // get months and years options for education time end
            HashMap<String, String[]> monthsTemp = baseApplication.getOptions("months", true);
            if(monthsTemp != null){
                monthsOptions = monthsTemp.get("options");
                monthsValues = monthsTemp.get("values");
            }
            HashMap<String, String[]> yearsTemp = baseApplication.getOptions("years", true);
            if(yearsTemp != null){
                yearsOptions = yearsTemp.get("options");
                yearsValues = yearsTemp.get("values");
            }

            // education name (place) edit text
            Bundle arg = new Bundle();
            nameFragment = new TextInputAdvancedLayoutFragment();
            arg.putString("placeholder", "name");
            arg.putString("hint", getString(R.string.education_place));
            arg.putBoolean("singleLine", false);
            arg.putString("text", resumeEducation.optString("name", ""));
            nameFragment.setArguments(arg);
            // commitAllowingStateLoss lets the swap go ahead even if the activity state has
            // already been saved.
            getSupportFragmentManager().beginTransaction().replace(R.id.positionTextEdit, nameFragment).commitAllowingStateLoss();
            nameFragment.setListener(this);

            // education end selection
            endEducationFragment = new MonthYearSpinnerFragment();
            // The bundle reused here still holds the name fragment's keys, so the end-date
            // fragment gets those plus its own, while the specialty field below gets a fresh
            // bundle. getEducationEnd supplies the selection as {month, year}, with "0" for unset
            // parts.
            arg.putString("selectedMonthYear", resumeEducation.getEducationEnd().toString());
            arg.putString("spinnerTitle", getString(R.string.education_end));
            arg.putString("spinnerKey", "education_end");
            endEducationFragment.setArguments(arg);
            getSupportFragmentManager().beginTransaction().replace(R.id.endEducationTime, endEducationFragment).commitAllowingStateLoss();
            endEducationFragment.setListener(this);

            // education faculty, specialty and qualification edit text
            specialtyFragment = new TextInputAdvancedLayoutFragment();
            Bundle arg2 = new Bundle();
            arg2.putString("placeholder", "specialty");
            arg2.putString("hint", getString(R.string.faculty_specialty_qualification));
            arg2.putBoolean("singleLine", false);
            arg2.putString("text", resumeEducation.optString("specialty", ""));
            specialtyFragment.setArguments(arg2);
            getSupportFragmentManager().beginTransaction().replace(R.id.specialtyTextEdit, specialtyFragment).commitAllowingStateLoss();
            specialtyFragment.setListener(this);

            // handle button 'Save education'
            View buttonSaveEducation = formView.findViewById(R.id.saveEducationButton);
            if (buttonSaveEducation != null) {
                buttonSaveEducation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Invalid fields get their error text from checkForm and the form stays
                        // open.
                        if (checkForm()) {
                            setFormAndExit();
                        }
                    }
                });
            }
        }else{
            startActivity(new Intent(ResumeEducationFormActivity.this, MainActivity.class));
            finish();
        }

        // This runs on both branches, so the scroll-wrapped form replaces the content frame even
        // while redirecting to MainActivity.
        sv = new ScrollView(this);

        sv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        sv.addView(formView);

        contentFrame.removeAllViews();
        contentFrame.addView(sv);
    }

    @Override
    public void onResume() {

        super.onResume();

        // init toolbar
        if(toolbar != null) {
            toolbar.initToolbar(getString(R.string.education), getString(R.string.edit_resume), 0);
        }

        // hide keyboard
        Util.hideKeyboard(getWindow().getDecorView().getWindowToken(), this);
    }


    //Validate all form fields
    public boolean checkForm(){
        // Every check runs even after an earlier failure, so all invalid fields show their errors
        // at once. The method returns false when there is no entry to check.
        boolean error = false;

        if(resumeEducation != null) {
            String validateMessage = "";

            // check education end date - month and year should not be zero
            validateMessage = resumeEducation.validatePropertyValue("education_end", resumeEducation.getEducationEnd());
            if(!validateMessage.isEmpty()) {

                // show error messages if invalid at end of selectors for end education
                endEducationFragment.setError(validateMessage);
                error = true;
            }

            // check name (education place)
            validateMessage = resumeEducation.validatePropertyValue("name", resumeEducation.optString("name", ""));
            if (!validateMessage.isEmpty()) {
                nameFragment.setError(validateMessage);
                error = true;
            }

            // check specialty
            validateMessage = resumeEducation.validatePropertyValue("specialty", resumeEducation.optString("specialty", ""));
            if (!validateMessage.isEmpty()) {
                specialtyFragment.setError(validateMessage);
                error = true;
            }
            return !error;
        }
        return false;
    }

    /**
     * Called by the text-field fragments with their placeholder key, "name" or "specialty". The
     * value is stored whatever the verdict, and the layout's error is cleared or set from the
     * String validator's message.
     */
    @Override
    public void setProperty(String key, String value, TextInputLayout layout){

        // validate and set in resumeEducation
        try {
            String validateMessage = resumeEducation.validatePropertyValue(key, value);

            resumeEducation.put(key, value);
            if (validateMessage.isEmpty()) {
                // hide error message
                layout.setErrorEnabled(false);

                // set value
                resumeEducation.put(key, value);
            } else {
                layout.setErrorEnabled(true);
                layout.setError(validateMessage);
            }
        }catch (org.json.JSONException ex){
            layout.setError("Нe удалось сохранить значение");
        }

    }

    /**
     * Called by the spinner fragment. For education_end the {month, year} pair is spread into the
     * entry's month_end and year_end fields; other keys store the object as is. The return is the
     * JSONObject validator's message, empty when valid; for example {"month":"3","year":"0"}
     * yields a message asking for the year.
     */
    @Override
    public String setProperty(String key, JSONObject value){

        if(value != null) {
            try {
                switch (key) {
                    // month and year education ending
                    case "education_end":
                        resumeEducation.put("month_end", value.optString("month", ""));
                        resumeEducation.put("year_end", value.optString("year", ""));
                        break;
                    default:
                        resumeEducation.put(key, value);
                }
            }catch (org.json.JSONException ex){
                ex.printStackTrace();
            }
        }

        // return validated value of current key
        return resumeEducation.validatePropertyValue(key, value);
    }

    public void setFormAndExit(){

        try {
            // put resume education into resume model

            if(educationPosition < 0) {
                // A resume with no education yet gets an empty array here, so sourceLength is 0
                // and the loop below never reads source, which is null in that case.
                JSONArray currentEditResumeModelEducationArray = baseApplication.currentEditResumeModel.optJSONArray("education");
                if(currentEditResumeModelEducationArray == null){
                    currentEditResumeModelEducationArray = new JSONArray();
                }
                JSONArray source = baseApplication.currentEditResumeModel.optJSONArray("education");

                // insert new education as first element
                int sourceLength = currentEditResumeModelEducationArray.length();
                JSONArray target = new JSONArray();
                // The new entry goes first and every old one shifts up one place: with two old
                // entries, target becomes [new, old0, old1].
                target.put(0, resumeEducation);
                for (int i = 1; i <= sourceLength; i++) {
                    target.put(i, source.optJSONObject(i - 1));
                }

                baseApplication.currentEditResumeModel.put("education", target);
            }else{
                // replace
                JSONArray source = baseApplication.currentEditResumeModel.optJSONArray("education");
                // Overwrites the entry in place at the index it was opened from.
                source.put(educationPosition, resumeEducation);
            }

            // after put need sort education array
            baseApplication.currentEditResumeModel.sortEducation();
        }
        catch (org.json.JSONException ex) {
        }
        finally {
            // return to education list
            // hide keyboard
            Util.hideKeyboard(getWindow().getDecorView().getWindowToken(), this);
            // In finally, so the activity closes even when writing the entry throws a JSON error.
            finish();
        }
    }

    public boolean haveChanges(){
        // Any field edit through the callbacks changes the JSON text and counts as a change.
        return !startEducationJson.equals(resumeEducation.toString());
    }

    @Override
    public void onBackPressed() {
        // hide keyboard
        Util.hideKeyboard(getWindow().getDecorView().getWindowToken(), this);

        // Without changes the activity closes directly.
        if(haveChanges()) {
            // offer user save or continue
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.exit_without_save_result) + "?");
            builder.setMessage(getString(R.string.you_have_not_save_result));
            builder.setPositiveButton(getString(R.string.save_and_continue), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // If validation fails, the dialog is gone but the activity stays open with the
                    // field errors showing.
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
        }
        else {
            finish();
        }
    }
}
