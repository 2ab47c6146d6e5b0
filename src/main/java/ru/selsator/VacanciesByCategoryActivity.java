/*
 * Shows the vacancy list for one category, using the category and title passed in the intent.
 * onCreate adds the category to the search filter from the intent. For a subcategory it also
 * replaces the app-wide advanced search with one holding only this category. It then places a
 * VacancySearchFragment for the resulting search URL in the content frame. onResume sets the
 * toolbar to the intent's title, with a subtitle giving the result count.
 */
package ru.selsator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import org.json.JSONArray;

public class VacanciesByCategoryActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Not every layout has this button, so it is only highlighted when it is found.
        View leftMenuButton = findViewById(R.id.vacanciesByCategoryLeftMenuButton);

        if (leftMenuButton != null) {
            leftMenuButton.setBackgroundResource(R.color.colorOrange);
        }

        Intent intent = getIntent();

        customTitle = intent.getStringExtra("customTitle");
        // A missing categoryId extra gives 0, which is still put into the filter below as the
        // array [0].
        int categoryId = intent.getIntExtra("categoryId", 0);
        int parentCategoryId = intent.getIntExtra("parentCategoryId", 0);
        SearchFilter filter;

        // If building the filter from the extra throws, an empty filter is used instead, so a list
        // always loads.
        try {
            filter = new SearchFilter(intent.getStringExtra("searchFilter"));
        } catch (Exception e) {
            e.printStackTrace();
            filter = new SearchFilter();
        }

        try {
            // The category goes in as a one-element array; categoryId 12 gives [12].
            filter.put("category", new Integer[] {categoryId});

            // Only subcategories (parentCategoryId above 0) reset the shared advancedSearch.
            // Category 12 gives the text "[12]", which is parsed into a JSONArray. A failure here
            // is only printed, and the list URL below is still built.
            if (parentCategoryId > 0) {
                baseApplication.advancedSearch = new SearchFilter();
                baseApplication.advancedSearch.put(
                        "category",
                        new JSONArray("[" + Integer.toString(categoryId) + "]")
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        VacancySearchFragment vacancySearchFragment = new VacancySearchFragment();

        // The list URL is a relative path followed by the filter's query string.
        bundle.putString("listUrl", "/rest/vacancy/search?" + filter.getQueryUri());
        bundle.putBoolean("checkForItems", true);
        vacancySearchFragment.setArguments(bundle);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.content_frame, vacancySearchFragment).commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (toolbar != null) {
            String defaultSubTitle = getString(R.string.searching_vacancies);
            // A positive totalCount picks the plural string for that count and formats the number
            // into it; 5 selects the form for 5. Zero or less falls back to the plain searching
            // text.
            String totalCountSubTitle = totalCount > 0 ?
                    getResources().getQuantityString(
                            R.plurals.vacancy_searched_quantity,
                            totalCount,
                            totalCount
                    )
                    : defaultSubTitle;
            toolbar.initToolbar(customTitle, totalCountSubTitle, FILTER);
        }
    }
}
