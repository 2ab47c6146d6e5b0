/*
 * Shows the resume user-form layout inside a full-size ScrollView that replaces whatever
 * contentFrame held, and sets the toolbar titles each time the activity resumes.
 */
package ru.selsator;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class ResumeUserFormActivity extends BaseActivity {

    View userFormLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        View resumeListLeftMenuButton = findViewById(R.id.resumeListLeftMenuButton);
        if (resumeListLeftMenuButton != null) {
            resumeListLeftMenuButton.setBackgroundResource(R.color.colorOrange);
        }

        // Inflated with no parent so it can become the single child that a ScrollView allows.
        userFormLayout = layoutInflater.inflate(R.layout.activity_resume_user_form, null);

        sv = new ScrollView(this);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        sv.setLayoutParams(param);
        sv.addView(userFormLayout);
        // Clears anything already in contentFrame so the scroll view is its only content.
        contentFrame.removeAllViews();
        contentFrame.addView(sv);

    }

    @Override
    public void onResume() {

        super.onResume();

        if (toolbar != null) {
            toolbar.initToolbar(
                    getString(R.string.resume_user_form),
                    getString(R.string.editing_resume), 0
            );
        }

    }

}
