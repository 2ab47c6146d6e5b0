/*
 * Shows the signed-in user's vacancy responses by putting a VacancySearchFragment on
 * "/rest/user/responses/" into the content frame on every resume. The "checkForItems" extra is
 * passed to the first fragment only; later resumes always pass true. A guest gets no list.
 */
package ru.selsator;

import android.os.Bundle;
import android.view.View;

public class ResponsesActivity extends BaseActivity {

    private boolean checkForItems = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View button = findViewById(R.id.responseVacanciesLeftMenuButton);
        if (button != null)
            button.setBackgroundResource(R.color.colorOrange);

        // Defaults to true when the extra is missing.
        checkForItems = getIntent().getBooleanExtra("checkForItems", true);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (toolbar != null)
            toolbar.initToolbar(getString(R.string.my_responses), 0);

        if (baseApplication.user != null) {

            Bundle arguments = new Bundle();

            VacancySearchFragment fragment = new VacancySearchFragment();

            arguments.putString("listUrl", "/rest/user/responses/");
            arguments.putBoolean("checkForItems", checkForItems);

            // Reset after use, so returning to this screen builds a fragment that checks again
            // even if the intent asked not to.
            checkForItems = true;

            fragment.setArguments(arguments);

            // Replaced on every resume, so the list is rebuilt with fresh arguments each time the
            // screen comes back.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();

        }

    }

}
