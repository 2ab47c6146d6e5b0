/*
 * Home screen that turns a typed keyword into a vacancy search. The text field's editor action and
 * the search button share one path: the keyword is written into baseApplication.advancedSearch,
 * and the filter's JSON and query URI go to VacancySearchActivity as extras. Other buttons open
 * the advanced search and new-vacancy screens or clear the history, a SearchHistoryFragment is
 * placed in its slot on creation, and each resume shows or hides the history header from
 * baseApplication.searchHistory.
 */
package ru.selsator;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Home screen: a keyword search through the shared filter, the ways on to the advanced search and
 * the new vacancies, the search history and the user's resumes.
 */
public class MainActivity extends BaseActivity {

    /**
     * Because inflate attaches to contentFrame and returns it, mainLayout is that frame; onResume
     * looks up the history header through it.
     */
    View mainLayout;
    EditText searchRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks this screen's entry in the left menu; the button may be missing from the base
        // layout, so it is null-checked.
        View leftButton = findViewById(R.id.newSearchLeftMenuButton);
        if (leftButton != null) leftButton.setBackgroundResource(R.color.colorOrange);

        mainLayout = layoutInflater.inflate(R.layout.activity_main, contentFrame);
        searchRequest = mainLayout.findViewById(R.id.searchRequest);
        final View searchButton = mainLayout.findViewById(R.id.searchButton);
        searchRequest.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Every editor action, Enter included, goes through the button's click handler, so
                // both ways run the same code; returning false leaves the action unconsumed.
                searchButton.performClick();
                return false;
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyword becomes the shared filter's "request" and the search starts as in
                // AdvancedSearchActivity; an empty query starts nothing.
                try {
                    // put writes into the same filter object the application keeps, so the keyword
                    // is still there after this search; the catch keeps a failing put from
                    // stopping the screen, and the search then runs with the filter as it was.
                    baseApplication.advancedSearch.put("request", searchRequest.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(MainActivity.this, VacancySearchActivity.class);
                intent.putExtra("searchFilter", baseApplication.advancedSearch.toString());
                // The receiver gets both the whole filter as a JSON string and its ready query
                // URI, computed from the filter after the keyword was stored.
                intent.putExtra("searchFilterQueryUri", baseApplication.advancedSearch.getQueryUri());
                if (!baseApplication.advancedSearch.getQueryUri().isEmpty()) startActivity(intent);
            }
        });

        mainLayout.findViewById(R.id.advancedSearchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, AdvancedSearchActivity.class));
            }
        });

        mainLayout.findViewById(R.id.newVacanciesButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, NewVacanciesActivity.class));
            }
        });

        mainLayout.findViewById(R.id.clearSearchHistoryButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSearchHistory();
            }
        });

        // The history fragment is replaced on each creation, so a recreated activity does not
        // stack a second copy; commitAllowingStateLoss lets the commit go through even after state
        // was saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.searchHistoryFragment, new SearchHistoryFragment()).commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // clearSearchHistory hides the header; it shows again once a search has been kept.
        mainLayout.findViewById(R.id.searchHistoryHeader).setVisibility(baseApplication.searchHistory.isEmpty() ? View.GONE : View.VISIBLE);
        onLoadUser();
    }
}
