/*
 * Shows the current user's chat dialogs as a list that requests 30 rows at a time. It adds rows as
 * the user nears the end and reloads from scratch on swipe-to-refresh. loadData builds each paged
 * URL from the rows already in the adapter. Its callback sets the toolbar subtitle, appends the
 * page on the UI thread, and merges the page into baseApplication.dialogs. EndlessListView calls
 * loadData only while its isLoading flag is false; loadData sets that flag, and the callback
 * clears it after a non-empty page.
 */
package ru.selsator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogsListActivity extends BaseActivity implements EndlessListView.EndlessListener,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Shown only when a response brings no rows while the adapter is still empty, and hidden after
     * any other response.
     */
    View emptyLayout;
    View rootView;
    View loadingLayout;
    private DialogsListAdapter adpt;
    private EndlessListView lView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Lets the no-connection alert appear once per activity instance; later offline loads do
     * nothing.
     */
    private boolean needCheckConnection = true;
    private int offset = 0;
    /**
     * count_all from the last response. It stays 0 until a page arrives, which lets the next
     * loadData through.
     */
    private int totalCount = 0;
    /**
     * Rows in the last page; once totalCount is set, any value other than 30 marks the last page.
     */
    private int lastPortion = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View button = findViewById(R.id.dialogsListLeftMenuButton);
        if (button != null) {
            button.setBackgroundResource(R.color.colorOrange);
        }

        rootView = layoutInflater.inflate(R.layout.activity_dialogs_list, contentFrame);

        emptyLayout = rootView.findViewById(R.id.emptyLayout);

        // Inflated without a parent, so the XML root's layout params are dropped and the next line
        // supplies MATCH_PARENT ones.
        loadingLayout = layoutInflater.inflate(R.layout.loading_layout, null);
        loadingLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
            }
        });

        lView = (EndlessListView) rootView.findViewById(R.id.dialogsList);
        adpt = new DialogsListAdapter(new JSONArray(), this);
        lView.setAdapter(adpt);
        lView.setListener(this);

        // Runs after the adapter is attached, since the callback appends to adpt.
        loadData();

        lView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position counts header rows. A tap on a header gives -1, which is clamped to
                // 0 and so opens the first row if it is enabled.
                int pos = position - lView.getHeaderViewsCount();
                if (pos < 0) {
                    pos = 0;
                }
                JSONObject dialog = null;
                if (adpt.isEnabled(pos)) {
                    dialog = adpt.getItem(pos);
                }
                // A disabled row or a missing item opens nothing; a missing memberId or id is
                // passed as "-1".
                if (dialog != null) {
                    Intent intent = new Intent(DialogsListActivity.this, DialogActivity.class);
                    intent.putExtra("memberId", dialog.optString("memberId", "-1"));
                    intent.putExtra("dialogId", dialog.optString("id", "-1"));
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (toolbar != null) {
            toolbar.initToolbar(getString(R.string.my_dialogs),  0);
        }
        // Rebinds the visible rows each time the activity comes back to the foreground.
        adpt.notifyDataSetChanged();
    }

    @Override
    public void loadData() {
        try {
            // Paging stops after a short page. With count_all 45, the first page of 30 passes this
            // check, and after the second page of 15 every later call returns here.
            if ((totalCount != 0) && (lastPortion != 30)) {
                return;
            }

            if (Util.isOnline(this, true)) {
                // Keeps EndlessListView from requesting the same page again while this request is
                // pending.
                lView.isLoading = true;
                // The next page starts after the rows already shown, e.g. offset 60 after two full
                // pages.
                offset = adpt.getCount();

                // During a swipe refresh the refresh spinner is the only indicator, so the loading
                // layout goes into snackLayout only for other loads.
                if (!swipeRefreshLayout.isRefreshing()) {
                    if ((snackLayout != null) && (loadingLayout != null)) {
                        snackLayout.removeAllViews();
                        loadingLayout.setVisibility(View.VISIBLE);
                        snackLayout.addView(loadingLayout);
                        snackLayout.setVisibility(View.VISIBLE);
                    }
                }

                String url = getString(R.string.baseUrl) + "/rest/chat/memberList/" + baseApplication.user.optString("id", "0") +
                        "/?offset=" + Integer.toString(offset) + "&perPage=" + Integer.toString(30);

                AsyncJSONObjectLoader task = new AsyncJSONObjectLoader(url, baseApplication,
                        new AsyncJSONObjectLoader.JSONObjectListener() {
                            @Override
                            public void onLoadJSONObject(JSONObject object) {
                                JSONArray newPortion;
                                boolean dataFilled = true;
                                try {
                                    // Counts arrive as strings. A non-numeric value throws, which
                                    // resets both counts and treats the page as empty.
                                    totalCount = Integer.parseInt(object.optString("count_all", "0"));
                                    lastPortion = Integer.parseInt(object.optString("count", "0"));
                                    // A missing items field gives null, which the next check
                                    // treats like an empty page.
                                    newPortion = object.optJSONArray("items");
                                } catch (Exception e) {
                                    totalCount = 0;
                                    lastPortion = 0;
                                    newPortion = new JSONArray();
                                }
                                if ((newPortion != null) && (newPortion.length() > 0)) {
                                    try {
                                        // Copies the count into BaseActivity's field of the same
                                        // name, which this class's field hides.
                                        DialogsListActivity.super.totalCount = totalCount;
                                        String totalStr = getString(R.string.empty_dialogs_list);
                                        if (totalCount > 0) {
                                            // For 12 dialogs this picks the plural form for 12; a
                                            // zero count keeps the empty-list text.
                                            totalStr = getResources().getQuantityString(R.plurals.dialogs_list_count,
                                                    totalCount, totalCount);
                                        }

                                        if (toolbar != null) {
                                            toolbar.setSubTitle(totalStr);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    addPortionToList(newPortion);

                                    lView.isLoading = false;

                                    // сохраняю результат в глобальную переменную и постоянное хранилище
                                    baseApplication.dialogs.putAll(Util.JSONArrayToTreeMap(newPortion,
                                            "id"));
                                    // The merged map is persisted under a key built from the user
                                    // id only for an authenticated user; otherwise it stays in
                                    // memory only.
                                    if ((baseApplication.user != null) && baseApplication.user.isAuth()) {
                                        Util.storeTreeMap(baseApplication.dialogs,
                                                "dialogs:userID" + baseApplication.user.optString("id", "0"),
                                                getBaseContext());
                                    }
                                    dataFilled = true;
                                } else {
                                    // An empty page after earlier rows just means the end was
                                    // reached, so those rows stay and the empty layout stays
                                    // hidden.
                                    if (adpt.getCount() == 0) {
                                        if (toolbar != null) {
                                            toolbar.setSubTitle("");
                                        }
                                        dataFilled = false;
                                    } else {
                                        dataFilled = true;
                                    }
                                }

                                // Runs for every response that reaches this callback, so both the
                                // refresh spinner and the loading layout stop.
                                swipeRefreshLayout.setRefreshing(false);

                                if (loadingLayout != null) {
                                    loadingLayout.setVisibility(View.GONE);
                                }
                                if (emptyLayout != null) {
                                    if (!dataFilled) {
                                        ((AppCompatTextView) emptyLayout.findViewById(R.id.textView)).setText(R.string.you_have_no_active_dialogs);
                                        emptyLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        emptyLayout.setVisibility(View.GONE);
                                    }

                                }
                            }
                        });
                task.execute();

            } else if (needCheckConnection) {
                needCheckConnection = false;
                Util.getAndShowAlert(getString(R.string.no_connetion_to_internet),
                        getString(R.string.no_connection_to_internet_description), this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        // Offline, the current rows are kept and the spinner is only stopped.
        if (Util.isOnline(this, false)) {
            // Zeroed counters let loadData's short-page guard pass, and the offset restarts from
            // the now-empty adapter.
            adpt.clear();
            adpt.notifyDataSetChanged();
            offset = 0;
            totalCount = 0;
            lastPortion = 0;

            // Set before loadData so that it skips the snackLayout loading indicator.
            swipeRefreshLayout.setRefreshing(true);
            loadData();
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Goes through runOnUiThread so the adapter changes on the main thread, whichever thread the
     * caller runs on.
     */
    void addPortionToList(final JSONArray portion){
        DialogsListActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                adpt.addPortion(portion);
                adpt.notifyDataSetChanged();
            }
        });
    }
}
