/*
 * Shows the calls history as a vacancy list. On each resume it replaces the content with a
 * VacancySearchFragment whose favorites URL is filtered by the history ids, newest call first.
 */
package ru.selsator;

import android.os.Bundle;
import android.view.View;

public class CallsHistoryActivity extends BaseActivity {

    private boolean checkForItems = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Выделяем кнопку истории звонков в левом меню
        View leftMenuButton = findViewById(R.id.callsHistoryLeftMenuButton);
        if (leftMenuButton != null) leftMenuButton.setBackgroundResource(R.color.colorOrange);
        // Read once here. onResume passes it to the fragment and then resets it to true, so only
        // the first display uses the intent's value.
        checkForItems = getIntent().getBooleanExtra("checkForItems", true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (toolbar != null) toolbar.initToolbar(getString(R.string.calls_history), 0);
        if (baseApplication.user != null) {
            Bundle arguments = new Bundle();
            VacancySearchFragment fragment = new VacancySearchFragment();
            String url = "/rest/user/favorites/";
            Integer[] callsHistoryIds = baseApplication.getCallsHistoryIds();
            if (callsHistoryIds.length > 0) {
                try {
                    SearchFilter q = new SearchFilter();
                    q.put("doc_id", callsHistoryIds);
                    // With no history ids, or if building the query fails, the unfiltered
                    // favorites URL is used.
                    url = "/rest/user/favorites/?" + q.getQueryUri();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            arguments.putString("listUrl", url);
            arguments.putBoolean("checkForItems", checkForItems);

            // После завершения сбрасываем флаг
            checkForItems = true;

            fragment.setArguments(arguments);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .commitAllowingStateLoss();
        }
    }
}
