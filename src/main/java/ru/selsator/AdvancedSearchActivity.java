/*
 * Shows the advanced vacancy search form and keeps baseApplication.advancedSearch, the shared
 * filter object, in step with it. Each edit of the position field is stored under "request" and
 * starts an autocomplete lookup, and each salary edit is stored under "salary[min]". Nine
 * AdvancedSearchSelectorButtonFragment instances are placed in their containers, one per filter
 * property. onResume copies the stored values back into both fields. The search button passes the
 * filter's JSON text and its query URI to VacancySearchActivity, but only when that URI is
 * non-empty.
 */
package ru.selsator;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import org.json.JSONArray;

public class AdvancedSearchActivity extends BaseActivity {

    View advancedSearchLayout;
    AutoCompleteTextView searchPositionField;
    AppCompatEditText salaryField;
    AppCompatButton searchVacanciesButton;
    /**
     * Never updated in place: each suggestion reply builds a new adapter and sets it on the
     * position field.
     */
    ArrayAdapter<String> adapter;
    /**
     * Allows only one suggestion request at a time. It is cleared when a request starts and set
     * again only in that request's callback.
     */
    boolean canSuggest = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View leftButton = null;
        // Colours the left menu's new search button orange when that view exists in the current
        // layout.
        leftButton = findViewById(R.id.newSearchLeftMenuButton);
        if (leftButton != null) leftButton.setBackgroundResource(R.color.colorOrange);

        // layoutInflater and contentFrame are inherited, not declared here. The form is inflated
        // into contentFrame, so every view below is looked up through advancedSearchLayout.
        advancedSearchLayout = layoutInflater.inflate(R.layout.activity_advanced_search, contentFrame);
        searchVacanciesButton = advancedSearchLayout.findViewById(R.id.search_vacancies_button);

