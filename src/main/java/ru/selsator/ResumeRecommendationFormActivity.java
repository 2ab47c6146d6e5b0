/*
 * Edits one recommendation of the resume held in baseApplication.currentEditResumeModel: either a
 * new one, or the entry at the index passed as the "recommendationPosition" extra. onCreate copies
 * that entry into a standalone ResumeRecommendationModel, snapshots its JSON, and hosts four
 * text-input fragments whose edits come back through setProperty into the copy. Saving, from the
 * button or the back dialog, runs checkForm and then setFormAndExit, which writes the copy into
 * the resume's "recommendations" array and re-sorts it. Leaving without saving discards the copy,
 * and haveChanges decides whether to ask first.
 */
package ru.selsator;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONArray;
import org.json.JSONException;

public class ResumeRecommendationFormActivity extends BaseActivity implements TextInputAdvancedLayoutFragment.ResumePropertyListener {

    /**
     * Working copy being edited; the resume itself only changes in setFormAndExit.
     */
    ResumeRecommendationModel resumeRecommendation;

    TextInputAdvancedLayoutFragment positionFragment;
    TextInputAdvancedLayoutFragment nameFragment;
    TextInputAdvancedLayoutFragment contactsFragment;
    TextInputAdvancedLayoutFragment companyNameFragment;

    /**
     * Index into the resume's recommendations array; -1, the default when the extra is missing,
     * means a new recommendation is being added.
     */
    int recommendationPosition = -1;

    /**
     * Serialized form of the copy when the screen opened, compared by haveChanges.
     */
    String startRecommendationJson = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The base layout may not contain this menu button, so it is only recolored when found.
        final View resumeMenuButton = findViewById(R.id.resumeListLeftMenuButton);
        if (resumeMenuButton != null) {
            resumeMenuButton.setBackgroundResource(R.color.colorOrange);
        }
        // Inflated without a parent because it is placed inside the ScrollView built at the end of
        // onCreate.
        final View v = layoutInflater.inflate(R.layout.activity_resume_recommendation_form, null);

        recommendationPosition = getIntent().getIntExtra("recommendationPosition", -1);

        if (baseApplication.currentEditResumeModel != null) {

            // Falls back to an empty model when adding (negative index), when the resume has no
            // recommendations, or when the index holds null or lies past the array end, since
            // JSONArray.isNull is true for both of those cases.
            if (recommendationPosition < 0 || baseApplication.currentEditResumeModel.isNull("recommendations") ||
                    baseApplication.currentEditResumeModel.optJSONArray("recommendations").isNull(recommendationPosition)) {
                resumeRecommendation = new ResumeRecommendationModel(baseApplication);
            } else
                try {
                    // Parsing the entry's serialized text gives an independent copy, so edits do
                    // not reach the resume array until setFormAndExit puts it back.
                    resumeRecommendation = new ResumeRecommendationModel(baseApplication.currentEditResumeModel.optJSONArray("recommendations").optJSONObject(recommendationPosition).toString(), baseApplication);
                } catch (JSONException e) {
                    resumeRecommendation = new ResumeRecommendationModel(baseApplication);
                }

            // Taken before any fragment can call setProperty, so it reflects the unedited values.
            startRecommendationJson = resumeRecommendation.toString();

            //позиция
            Bundle bundle = new Bundle();
            positionFragment = new TextInputAdvancedLayoutFragment();
            // The placeholder is the model key for this field, the same key that checkForm reads
            // and validates.
            bundle.putString("placeholder", "position");
            bundle.putBoolean("singleLine", false);
            bundle.putBoolean("bold", true);
            bundle.putString("hint", getString(R.string.position));
            bundle.putString("text", resumeRecommendation.optString("position", ""));
            positionFragment.setArguments(bundle);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.positionTextEdit, positionFragment)
                    .commitAllowingStateLoss();
            // The listener is set on the instance rather than passed in the arguments, so this
            // activity's setProperty receives the field's edits.
            positionFragment.setListener(this);

