/*
 * Lets the user pick working places from baseApplication.geoplacesTree and keeps the chosen ids in
 * baseApplication.advancedSearch under "geoplaces". Ids already in the filter seed the selected
 * set handed to ExpandableUniversalListAdapter. onToggleState, registered as the adapter's
 * listener, writes the full set back on every call. A search box narrows the tree to matching
 * groups from three characters on. No limit is set on how many places can be chosen, and the OK
 * button only closes the screen.
 */
package ru.selsator;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class AdvancedSearchGeoPlaceSelectorActivity extends BaseActivity implements ExpandableUniversalListAdapter.ExpandableListListener {
    public static final String TAG = "ResumeMultiGeoPlace";

    View geoPlaceSelectorLayout;
    String listType = "geoplaces";
    private ExpandableListView expandableListView;
    private ExpandableUniversalListAdapter expandableListAdapter;
    /**
     * Holds the X of the most recent touch on the list, so the group click handler can compare it
     * with the state image position.
     */
    float touchXPosition;
    /**
     * The chosen place ids, shared with the adapter and copied into the filter after each toggle.
     */
    HashSet<String> selected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View leftButton = null;
        leftButton = findViewById(R.id.newSearchLeftMenuButton);
        if (leftButton != null) leftButton.setBackgroundResource(R.color.colorOrange);

        geoPlaceSelectorLayout = layoutInflater.inflate(R.layout.geo_place_selector_activity, contentFrame);
        expandableListView = (ExpandableListView) geoPlaceSelectorLayout.findViewById(R.id.expandableListView);

        // Seeding from the filter keeps ticks made on an earlier visit.
        selected = Util.JSONArrayToHashSet(baseApplication.advancedSearch.optJSONArray("geoplaces"));

        expandableListAdapter = new ExpandableUniversalListAdapter(this, baseApplication.geoplacesTree, baseApplication.geoplaces, selected, baseApplication);
        // Integer.MAX_VALUE leaves the number of chosen places unbounded.
        expandableListAdapter.selectableMax = Integer.MAX_VALUE;
        expandableListAdapter.setListener(this);
        expandableListView.setAdapter(expandableListAdapter);

        expandableListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                touchXPosition = motionEvent.getX();
                return false;
            }
        });
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int group, long l) {
                AppCompatImageView stateImage = view.findViewById(R.id.stateImage);
                // Touches right of the state image x toggle the group and return true, which
                // blocks expand or collapse. Touches left of it return false and let the group
                // open or close.
                if (touchXPosition > stateImage.getX()) {
                    String id = Long.toString(expandableListAdapter.getGroupId(group));
                    // A group toggled as a whole is passed as its own parent.
                    String parentId = id;
                    boolean newState = expandableListAdapter.toggleState(id, parentId);
                    expandableListAdapter.setGroupStateImage(newState, stateImage, group);
                    return true;
                } else return false;
            }
        });
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int group, int child, long id) {
                String parentId = Long.toString(expandableListAdapter.getGroupId(group));
                // The child is toggled together with its group's id. The state image of the tapped
                // row is then redrawn from the returned state.
                String childId = Long.toString(expandableListAdapter.getChildId(group, child));
                boolean newState = expandableListAdapter.toggleState(childId, parentId);
                Util.setStateImage(newState, view);
                return false;
            }
        });


        SearchView searchView = (SearchView) findViewById(R.id.searchView);
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Only hides the keyboard on a non-empty submit; the filtering already
                    // happened while typing.
                    if (!query.isEmpty()) {
                        Util.hideKeyboard(getWindow().getDecorView().getWindowToken(), AdvancedSearchGeoPlaceSelectorActivity.this);
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Fewer than 3 characters restore the full place tree. Longer text shows only
                    // the groups of the full tree that match, each one open.
                    LinkedHashMap<String, LinkedHashSet<String>> map = new LinkedHashMap<>();
                    if (newText.length() < 3) {
                        expandableListAdapter.setData(baseApplication.geoplacesTree);
                    } else {
                        // Filtering always starts from the full place tree, so shortening a query
                        // can bring back groups that a longer one had hidden.
                        expandableListAdapter.setData(baseApplication.geoplacesTree);
                        map = expandableListAdapter.filterData(newText);
                        expandableListAdapter.setData(map);
                    }
                    // The adapter is set on the list again after its data changed. That collapses
                    // every group, so the matching groups are expanded after it.
                    expandableListAdapter.setListener(AdvancedSearchGeoPlaceSelectorActivity.this);
                    expandableListView.setAdapter(expandableListAdapter);
                    expandableListAdapter.notifyDataSetChanged();
                    int j = 0;
                    // Expands groups 0 to map.size() - 1, that is, every group left after
                    // filtering. With short text, map is empty and nothing opens.
                    for (Map.Entry<String, LinkedHashSet<String>> group : map.entrySet()) {
                        expandableListView.expandGroup(j);
                        j++;
                    }
                    return false;
                }
            });
            SearchView.SearchAutoComplete searchAutoCompleteTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
            searchAutoCompleteTextView.setTextColor(Color.BLACK);
            searchView.setIconifiedByDefault(false);
            searchView.setFocusable(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // No save step is needed here, since every toggle has already updated the filter.
        View okButton = geoPlaceSelectorLayout.findViewById(R.id.ok_button);
        if (okButton != null) {
            okButton.setVisibility(View.VISIBLE);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        if (toolbar != null) toolbar.initToolbar(getString(R.string.city_area_working), 0);

    }

    @Override
    public void onToggleState(String itemId, boolean state) {
        // Adds or removes the id, then stores the whole set as a new array under "geoplaces". An
        // add of an id already present leaves one copy.
        try {
            if (state) {
                selected.add(itemId);
            } else {
                selected.remove(itemId);
            }
            JSONArray selectedArray = Util.hashSetToJSONArray(selected);
            baseApplication.advancedSearch.put("geoplaces", selectedArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
