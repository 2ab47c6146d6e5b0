/*
 * Shows which companies viewed the user's resumes, as an endlessly paged list with
 * pull-to-refresh. loadData requests pages of 30 starting at an offset equal to the rows already
 * shown. Its callback updates the counters, the toolbar subtitle, the list, and the empty-state
 * and header views. offset, totalCount and lastPortion are shared between loadData, its callback
 * and onRefresh, which resets them and clears the list before loading again. Tapping a row opens
 * CompanyActivity for that company, and a scroll listener hides the explanatory header once the
 * list moves down.
 */
package ru.selsator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompanyViewsActivity extends BaseActivity implements EndlessListView.EndlessListener, SwipeRefreshLayout.OnRefreshListener {

    SwipeRefreshLayout swipeRefreshLayout;
    EndlessListView lView;
    CompanyViewsListAdapter adpt;
    View loadingLayout;
    View emptyResults;
    View header;

    /**
     * Keeps the no-internet alert to at most one showing per activity instance, however often
     * paging is retried offline.
     */
    boolean needCheckConnection = true;
    /**
     * Start index of the next page, taken from the adapter count just before each request.
     */
    int offset = 0;
    /**
     * count_all from the last reply. It is 0 before the first reply, after a refresh, and after an
     * unparsable reply.
     */
    int totalCount = 0;
    /**
     * Number of items in the last reply; a full page of 30 means more may follow.
     */
    int lastPortion = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View leftMenuButton = findViewById(R.id.companyViewsLeftMenuButton);
        if(leftMenuButton != null){
            leftMenuButton.setBackgroundResource(R.color.colorOrange);
        }

        View rootView = layoutInflater.inflate(R.layout.company_views_activity, contentFrame);
        header = rootView.findViewById(R.id.helper);
        if(header != null) {
            AppCompatTextView appCompatTextView = (AppCompatTextView) header.findViewById(R.id.textView);
            appCompatTextView.setText(Util.fromHtml(getString(R.string.company_view_header)));
        }
        emptyResults = rootView.findViewById(R.id.emptySearchLayout);

        // Inflated once and moved into snackLayout whenever a page loads without the swipe
        // spinner.
        loadingLayout = layoutInflater.inflate(R.layout.loading_layout, null);
        loadingLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));


        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
            }
        });

        lView = (EndlessListView) rootView.findViewById(R.id.companyViews);
        adpt = new CompanyViewsListAdapter( new JSONArray(), this);
        lView.setAdapter(adpt);
        lView.setListener(this);


        lView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) { }

            @Override
            public void onScroll(final AbsListView view,
                                 final int firstVisibleItem,
                                 final int visibleItemCount,
                                 final int totalItemCount) {

                // This replaces EndlessListView's own listener, so its paging check is passed on.
                lView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

                // Hidden once the first visible row is past index 1, and shown again only at the
                // very top. At firstVisibleItem 1 the current state is kept, so the header does
                // not toggle back and forth around that point.
                if(firstVisibleItem > 1 && header != null){
                    header.setVisibility(View.GONE);
                } else if(firstVisibleItem < 1){
                    header.setVisibility(View.VISIBLE);
                }

            }
        });

        loadData();

        lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // list positions include header views
                int adjustedPosition = position - lView.getHeaderViewsCount();

                // A click on a header row gives a negative value and is clamped to the first item.
                if(adjustedPosition < 0){
                    adjustedPosition = 0;
                }

                if(adpt.isEnabled(adjustedPosition)){
                    JSONObject item = adpt.getItem(adjustedPosition);

                    if(item != null){
                        Intent intent = new Intent(CompanyViewsActivity.this, CompanyActivity.class);
                        // The id is passed on as a string, "0" when the item has none.
                        intent.putExtra("companyId", item.optString("companyId", "0"));

                        startActivity(intent);
                    }
                }
            }
        });

    }

    @Override
    public void onResume(){
        super.onResume();

        if(toolbar != null){
                toolbar.initToolbar(getString(R.string.resume_views), 0);
        }


    }

    @Override
    public void loadData(){

        try {
            // Requests only for the first page (totalCount 0) or after a full page. With 65 items
            // the replies hold 30, 30 and 5 rows; after the 5, lastPortion is 5 and scrolling
            // sends no further request. With exactly 60 items, the third request returns 0 rows
            // and paging stops the same way.
            if ((totalCount == 0 || lastPortion == 30)) {

                if (Util.isOnline(this, true)) {
                    lView.isLoading = true;

                    offset = adpt.getCount();

                    // During a swipe refresh the swipe spinner already shows progress, so the
                    // separate loading view goes into snackLayout only for the first load and for
                    // scroll-triggered loads.
                    if (!swipeRefreshLayout.isRefreshing()) {
                        if (snackLayout != null && loadingLayout != null) {
                            snackLayout.removeAllViews();

                            snackLayout.addView(loadingLayout);
                            loadingLayout.setVisibility(View.VISIBLE);
                            snackLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    // For example, with 30 rows already shown the URL ends in
                    // "/rest/resume/views/?offset=30&perPage=30".
                    String resumeUrl = getString(R.string.baseUrl) +
                            "/rest/resume/views/" +
                            "?offset=" + Integer.toString(offset) +
                            "&perPage=" + Integer.toString(30);


                    AsyncJSONObjectLoader listViewLoaderTask = new AsyncJSONObjectLoader(
                            resumeUrl,
                            baseApplication,
                            new AsyncJSONObjectLoader.JSONObjectListener() {
                                @Override
                                public void onLoadJSONObject(JSONObject result) {

                                    JSONArray items = new JSONArray();

                                    try {
                                        // Counts arrive as strings. If either is not numeric, both
                                        // counters drop to 0 and items stays the empty array
                                        // created above, so the reply is handled as empty.
                                        totalCount = Integer.parseInt(result.optString("count_all", "0"));
                                        lastPortion = Integer.parseInt(result.optString("count", "0"));
                                        items = result.optJSONArray("items");
                                    } catch (Exception e) {
                                        totalCount = 0;
                                        lastPortion = 0;
                                    }

                                    boolean empty = false;

                                    if (items != null && items.length() > 0) {

                                        try {
                                            // Writes the BaseActivity field of the same name,
                                            // which this class's own totalCount hides.
                                            CompanyViewsActivity.super.totalCount = totalCount;
                                            String title = getString(R.string.no_company_views);
                                            if (totalCount > 0) {
                                                // The plural resource receives totalCount twice:
                                                // once to pick the wording and once as the number
                                                // inserted into it.
                                                title = getResources().getQuantityString(R.plurals.company_views, totalCount, totalCount);
                                            }
                                            if (toolbar != null) toolbar.setSubTitle(title);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        // Added through runOnUiThread in addPortionToList.
                                        addPortionToList(items);

                                        lView.isLoading = false;

                                    } else if (adpt.getCount() == 0) {
                                        // An empty reply counts as an empty result only when
                                        // nothing is listed yet; an empty later page keeps the
                                        // existing rows and hides the empty view.
                                        empty = true;
                                    }

                                    swipeRefreshLayout.setRefreshing(false);
                                    if (loadingLayout != null) {
                                        loadingLayout.setVisibility(View.GONE);
                                    }

                                    // If the empty layout has no text view, it stays hidden rather
                                    // than appearing without its message.
                                    if (empty) {

                                        AppCompatTextView appCompatTextView = (AppCompatTextView)emptyResults.findViewById(R.id.textView);
                                        if(appCompatTextView != null){
                                            appCompatTextView.setText(R.string.your_resumes_not_yet_viewed);
                                            emptyResults.setVisibility(View.VISIBLE);
                                        } else {
                                            emptyResults.setVisibility(View.GONE);
                                        }

                                        header.setVisibility(View.GONE);

                                    } else {
                                        emptyResults.setVisibility(View.GONE);
                                        header.setVisibility(View.VISIBLE);
                                    }

                                }
                            }
                    );
                    listViewLoaderTask.execute();

                } else if (needCheckConnection) {

                    // Offline, nothing is requested, and the alert appears only the first time.
                    needCheckConnection = false;
                    Util.getAndShowAlert(getString(R.string.no_connetion_to_internet), getString(R.string.no_connection_to_internet_description), this);

                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh(){

        // An offline refresh only stops the spinner and keeps the current rows instead of clearing
        // them.
        if(Util.isOnline(this, false)){

            adpt.clear();
            adpt.notifyDataSetChanged();

            // Resetting the counters reopens the totalCount == 0 gate in loadData and restarts
            // paging at offset 0.
            offset = 0;
            totalCount = 0;
            lastPortion = 0;

            // Set before loadData so that loadData skips showing the separate loading view.
            swipeRefreshLayout.setRefreshing(true);

            loadData();

        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * The adapter change and its notification run on the UI thread, whichever thread calls this
     * method.
     */
    void addPortionToList(final JSONArray itemsPortion){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adpt.addPortion(itemsPortion);
                adpt.notifyDataSetChanged();
            }
        });

    }
}
