/*
 * Shows a paged list of vacancies fetched as JSON from a server path given in the fragment
 * arguments. It loads further pages when the endless list asks and reloads from the start on
 * swipe-to-refresh. onCreateView builds the list and its initially empty adapter. onStart, which
 * needs the inflater kept by onCreateView, starts the first load. loadData builds the paged URL
 * and runs an async loader whose callback updates the counters, toolbar, search history and
 * empty-state view, then appends rows on the UI thread. offset, totalCount and lastPortion are
 * shared by loadData, its callback and onRefresh.
 */
package ru.selsator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class VacancySearchFragment extends Fragment implements EndlessListView.EndlessListener, SwipeRefreshLayout.OnRefreshListener {

    Context context;

    /**
     * Limits the no-connection alert in loadData to one showing per fragment instance; it is
     * cleared when first shown and never set again.
     */
    boolean needCheckConnection = true;
    /**
     * Start index of the requested page; loadData sets it to the adapter's row count before each
     * request.
     */
    int offset = 0;
    int perPage = 30;
    /**
     * totalCount holds count_all from the last response and lastPortion holds its count; loadData
     * fetches again only while totalCount is 0 or the last page was full.
     */
    int totalCount = 0;
    int lastPortion = 0;

    String listUrl;
    VacancyListAdapter adpt;
    JSONObject filter;
    /**
     * Kept from the last response that named a company, so onStart can restore the toolbar title.
     */
    JSONObject company;
    /**
     * When true, onStart runs the first load and clears it, so later restarts only redraw the rows
     * already held.
     */
    boolean checkForItems = true;
    View loadingLayout;
    View emptyResult;

    EndlessListView lView;
    SwipeRefreshLayout swipeRefreshLayout;

    BaseActivity baseActivity;
    LayoutInflater layoutInflater;
    AsyncJSONObjectLoader listViewLoaderTask;
    View rootView;
    /**
     * Built in onStart; the load callback detaches it for an empty result and reattaches it
     * otherwise.
     */
    AdapterView.OnItemClickListener itemClickListener;

    public VacancySearchFragment() {
        // Required empty public constructor
    }

    /**
     * If arguments exist but lack checkForItems, the flag becomes false and onStart loads nothing;
     * without arguments the field defaults stay.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            listUrl = arguments.getString("listUrl");
            checkForItems = arguments.getBoolean("checkForItems", false);
            offset = 0;
            perPage = arguments.getInt("perPage", 30);
            // A zero or negative page size would break the full-page test in loadData, so it falls
            // back to 30.
            if (perPage < 1) perPage = 30;
        }
    }

        /**
         * Relies on onCreateView having run first, since it uses layoutInflater, adpt and lView.
         */
        @Override
    public void onStart() {
        super.onStart();

        context = getContext();
        baseActivity = (BaseActivity)this.getActivity();

        // The loading view is inflated again on each start; loadData places it in the activity's
        // snackLayout.
        loadingLayout = layoutInflater.inflate(R.layout.loading_layout, null);
        loadingLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        Log.i("qq", "onStart: " + checkForItems);

        if (checkForItems) {
            loadData();
            checkForItems = false;
        } else {
            adpt.notifyDataSetChanged();
            lView.invalidateViews();
        }

        itemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position,
                                    long id) {

                JSONObject itemObject = adpt.getItem(position);

                if (itemObject != null) {
                    // The whole item is passed to the detail screen as its JSON text under
                    // vacancyString.
                    baseActivity.baseApplication.needScrollToTop = true;
                    Intent intent = new Intent(getActivity(), VacancyActivity.class);
                    intent.putExtra("vacancyString", itemObject.toString());
                    startActivity(intent);
                }
            }
        };
        lView.setOnItemClickListener(itemClickListener);
        // Restores the company title after a restart, because otherwise the title is set only when
        // a response arrives.
        if (company != null && baseActivity.toolbar != null) {
            baseActivity.toolbar.setTitle(company.optString("name", getString(R.string.company)));
        }

        Log.i("qq", "onStart: " + checkForItems);
    }

    /**
     * Keeps the inflater for onStart, hides the empty-result view and attaches an empty adapter to
     * the endless list, with this fragment as both load and refresh listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.layoutInflater = inflater;
        // Inflate the layout for this fragment
        this.rootView = inflater.inflate(R.layout.fragment_vacancy_search, container, false);

        emptyResult = rootView.findViewById(R.id.emptySearchLayout);
        if (emptyResult != null) emptyResult.setVisibility(View.GONE);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
            }
        });

        lView = (EndlessListView) rootView.findViewById(R.id.actualVacancies);
        adpt = new VacancyListAdapter(new JSONArray(), getContext());
        lView.setAdapter(adpt);
        lView.setListener(this);

        return rootView;
    }

    /**
     * Zeroing totalCount and lastPortion lets the guard in loadData pass again, and clearing the
     * adapter makes the next offset 0. When offline, only the spinner is stopped.
     */
    @Override
    public void onRefresh() {
        if (Util.isOnline(this.getActivity(), false)) {
            adpt.clear();
            adpt.notifyDataSetChanged();
            offset = 0;
            totalCount = 0;
            lastPortion = 0;
            swipeRefreshLayout.setRefreshing(true);
            loadData();
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Fetches the next page unless the previous page came back short. With perPage 30, pages of
     * 30, 30 and then 12 leave lastPortion at 12, so further calls do nothing until onRefresh
     * resets it. Any exception thrown while starting the request is printed and swallowed.
     */
    @Override
    public void loadData() {
        try {
            Log.i(BaseActivity.TAG, "loadData: loadData" + this.listUrl);
            if ((totalCount == 0 || lastPortion == perPage) && this.listUrl != null) {

                if (this.loadingLayout != null && baseActivity.snackLayout != null) {
                    baseActivity.snackLayout.removeAllViews();
                    baseActivity.snackLayout.addView(loadingLayout);
                    baseActivity.snackLayout.setVisibility(View.VISIBLE);
                }

                if (Util.isOnline(this.getActivity(), true)) {
                    lView.isLoading = true;
                    // The next page starts after the rows already shown; 60 rows give offset=60.
                    offset = adpt.getCount();

                    if (!swipeRefreshLayout.isRefreshing() && loadingLayout != null) {
                        loadingLayout.setVisibility(View.VISIBLE);
                    }

                    String glue = "?";
                    // Uses & when the path already has a query, so "/list?q=a" becomes
                    // "/list?q=a&offset=0&perPage=30".
                    if (this.listUrl.contains("?")) glue = "&";

                    String currentUrl = getString(R.string.baseUrl) + this.listUrl + glue + "offset=" + Integer.toString(offset) + "&perPage=" + Integer.toString(perPage);

                    listViewLoaderTask = new AsyncJSONObjectLoader(currentUrl, baseActivity.baseApplication, new AsyncJSONObjectLoader.JSONObjectListener() {
                        @SuppressLint("InflateParams")
                        @Override
                        public void onLoadJSONObject(JSONObject listObject) {
                            // A null result is treated as an empty object, so both counts become 0
                            // and no items are added.
                            if (listObject == null) {
                                listObject = new JSONObject();
                            }

                            JSONArray items;
                            try {

                                // The counts arrive as strings; a non-numeric value throws, and
                                // the catch below turns that into an empty page.
                                totalCount = Integer.parseInt(listObject.optString("count_all", "0"));
                                lastPortion = Integer.parseInt(listObject.optString("count", "0"));
                                filter = listObject.optJSONObject("filter");

                                JSONObject searchHistoryObject = listObject.optJSONObject("searchHistoryItem");
                                // Search history is stored only when the response has no company,
                                // and it is written to local storage after each addition.
                                if (searchHistoryObject != null && listObject.isNull("company")) {
                                    baseActivity.baseApplication.addSearchHistoryItem(searchHistoryObject);
                                    Util.putStringInLocalStorage("searchHistory", baseActivity.baseApplication.searchHistory.toString(), getActivity());
                                }

                                if (!listObject.isNull("company")) {
                                    company = listObject.optJSONObject("company");
                                    String companyName = company.optString("name", getString(R.string.company));

                                    Activity activity = getActivity();
                                    // The host is matched by class-name suffix before the cast, so
                                    // other host activities are left untouched.
                                    if (activity.getLocalClassName().endsWith("CompanyVacanciesActivity")) {
                                        ((CompanyVacanciesActivity) activity).companyName = companyName;
                                    }
                                    if (baseActivity.toolbar != null) {
                                        baseActivity.toolbar.setTitle(companyName);
                                    }
                                }

                                items = listObject.optJSONArray("items");
                            } catch (Exception e) {
                                items = new JSONArray();
                            }
                            boolean showEmptyResult = false;

                            // With rows, the subtitle shows the plural count string for
                            // totalCount, or the no-vacancies text when totalCount is 0. With no
                            // rows, the empty view is shown only if the list is still empty, so an
                            // empty later page leaves existing rows in place.
                            if (items != null && items.length() > 0) {
                                try {
                                    baseActivity.totalCount = totalCount;
                                    String resultMessage = baseActivity.getString(R.string.no_vacancies);
                                    if (totalCount > 0) {
                                        resultMessage = baseActivity.getResources().getQuantityString(R.plurals.vacancy_searched_quantity, totalCount, totalCount);
                                    }
                                    if (baseActivity.toolbar != null) {
                                        baseActivity.toolbar.setSubTitle(resultMessage);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                addPortionToList(items);
                                lView.isLoading = false;
                            } else if(adpt.getCount() == 0) {
                                showEmptyResult = true;
                                if (baseActivity.toolbar != null) {
                                    baseActivity.toolbar.setSubTitle("");
                                }
                            }
                            // The spinner and loading view are hidden on every outcome of the
                            // request.
                            swipeRefreshLayout.setRefreshing(false);
                            if (loadingLayout != null) {
                                loadingLayout.setVisibility(View.GONE);
                            }

                            if (emptyResult != null) {
                                if (showEmptyResult) {
                                    emptyResult.setVisibility(View.VISIBLE);
                                    // With nothing listed there is nothing to open, so row clicks
                                    // are detached until rows come again.
                                    lView.setOnItemClickListener(null);
                                }
                                else {
                                    emptyResult.setVisibility(View.GONE);
                                    lView.setOnItemClickListener(itemClickListener);
                                }
                            }
                        }
                    });
                    listViewLoaderTask.execute();
                } else if (needCheckConnection) {
                    needCheckConnection = false;
                    Util.getAndShowAlert(getString(R.string.no_connetion_to_internet), getString(R.string.no_connection_to_internet_description), getActivity());
                }

            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the rows on the UI thread; if the fragment is no longer attached to an activity, the
     * portion is dropped.
     */
    void addPortionToList(final JSONArray portion) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adpt.addPortion(portion);
                    adpt.notifyDataSetChanged();
                    lView.invalidateViews();
                }
            });
        }
    }
}
