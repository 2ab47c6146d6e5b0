/*
 * Shows saved searches from baseApplication.searchHistory as tappable rows. Each entry is a JSON
 * string, and entries that are null or fail to parse are skipped. onStart stores the application,
 * onResume finds the container and fills it, so the rows are rebuilt each time the fragment
 * resumes. Tapping a row turns its "query" object into a SearchFilter, stores that as
 * baseApplication.advancedSearch, and opens VacancySearchActivity with the filter's query string.
 */
package ru.selsator;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchHistoryFragment extends Fragment {

    BaseApplication baseApplication;
    View rootView;
    private LinearLayoutCompat lView;

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs before onResume, so baseApplication is set when fillSearchHistoryView reads
        // it.
        baseApplication = (BaseApplication)getActivity().getApplication();
    }

    @Override
    public void onResume() {
        super.onResume();
        // rootView comes from onCreateView, which runs before onResume.
        lView = (LinearLayoutCompat) rootView.findViewById(R.id.searchHistory);
        // fill
        fillSearchHistoryView(baseApplication.searchHistory);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search_history, container, false);
        return rootView;
    }

    @SuppressLint("InflateParams")
    public void fillSearchHistoryView(ArrayList<String> history) {

        // With no history the container is emptied and hidden, so old rows cannot linger.
        if (history == null || history.size() == 0) {
            lView.removeAllViews();
            lView.setVisibility(LinearLayoutCompat.GONE);
            return;
        }

        lView.removeAllViews();
        lView.setVisibility(LinearLayoutCompat.VISIBLE);

        for (String searchHist : history) { // for each saved search

            if (searchHist == null) continue;

            final JSONObject searchHistoryItem;

            try {
                searchHistoryItem = new JSONObject(searchHist);
            } catch (JSONException e) {
                continue;
            }

            View itemView = View.inflate(getContext(), R.layout.search_history_item, null);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An entry without a "query" object gives a row that does nothing when tapped.
                    JSONObject query = searchHistoryItem.optJSONObject("query");
                    if (query != null) {
                        SearchFilter searchFilter;
                        try {
                            searchFilter = new SearchFilter(query.toString());
                        } catch (JSONException e) {
                            // If parsing fails the fallback filter has no defaults, so its query
                            // string is "".
                            searchFilter = new SearchFilter();
                        }
                        baseApplication.advancedSearch = searchFilter;
                        Intent intent = new Intent(getContext(), VacancySearchActivity.class);
                        intent.putExtra("searchFilterQueryUri", searchFilter.getQueryUri());
                        getActivity().startActivity(intent);
                    }
                }
            });

            TextView searchQuery = (TextView) itemView.findViewById(R.id.searchQuery);
            if (searchQuery != null) {
                // additionalText is rendered as HTML; when it is missing the row shows empty text.
                searchQuery.setText(Util.fromHtml(searchHistoryItem.optString("additionalText","")));
            }

            lView.addView(itemView);

        }

    }

}
