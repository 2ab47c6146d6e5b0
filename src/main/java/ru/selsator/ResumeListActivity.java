/*
 * Shows the list of the user's resumes inside the base activity's scrollable content area and
 * highlights the resume-list menu button. The add button sends a click event to analytics, opens
 * ResumeFormActivity and hides the keyboard. Every onResume sets up the toolbar and then calls
 * onLoadUser.
 */
package ru.selsator;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import ru.selsator.analytics.YandexAnalytics;

public class ResumeListActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View resumeListLeftMenuButton = findViewById(R.id.resumeListLeftMenuButton);
        if (resumeListLeftMenuButton != null) {
            resumeListLeftMenuButton.setBackgroundResource(R.color.colorOrange);
        }

        View activityView = layoutInflater.inflate(R.layout.activity_resume_list, null);

        View addResumeButton = activityView.findViewById(R.id.add_resume_button);
        if (addResumeButton != null) {
            addResumeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    YandexAnalytics.sendClickNewResume();

                    Intent resumeFormActivity = new Intent(ResumeListActivity.this, ResumeFormActivity.class);
                    startActivity(resumeFormActivity);
                    // The keyboard is hidden after the form activity is started, using this list
                    // activity's window token.
                    Util.hideKeyboard(getWindow().getDecorView().getWindowToken(), ResumeListActivity.this);
                }
            });
        }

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
            toolbar.initToolbar(getString(R.string.my_resumes), 0);
        }

        // Runs on every return to this screen, not only after creation, and always after the
        // toolbar is set.
        onLoadUser();
    }
}
