/*
 * Edits one course of the resume held in baseApplication.currentEditResumeModel: the existing
 * entry chosen by the "coursesPosition" intent extra, or a new one. onCreate loads the entry into
 * a ResumeCourseModel and keeps its JSON text for change detection. It then hosts two text-input
 * fragments and a month/year spinner fragment, which report edits back through the two setProperty
 * callbacks. Saving runs checkForm and then setFormAndExit, which writes the course into the
 * resume's "courses" array and re-sorts it. When no resume is being edited, the activity opens
 * MainActivity and finishes.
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

public class ResumeCoursesFormActivity extends BaseActivity implements MonthYearSpinnerFragment.PropertyListener,  TextInputAdvancedLayoutFragment.ResumePropertyListener {

    ResumeCourseModel resumeCourse;
    TextInputAdvancedLayoutFragment nameFragment, specialtyFragment;
    MonthYearSpinnerFragment endCourseFragment;
    /**
     * Sizes the default years arrays, which stay in use only if the "years" options come back
     * null.
     */
    final int workYearsRange = 60;
    String monthsOptions[], monthsValues[];
    String yearsOptions[] = new String[workYearsRange], yearsValues[] = new String[workYearsRange];
    /**
     * JSON text of the course as loaded, which haveChanges compares against.
     */
    String startCourseJson = "";
    /**
     * Index of the edited course in the resume's "courses" array; -1 means a new course that will
     * be prepended on save.
     */
    int coursePosition = -1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View leftMenuButton = findViewById(R.id.resumeListLeftMenuButton);
        if (leftMenuButton != null) leftMenuButton.setBackgroundResource(R.color.colorOrange);

        View linearLayout = layoutInflater.inflate(R.layout.activity_resume_course_form, null);

        // The list fragment omits this extra for its add button, so -1 here means a new course.
        coursePosition = getIntent().getIntExtra("coursesPosition", -1);


        if (baseApplication.currentEditResumeModel != null) {
            // The entry is parsed again from its text into a separate model, so edits change only
            // resumeCourse until setFormAndExit puts it back. If the index has no entry or parsing
            // fails, an empty course is used instead.
            if (coursePosition >= 0 && baseApplication.currentEditResumeModel.isNull("courses") == false && baseApplication.currentEditResumeModel.optJSONArray("courses").isNull(coursePosition) == false) {
                try {
                    resumeCourse = new ResumeCourseModel(baseApplication.currentEditResumeModel.optJSONArray("courses").optJSONObject(coursePosition).toString(), baseApplication);
                } catch (JSONException e) {
                    resumeCourse = new ResumeCourseModel(baseApplication);
                }
            } else {
                resumeCourse = new ResumeCourseModel(baseApplication);
            }
            // Taken before any callback can change the course, so haveChanges measures edits
            // against the loaded state.
            startCourseJson = resumeCourse.toString();
            HashMap<String, String[]> optionsMap = baseApplication.getOptions("months", true);
            if (optionsMap != null) {
                monthsOptions = optionsMap.get("options");
                monthsValues = optionsMap.get("values");
            }
            optionsMap = baseApplication.getOptions("years", true);
            if (optionsMap != null) {
                yearsOptions = optionsMap.get("options");
                yearsValues = optionsMap.get("values");
            }

            Bundle args = new Bundle();

            nameFragment = new TextInputAdvancedLayoutFragment();
            args.putString("placeholder", "name");
            args.putString("hint", getString(R.string.education_place));
            args.putBoolean("singleLine", false);
            args.putString("text", resumeCourse.optString("name", ""));
            nameFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.positionTextEdit, nameFragment).commitAllowingStateLoss();
            nameFragment.setListener(this);


            endCourseFragment = new MonthYearSpinnerFragment();
            args.putString("selectedMonthYear", resumeCourse.getCourseEnd().toString());
            args.putString("spinnerTitle", getString(R.string.course_end));
            args.putString("spinnerKey", "course_end");
            endCourseFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.endEducationTime, endCourseFragment).commitAllowingStateLoss();
            endCourseFragment.setListener(this);

            args = new Bundle();
            specialtyFragment = new TextInputAdvancedLayoutFragment();
            args.putString("placeholder", "specialty");
            args.putString("hint", getString(R.string.faculty_specialty_qualification));
            args.putBoolean("singleLine", false);
            args.putString("text", resumeCourse.optString("specialty", ""));
            specialtyFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.specialtyTextEdit, specialtyFragment).commitAllowingStateLoss();
            specialtyFragment.setListener(this);




            View saveButton = linearLayout.findViewById(R.id.saveEducationButton);
            if (saveButton != null) {
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Proceeds only when all three fields pass; otherwise checkForm has
                        // already put errors on the fragments and the form stays open.
                        if (checkForm()) setFormAndExit();
                    }
                });
            }
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

        // Runs in both branches: the inflated form is wrapped in a full-size ScrollView, which
        // replaces whatever contentFrame held.
        sv = new ScrollView(this);
        sv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sv.addView(linearLayout);
        contentFrame.removeAllViews();
        contentFrame.addView(sv);
    }

    //обработчики
    @Override
    public void onResume() {
        super.onResume();
        if (toolbar != null) toolbar.initToolbar(getString(R.string.course), getString(R.string.edit_resume), 0);
        Util.hideKeyboard(getWindow().getDecorView().getWindowToken(), this);
    }

    /**
     * Runs all three validators instead of stopping at the first failure, so every invalid field
     * shows its error at once. It also returns false when no course was loaded.
     */
    public boolean checkForm() {
        boolean formIsValid = true;
        if (resumeCourse != null) {
            String errorEndCourse = resumeCourse.validatePropertyValue("course_end", resumeCourse.getCourseEnd());
            if (!errorEndCourse.isEmpty()) {
                endCourseFragment.setError(errorEndCourse);
                formIsValid = false;
            }

            String errorName = resumeCourse.validatePropertyValue("name", resumeCourse.optString("name", ""));
            if (!errorName.isEmpty()) {
                nameFragment.setError(errorName);
                formIsValid = false;
            }

            String errorSpecialty = resumeCourse.validatePropertyValue("specialty", resumeCourse.optString("specialty", ""));
            if (!errorSpecialty.isEmpty()) {
                specialtyFragment.setError(errorSpecialty);
                formIsValid = false;
            }
        } else {
            formIsValid = false;
        }
        return formIsValid;
    }

    @Override
    public void setProperty(String key, String value, TextInputLayout view) {
        String errorMess;
        try {
            errorMess = resumeCourse.validatePropertyValue(key, value);
            resumeCourse.put(key, value);
            if (errorMess.isEmpty()) {
                view.setErrorEnabled(false);
                resumeCourse.put(key, value);
            } else {
                view.setErrorEnabled(true);
                view.setError(errorMess);
            }
        } catch (JSONException e) {
            errorMess = "Нe удалось сохранить значение";
            view.setError(errorMess);
        }
    }

    @Override
    public String setProperty(String key, JSONObject value) {
        if (value != null) {
            try {
                switch (key) {
                    case "course_end":
                        resumeCourse.put("month_end", value.optString("month", ""));
                        resumeCourse.put("year_end", value.optString("year", ""));
                        break;
                    default:
                        resumeCourse.put(key, value);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return resumeCourse.validatePropertyValue(key, value);
    }

    /**
     * An existing course overwrites its own slot, while a new course goes first and sortCourses
     * then reorders the array. A JSONException skips the rest of the save, and the finally block
     * closes the activity in every case.
     */
    public void setFormAndExit() {
        try {
            if (coursePosition < 0) {
                JSONArray coursesTmp = baseApplication.currentEditResumeModel.optJSONArray("courses");
                if (coursesTmp == null) coursesTmp = new JSONArray();

                JSONArray newCoursesTmp = new JSONArray();
                newCoursesTmp.put(0, resumeCourse);
                // Shifts each old entry up by one index into the fresh array. Example: [A, B]
                // becomes [new, A, B].
                for(int i = 1; i <= coursesTmp.length(); i++){
                    newCoursesTmp.put(i, coursesTmp.optJSONObject(i-1));
                }
                baseApplication.currentEditResumeModel.put("courses", newCoursesTmp);
            } else {
                JSONArray coursesArray = baseApplication.currentEditResumeModel.optJSONArray("courses");
                coursesArray.put(coursePosition, resumeCourse);
            }
            baseApplication.currentEditResumeModel.sortCourses();

        } catch (JSONException e) {}
        finally {
            Util.hideKeyboard(getWindow().getDecorView().getWindowToken(), this);
            finish();
        }
    }

    /**
     * True when the course's current JSON text differs from the text saved in onCreate.
     */
    public boolean haveChanges() {
        return !startCourseJson.equals(resumeCourse.toString());
    }

    @Override
    public void onBackPressed() {
        Util.hideKeyboard(getWindow().getDecorView().getWindowToken(), this);

        // Save-and-continue writes the course only when checkForm passes; otherwise the dialog
        // closes and the form stays open with its errors shown. The negative button leaves without
        // writing anything back.
        if (haveChanges()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.exit_without_save_result) + "?");
            builder.setMessage(getString(R.string.you_have_not_save_result));
            builder.setPositiveButton(getString(R.string.save_and_continue),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            if (checkForm()) {
                                setFormAndExit();
                                finish();
                            }
                        }
                    });
            builder.setNegativeButton(getString(R.string.do_not_save),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            builder.show();
        } else {
            finish();
        }
    }

}
