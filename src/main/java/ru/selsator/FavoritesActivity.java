/*
 * Shows favorite vacancies by putting a fresh VacancySearchFragment into the content frame on
 * every resume, pointed at the favorites REST path. For a user who is not authorised, the locally
 * kept favorite ids are added to that path as a "doc_id" filter query. The "checkForItems" flag is
 * read from the launching intent once and goes back to true after its first use.
 */
package ru.selsator;

import android.os.Bundle;
import android.view.View;

public class FavoritesActivity extends BaseActivity {

    private boolean checkForItems = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View button = findViewById(R.id.favoriteVacanciesLeftMenuButton);
        if (button != null)
            button.setBackgroundResource(R.color.colorOrange);

        // Read once at creation, defaulting to true when the intent has no such extra.
        checkForItems = getIntent().getBooleanExtra("checkForItems", true);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (toolbar != null)
            toolbar.initToolbar(getString(R.string.favorite_vacancies), 0);

        // Without a user object no fragment is placed, and the frame keeps whatever it held
        // before.
        if (baseApplication.user != null) {

            Bundle arguments = new Bundle();

            VacancySearchFragment fragment = new VacancySearchFragment();

            String url = "/rest/user/favorites/";

            // When the user is not authorised, the ids come from local storage. An empty id list,
            // or any exception while the filter is built, leaves the plain path.
            if (!baseApplication.user.isAuth()) {

                Integer[] ids = baseApplication.user.getFavorites();

                if (ids.length > 0)
                    try {
                        SearchFilter filter = new SearchFilter();
                        filter.put("doc_id", ids);
                        url = "/rest/user/favorites/?" + filter.getQueryUri();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }

            arguments.putString("listUrl", url);
            arguments.putBoolean("checkForItems", checkForItems);

            // Reset after the first use, so a later resume always asks the fragment to check for
            // items.
            checkForItems = true;

            fragment.setArguments(arguments);

            // commitAllowingStateLoss lets the replace go through even after the activity state
            // has been saved.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();

        }

    }

}