        searchPositionField = advancedSearchLayout.findViewById(R.id.searchPosition);
        // The keyboard's action key runs the same path as tapping the search button. Returning
        // false leaves the key's default handling in place.
        searchPositionField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (searchVacanciesButton != null) searchVacanciesButton.performClick();
                return false;
            }
        });
        final ImageButton positionClearButton = advancedSearchLayout.findViewById(R.id.positionClearButton);
        positionClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchPositionField.setText("");
            }
        });
        // Covers text already present when the form is built. After that, the watcher below shows
        // or hides the clear button on each change.
        if (searchPositionField.getEditableText().length() > 0) {
            positionClearButton.setVisibility(View.VISIBLE);
        }
        searchPositionField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() > 0) {
                    positionClearButton.setVisibility(View.VISIBLE);
                } else {
                    positionClearButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every edit, including the setText calls in onResume, so restoring the
                // form also starts a lookup for the restored text.
                loadSuggestionsData(editable.toString());
                try {
                    // Stored even when empty, so clearing the field leaves "request" as an empty
                    // string. The search button then sees it as empty and sets the generic title.
                    baseApplication.advancedSearch.put("request", editable.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        salaryField = advancedSearchLayout.findViewById(R.id.salary);
        TextInputLayout salaryInputLayout = advancedSearchLayout.findViewById(R.id.salaryTextInputLayout);
        // The hint is built as salary_from, then the default currency's "middle" string followed
        // by per_month_short in brackets. Without a default currency, the layout's own hint stays.
        if (baseApplication.defaultCurrency != null) salaryInputLayout.setHint(getString(R.string.salary_from) + " (" + baseApplication.defaultCurrency.optString("middle", "") + getString(R.string.per_month_short) + ")");

        final ImageButton salaryClearButton = advancedSearchLayout.findViewById(R.id.salaryClearButton);
        salaryClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                salaryField.setText("");
            }
        });
        if (salaryField.getEditableText().length() > 0) {
            salaryClearButton.setVisibility(View.VISIBLE);
        }
        // The action key on the salary field also starts the search.
        salaryField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                searchVacanciesButton.performClick();
                return false;
            }
        });
        salaryField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() > 0) {
                    salaryClearButton.setVisibility(View.VISIBLE);
                } else {
                    salaryClearButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // The salary is kept as the raw field text. No number parsing happens, so an
                    // empty field stores an empty string under "salary[min]".
                    baseApplication.advancedSearch.put("salary[min]", editable.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Each block below creates a fresh fragment, passes it a different "searchProperty" value
        // and puts it into its own container. commitAllowingStateLoss lets the transaction go
        // through even after the activity state has been saved.
        AdvancedSearchSelectorButtonFragment frag = null;
        Bundle extras = null;
        frag = new AdvancedSearchSelectorButtonFragment();
        extras = new Bundle();
        extras.putString("searchProperty", "geoplaces");
        frag.setArguments(extras);
        getSupportFragmentManager().beginTransaction().replace(R.id.geoPlaceSearchButton, frag).commitAllowingStateLoss();

        frag = new AdvancedSearchSelectorButtonFragment();
        extras = new Bundle();
        extras.putString("searchProperty", "category");
        frag.setArguments(extras);
        getSupportFragmentManager().beginTransaction().replace(R.id.categorySearchButton, frag).commitAllowingStateLoss();

        frag = new AdvancedSearchSelectorButtonFragment();
        extras = new Bundle();
        extras.putString("searchProperty", "worktime");
        frag.setArguments(extras);
        getSupportFragmentManager().beginTransaction().replace(R.id.workTimeSearchButton, frag).commitAllowingStateLoss();

        frag = new AdvancedSearchSelectorButtonFragment();
        extras = new Bundle();
        extras.putString("searchProperty", "workplan");
        frag.setArguments(extras);
        getSupportFragmentManager().beginTransaction().replace(R.id.workPlanSearchButton, frag).commitAllowingStateLoss();

        frag = new AdvancedSearchSelectorButtonFragment();
        extras = new Bundle();
        extras.putString("searchProperty", "education");
        frag.setArguments(extras);
        getSupportFragmentManager().beginTransaction().replace(R.id.educationSearchButton, frag).commitAllowingStateLoss();

        frag = new AdvancedSearchSelectorButtonFragment();
        extras = new Bundle();
        extras.putString("searchProperty", "rest_social_groups");
        frag.setArguments(extras);
        getSupportFragmentManager().beginTransaction().replace(R.id.socialGroupsSearchButton, frag).commitAllowingStateLoss();

        frag = new AdvancedSearchSelectorButtonFragment();
        extras = new Bundle();
        extras.putString("searchProperty", "created");
        frag.setArguments(extras);
        getSupportFragmentManager().beginTransaction().replace(R.id.createdSearchButton, frag).commitAllowingStateLoss();

        frag = new AdvancedSearchSelectorButtonFragment();
        extras = new Bundle();
        extras.putString("searchProperty", "how");
        frag.setArguments(extras);
        getSupportFragmentManager().beginTransaction().replace(R.id.howSearchButton, frag).commitAllowingStateLoss();

        frag = new AdvancedSearchSelectorButtonFragment();
        extras = new Bundle();
        extras.putString("searchProperty", "where");
        frag.setArguments(extras);
        getSupportFragmentManager().beginTransaction().replace(R.id.whereSearchButton, frag).commitAllowingStateLoss();

        searchVacanciesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The filter goes to VacancySearchActivity in two forms: its full JSON text and
                // the query URI from getQueryUri.
                Intent intent = new Intent(AdvancedSearchActivity.this, VacancySearchActivity.class);
                intent.putExtra("searchFilter", baseApplication.advancedSearch.toString());
                intent.putExtra("searchFilterQueryUri", baseApplication.advancedSearch.getQueryUri());
                // Without a free-text request, the results screen gets the search_by_params title
                // instead of its default.
                if (baseApplication.advancedSearch.optString("request", "").isEmpty()) intent.putExtra("customTitle", getString(R.string.search_by_params));
                // When getQueryUri returns an empty string, the tap has no effect and no screen
                // opens.
                if (!baseApplication.advancedSearch.getQueryUri().isEmpty()) startActivity(intent);
            }
        });

    }

    /**
     * Starts an async suggestion lookup for text unless one is already pending. Text typed
     * meanwhile is not requested. For example, typing "a", "ab", "abc" quickly may send only "a",
     * and later letters wait for the next edit after the reply.
     */
    public void loadSuggestionsData(String text) {
        if (canSuggest) {
            canSuggest = false;
            AsyncLoadSuggestionsTask loadSuggestionsTask = new AsyncLoadSuggestionsTask(text, baseApplication, new AsyncLoadSuggestionsTask.SuggestListener() {
                @Override
                public void onLoadSuggest(JSONArray jsonArray) {
                    // A null reply leaves result empty, so the dropdown gets an empty adapter
                    // instead of keeping old entries.
                    String[] result = new String[0];
                    if (jsonArray != null) {
                        result = new String[jsonArray.length()];
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Only each element's "name" is shown. An element without it
                                // becomes an empty entry.
                                result[i] = jsonArray.optJSONObject(i).optString("name", "");
                            }
                        }
                    }
                    adapter = new ArrayAdapter<String>(AdvancedSearchActivity.this, R.layout.simple_text_item, result);
                    searchPositionField.setAdapter(adapter);
                    // Reopening the gate after the adapter swap is what lets the next edit send a
                    // request.
                    canSuggest = true;
                }
            });
            loadSuggestionsTask.execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reading both fields back on every resume picks up changes made to the shared filter
        // while another screen was in front. A missing key clears the field.
        searchPositionField.setText(baseApplication.advancedSearch.optString("request", ""));
        salaryField.setText(baseApplication.advancedSearch.optString("salary[min]", ""));

        if (toolbar != null) {
            int menuState = 0;
            // The toolbar gets RESET only when the filter gives a non-empty query, and 0 otherwise.
            if (!baseApplication.advancedSearch.getQueryUri().isEmpty()) menuState = RESET;
            toolbar.initToolbar(getString(R.string.advanced_search), menuState);
        }
    }
}
