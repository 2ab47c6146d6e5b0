/*
 * Opens vacancy search results from an intent. The query comes, in order, from an explicit query
 * extra, from the vbrFilter stored for a given resume, or from the searchFilter extra. Only a
 * non-empty query puts a VacancySearchFragment in the content frame. onResume titles the toolbar
 * from customTitle, the filter's request or the new-vacancies text, and sets a subtitle with the
 * result count. A new intent replaces this instance with a fresh one.
 */
package ru.selsator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class VacancySearchActivity extends BaseActivity {
    SearchFilter searchFilter;
    String searchQueryUri = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // This extra combination, on first run with no logged-in user, sends the resume id to
        // FirstRunActivity. finish() does not stop this method, so the rest of onCreate still
        // runs.
        if (intent.hasExtra("google.sent_time") && intent.hasExtra("resumeId") &&
            baseApplication.firstRun && !baseApplication.user.isAuth()) {
            Intent firstRunActivityIntent = new Intent (this, FirstRunActivity.class);
            firstRunActivityIntent.setAction("VACANCY_SEARCH_ACTIVITY");
            firstRunActivityIntent.putExtra("resumeId", intent.getStringExtra("resumeId"));
            startActivity(firstRunActivityIntent);
            finish();
        }

        customTitle = intent.getStringExtra("customTitle");

        if (customTitle == null) {
            // Normalized to "" so that onResume only has to test for empty.
            customTitle = "";
        }

        try {
            searchFilter = new SearchFilter(intent.getStringExtra("searchFilter"));
        } catch (Exception e) {
            // If building the filter from the extra throws, an empty filter stands in, and the
            // optString calls in onResume still work.
            searchFilter = new SearchFilter();
        }

        searchQueryUri = intent.getStringExtra("searchFilterQueryUri");

        if (searchQueryUri == null || searchQueryUri.isEmpty()) {
            String resumeId = intent.getStringExtra("resumeId");

            if (resumeId != null && !resumeId.isEmpty()) {
                // The resume's vbrFilter becomes the shared advancedSearch, without its
                // searchQuery part.
                if (baseApplication.resumes.containsKey(resumeId)) {
                    JSONObject vbrFilter = new JSONObject();

                    try {
                        vbrFilter = baseApplication.resumes.get(resumeId).getJSONObject("vbrFilter");
                        baseApplication.advancedSearch = new SearchFilter(vbrFilter.toString());
                        baseApplication.advancedSearch.remove("searchQuery");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // If getJSONObject threw, vbrFilter is still the empty object here, so the
                    // query is "" and the title becomes the vacancies-by-resume text.
                    searchQueryUri = vbrFilter.optString("searchQuery", "");

                    if (vbrFilter.optString("request", "").isEmpty()) {
                        customTitle = getString(R.string.vacancies_by_resume);
                    } else {
                        try {
                            // The query "a=1", the request "x|y" and resume 7 give
                            // "a=1&request=x%7Cy&vbr_resume_id=7", with the title "x, y".
                            searchQueryUri =
                                searchQueryUri + "&request=" +
                                    URLEncoder.encode(vbrFilter.optString("request", ""), "UTF-8") +
                                    "&vbr_resume_id=" + resumeId;

                            JSONObject jsonResume = baseApplication.resumes.get(resumeId);

                            if (jsonResume != null) {
                                try {
                                    // Resets the cached resume's vbrCounter to "0".
                                    jsonResume.put("vbrCounter", "0");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        customTitle = vbrFilter.optString("request", "").replace("|", ", ");
                    }
                } else {
                    // An unknown resume id leaves the query empty, so no fragment is added.
                    searchQueryUri = "";
                }
            } else {
                searchQueryUri = searchFilter.getQueryUri();
            }
        }

        VacancySearchFragment vacancySearchFragment;
        vacancySearchFragment = new VacancySearchFragment();

        Bundle bundle = new Bundle();

        if (searchQueryUri != null && !searchQueryUri.isEmpty()) {
            // A bare query such as "a=1" becomes "/rest/vacancy/search?a=1"; a query that already
            // has the path is kept as is.
            if (!searchQueryUri.startsWith("/rest/vacancy/search?")) {
                searchQueryUri = "/rest/vacancy/search?" + searchQueryUri;
            }

            bundle.putString("listUrl", searchQueryUri);
            bundle.putBoolean("checkForItems", true);
            vacancySearchFragment.setArguments(bundle);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.replace(R.id.content_frame, vacancySearchFragment).commitAllowingStateLoss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onCreate builds the search from the intent, so a new instance in place of this one
        // shows the search of the new intent.
        setIntent(intent);
        finish();
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (toolbar != null) {
            // The default title is set first; the branches below override it with customTitle,
            // then the request, then the new-vacancies text.
            toolbar.initToolbar(
                getString(R.string.searching_vacancies),
                FILTER
            );

            try {
                if (customTitle != null && !customTitle.isEmpty()) {
                    toolbar.setTitle(customTitle);
                } else if (!searchFilter.optString("request", "").isEmpty()) {
                    // The filter's request is also copied into the shared advancedSearch.
                    baseApplication.advancedSearch.put("request", searchFilter.optString("request", ""));
                    toolbar.setTitle(searchFilter.optString("request", ""));
                } else if (searchFilter.optString("request", "").isEmpty() &&
                    searchFilter.optInt("created", 0) > 0) {
                    toolbar.setTitle(getString(R.string.new_vacancies));
                }

                String defaultSubTitle = getString(R.string.searching_vacancies);
                // A positive totalCount picks the plural string for that number; zero or less
                // shows the plain searching text.
                String totalCountSubTitle = totalCount > 0 ?
                        getResources().getQuantityString(
                                R.plurals.vacancy_searched_quantity,
                                totalCount,
                                totalCount
                        )
                        : defaultSubTitle;
                toolbar.setSubTitle(totalCountSubTitle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