            //наименование компании
            bundle = new Bundle();
            companyNameFragment = new TextInputAdvancedLayoutFragment();
            bundle.putString("placeholder", "company_name");
            bundle.putString("hint", getString(R.string.company_name));
            bundle.putString("text", resumeRecommendation.optString("company_name", ""));
            companyNameFragment.setArguments(bundle);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.companyNameTextEdit, companyNameFragment)
                    .commitAllowingStateLoss();
            companyNameFragment.setListener(this);

            //контактные данные
            bundle = new Bundle();
            contactsFragment = new TextInputAdvancedLayoutFragment();
            bundle.putString("placeholder", "contacts");
            bundle.putString("hint", getString(R.string.contacts));
            bundle.putString("text", resumeRecommendation.optString("contacts", ""));
            contactsFragment.setArguments(bundle);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.contactsTextEdit, contactsFragment)
                    .commitAllowingStateLoss();
            contactsFragment.setListener(this);

            //фио
            bundle = new Bundle();
            nameFragment = new TextInputAdvancedLayoutFragment();
            bundle.putString("placeholder", "name");
            bundle.putString("hint", getString(R.string.fio));
            bundle.putBoolean("singleLine", false);
            bundle.putString("text", resumeRecommendation.optString("name", ""));
            nameFragment.setArguments(bundle);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.nameTextEdit, nameFragment)
                    .commitAllowingStateLoss();
            nameFragment.setListener(this);

            // Save only leaves the screen when all four fields pass validation; otherwise
            // checkForm has marked the failing fields and the form stays open.
            final View saveButton = v.findViewById(R.id.saveRecommendationButton);
            if (saveButton != null) {
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (checkForm()) {
                            setFormAndExit();
                        }
                    }
                });
            }

        } else {
            // Without a resume being edited there is nothing to attach a recommendation to, so the
            // user is sent to MainActivity; the layout below is still installed before the
            // activity finishes.
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
        sv = new ScrollView(this);
        sv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        sv.addView(v);

        // Replaces whatever BaseActivity placed in its content frame with this form.
        contentFrame.removeAllViews();
        contentFrame.addView(sv);

    }

    @Override
    public void onResume() {
        super.onResume();

        if (toolbar != null)
            toolbar.initToolbar(getString(R.string.recommendations), getString(R.string.editing_resume), 0);
        // Hides the keyboard each time the screen returns to the foreground.
        Util.hideKeyboard(getWindow().getDecorView().getWindowToken(), this);
    }

    @Override
    public void onBackPressed() {
        Util.hideKeyboard(getWindow().getDecorView().getWindowToken(), this);

        // Asks only when the copy differs from the snapshot; otherwise back just closes the
        // screen.
        if (haveChanges()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.exit_without_save_result) + '?');
            builder.setMessage(getString(R.string.you_have_not_save_result));
            builder.setPositiveButton(getString(R.string.save_and_continue), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();

                    // If validation fails, the dialog is already dismissed and the screen stays
                    // open with the field errors shown, so the edits are kept.
                    if (checkForm()) {
                        setFormAndExit();
                        finish();
                    }
                }
            });

            builder.setNegativeButton(getString(R.string.do_not_save), new DialogInterface.OnClickListener() {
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

    /**
     * Validates the values stored in the model, not the text on screen, so it relies on
     * setProperty having copied every edit. All four fields are checked without stopping at the
     * first failure, so every bad field gets its error at once; returns false when there is no
     * model.
     */
    public boolean checkForm() {
        boolean result = false;

        if (resumeRecommendation != null) {
            result = true;
            String validationError;

            // For example, a two-character position fails the minimum of 3 and marks
            // positionFragment.
            validationError = resumeRecommendation.validatePropertyValue("position", resumeRecommendation.optString("position", ""));
            if (!validationError.isEmpty()) {
                positionFragment.setError(validationError);
                result = false;
            }

            validationError = resumeRecommendation.validatePropertyValue("contacts", resumeRecommendation.optString("contacts", ""));
            if (!validationError.isEmpty()) {
                contactsFragment.setError(validationError);
                result = false;
            }

            validationError = resumeRecommendation.validatePropertyValue("name", resumeRecommendation.optString("name", ""));
            if (!validationError.isEmpty()) {
                nameFragment.setError(validationError);
                result = false;
            }

            validationError = resumeRecommendation.validatePropertyValue("company_name", resumeRecommendation.optString("company_name", ""));
            if (!validationError.isEmpty()) {
                companyNameFragment.setError(validationError);
                result = false;
            }
        }

        return result;
    }

    /**
     * Stores the typed value in the copy even when it fails validation, so haveChanges sees it and
     * checkForm reports it again on save; the error on the input layout is set or cleared to
     * match.
     */
    @Override
    public void setProperty(String property, String text, TextInputLayout textInputLayout) {
        try {
            String validationError = resumeRecommendation.validatePropertyValue(property, text);
            resumeRecommendation.put(property, text);
            if (!validationError.isEmpty()) {
                textInputLayout.setErrorEnabled(true);
                textInputLayout.setError(validationError);
            } else {
                textInputLayout.setErrorEnabled(false);
                resumeRecommendation.put(property, text);
            }
        } catch (JSONException e) {
            // If the model rejects the value, the field shows a fixed message and the earlier
            // value stays.
            textInputLayout.setError("\u041de удалось сохранить значение");
        }

    }

    /**
     * Writes the copy back into currentEditResumeModel and closes the screen; a JSONException is
     * only logged, and the screen closes either way.
     */
    public void setFormAndExit() {
        try {
            if (recommendationPosition < 0) {
                //добавляем
                JSONArray recommendations = baseApplication.currentEditResumeModel.optJSONArray("recommendations");
                // A resume without recommendations is treated as an empty list, so the new entry
                // becomes the only element.
                if (recommendations == null)
                    recommendations = new JSONArray();
                JSONArray newRecommendations = new JSONArray();

                // A new recommendation goes first and the old entries shift up by one: with [A, B]
                // the loop builds [new, A, B], writing index i from old index i - 1.
                newRecommendations.put(0, resumeRecommendation);
                for (int i = 1; i <= recommendations.length(); i++) {
                    newRecommendations.put(i, recommendations.optJSONObject(i - 1));
                }

                baseApplication.currentEditResumeModel.put("recommendations", newRecommendations);
            } else {
                //редактируем
                baseApplication.currentEditResumeModel.optJSONArray("recommendations").put(recommendationPosition, resumeRecommendation);
            }

            // Runs after both adding and editing, where editing replaces the element at
            // recommendationPosition in place. The list screen also sorts before assigning row
            // indices, so a stored index refers to the same sorted order.
            baseApplication.currentEditResumeModel.sortRecommendations();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Util.hideKeyboard(getWindow().getDecorView().getWindowToken(), this);
        finish();
    }

    /**
     * Compares serialized text, so a field that was present at the start and is typed back to its
     * original value counts as no change.
     */
    public boolean haveChanges() {
        return !startRecommendationJson.equals(resumeRecommendation.toString());
    }
}
