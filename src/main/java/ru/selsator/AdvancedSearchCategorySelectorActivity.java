/*
 * Lets the user tick professional areas in a two-level list and stores the chosen ids in the
 * JSONObject returned by target(), the search filter, under listType. Ids already stored there
 * seed the selected set, which is handed to ExpandableUniversalListAdapter. onToggleState,
 * registered as the adapter's listener, rewrites the whole array in the target on each call, so
 * the OK button only has to close the screen. A search box narrows the list to matching groups
 * once three characters are typed.
 */
package ru.selsator;

import android.content.Intent;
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
import org.json.JSONObject;

public class AdvancedSearchCategorySelectorActivity extends BaseActivity implements ExpandableUniversalListAdapter.ExpandableListListener {
    public static final String TAG = "AdvancedSearchCategory";

    View categorySelectorLayout;
    /**
     * Maps each group key to its child keys, taken as is from baseApplication.categoriesTree. The
     * search box switches the adapter between this full tree and filtered copies of it.
     */
    LinkedHashMap<String, LinkedHashSet<String>> categoriesSelector;
    String listType = "category";
    private ExpandableListView expandableListView;
    private ExpandableUniversalListAdapter expandableListAdapter;
    String resumeId = "0";
    /**
     * X of the latest touch on the list, recorded before the click callbacks run, so a group click
     * can tell whether it landed on the state image.
     */
    float touchXPosition;
    /**
     * Ids currently chosen. The set is shared with the adapter, changed in onToggleState and then
     * written out whole to the target.
     */
    HashSet<String> selected;
    int selectableMax = Integer.MAX_VALUE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View leftButton = null;
        leftButton = findViewById(R.id.newSearchLeftMenuButton);
        if (leftButton != null) leftButton.setBackgroundResource(R.color.colorOrange);

        categorySelectorLayout = layoutInflater.inflate(R.layout.geo_place_selector_activity, contentFrame);
        expandableListView = (ExpandableListView) categorySelectorLayout.findViewById(R.id.expandableListView);

        // Without an object to write to (no resume under edit) there is nothing to choose for.
        if (target() == null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        // The ids stored earlier are read back so that reopening the screen shows the earlier
        // ticks.
        selected = Util.JSONArrayToHashSet(target().optJSONArray(listType));
        categoriesSelector = baseApplication.categoriesTree;

        expandableListAdapter = new ExpandableUniversalListAdapter(this, categoriesSelector, baseApplication.categories, selected, baseApplication);
        // No limit on how many categories can be picked, unless a subclass sets one.
        expandableListAdapter.selectableMax = selectableMax;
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
                // A tap right of the state image's x position toggles the group itself. Returning
                // true stops the group from expanding or collapsing. A tap further left returns
                // false, so the list opens or closes the group as usual.
                if (touchXPosition > stateImage.getX()) {
                    String id = Long.toString(expandableListAdapter.getGroupId(group));
                    // When a group is toggled, its own id is passed as the parent id.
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
                // A child is toggled with its own id and its group's id as parent. Returning false
                // keeps the list's default child click handling.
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
                    // Submitting only hides the keyboard, because onQueryTextChange has already
                    // filtered the list. An empty submit returns false and leaves the search
                    // view's default handling.
                    if (!query.isEmpty()) {
                        Util.hideKeyboard(getWindow().getDecorView().getWindowToken(), AdvancedSearchCategorySelectorActivity.this);
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Under 3 characters the full tree is shown. From 3 characters on, only
                    // the matching groups of the full tree are shown, each one expanded.
                    LinkedHashMap<String, LinkedHashSet<String>> map = new LinkedHashMap<>();
                    if (newText.length() < 3) {
                        expandableListAdapter.setData(categoriesSelector);
                    } else {
                        // The full tree is restored before filtering, so each query is matched
                        // against every group and not the previous result. For example, going from
                        // "mana" back to "man" searches the whole tree again.
                        expandableListAdapter.setData(categoriesSelector);
                        map = expandableListAdapter.filterData(newText);
                        expandableListAdapter.setData(map);
                    }
                    // The adapter is set on the list again after its data changed. That collapses
                    // every group, so the matching groups are expanded after it.
                    expandableListAdapter.setListener(AdvancedSearchCategorySelectorActivity.this);
                    expandableListView.setAdapter(expandableListAdapter);
                    expandableListAdapter.notifyDataSetChanged();
                    int j = 0;
                    // With fewer than 3 characters, map stays empty, so no group is expanded.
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

        // Selections are already in the target after each toggle, so OK just closes the screen.
        View okButton = categorySelectorLayout.findViewById(R.id.ok_button);
        if (okButton != null) {
            okButton.setVisibility(View.VISIBLE);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        if (toolbar != null) toolbar.initToolbar(getString(R.string.professional_area), 0);

    }

    @Override
    public void onToggleState(String itemId, boolean state) {
        try {
            if (state) {
                selected.add(itemId);
            } else {
                selected.remove(itemId);
            }
            JSONArray selectedArray = Util.hashSetToJSONArray(selected);
            target().put(listType, selectedArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The object the choice is read from and written to under listType: the search filter. */
    JSONObject target() {
        return baseApplication.advancedSearch;
    }
}
