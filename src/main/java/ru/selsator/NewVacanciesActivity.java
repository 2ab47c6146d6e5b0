/*
 * Shows the vacancy search list limited to newly created vacancies (created=1) under a toolbar
 * with a filter action. On every resume it resets the app-wide advanced search filter to the same
 * condition, so the filter screen starts from it.
 */
package ru.selsator;

import android.os.Bundle;

public class NewVacanciesActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            SearchFilter searchFilter = new SearchFilter();
            searchFilter.put("created", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        VacancySearchFragment fragment = new VacancySearchFragment();
        Bundle args = new Bundle();
        args.putString("listUrl", "/rest/vacancy/search?created=1");
        args.putBoolean("checkForItems", true);
        fragment.setArguments(args);
        // commitAllowingStateLoss lets the transaction go through even after the activity state
        // has been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();

        if (toolbar != null) {
            toolbar.initToolbar(getString(R.string.new_vacancies), FILTER);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new filter is created on each resume, so filter changes made elsewhere are discarded
        // when the user returns here.
        baseApplication.advancedSearch = new SearchFilter();
        try {
            baseApplication.advancedSearch.put("created", "1");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
