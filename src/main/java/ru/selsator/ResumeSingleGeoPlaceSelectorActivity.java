/*
 * Lets the user pick at most one geographic place for the resume being edited, and writes the
 * choice into baseApplication.currentEditResumeModel under "geoplace_id". onCreate seeds the
 * selected set from the model and builds an ExpandableUniversalListAdapter over the shared
 * geoplaces tree, limited to one choice. It then wires touch, group-click, child-click and search
 * listeners. The adapter reports each flip through onToggleState, which updates both the set and
 * the model, so nothing needs saving when the OK button closes the screen. A touch listener
 * records the last touch X so that a group tap can be split into "toggle selection" or "expand".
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

import org.json.JSONException;

public class ResumeSingleGeoPlaceSelectorActivity extends BaseActivity implements ExpandableUniversalListAdapter.ExpandableListListener {

    public static final String TAG = "ResumeSingleGeoPlace";
    String listType = "geoplaces";
    private ExpandableUniversalListAdapter expandableListAdapter;
    private ExpandableListView expandableListView;
    /**
     * Ids of the chosen places. This set is passed to the adapter at creation, and onToggleState
     * adds and removes ids in it.
     */
    HashSet<String> selected;
    View geoPlaceSelectorLayout;
    /**
     * X of the most recent touch on the list. The touch listener sets it before the group-click
     * handler runs, and that handler reads it.
     */
    float touchXPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        View newSearchLeftMenuButton = findViewById(R.id.newSearchLeftMenuButton);
        if (newSearchLeftMenuButton != null) {
            newSearchLeftMenuButton.setBackgroundResource(R.color.colorOrange);
        }

        // Without a resume being edited there is nowhere to store the choice, so the user is sent
        // to MainActivity. The return stops the rest of onCreate from dereferencing the null
        // model.
        if (baseApplication.currentEditResumeModel == null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        geoPlaceSelectorLayout = layoutInflater.inflate(R.layout.geo_place_selector_activity, contentFrame);

        expandableListView = (ExpandableListView) geoPlaceSelectorLayout.findViewById(R.id.expandableListView);

        selected = new HashSet<>();
        // Seeds the selection only when geoplace_id holds a real id. JSON null, an empty string
        // and "0" all mean no place; "0" is what onToggleState writes on deselection. For example,
        // a stored "0" leaves the set empty.
        if (baseApplication.currentEditResumeModel.isNull("geoplace_id") == false &&
                !baseApplication.currentEditResumeModel.optString("geoplace_id", "").isEmpty() &&
                !baseApplication.currentEditResumeModel.optString("geoplace_id", "0").equals("0")
                ) {
            selected.add(baseApplication.currentEditResumeModel.optString("geoplace_id"));
        }

        expandableListAdapter = new ExpandableUniversalListAdapter(this, baseApplication.geoplacesTree,
                baseApplication.geoplaces, selected, baseApplication);
        // One selection at most, matching the single geoplace_id field in the model.
        expandableListAdapter.selectableMax = 1;

        expandableListAdapter.setListener(this);
        expandableListView.setAdapter(expandableListAdapter);

        expandableListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                touchXPosition = e.getX();
                // Returning false lets the list keep handling the event, so the click listeners
                // still fire after the position is recorded.
                return false;
            }
        });

        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                AppCompatImageView imageView = (AppCompatImageView) view.findViewById(R.id.stateImage);
                // A tap right of the state image's X toggles the group's own selection and returns
                // true, so the group does not expand. Any other tap returns false and lets the
                // list expand or collapse the group as usual.
                if (touchXPosition > imageView.getX()) {
                    String node_id = Long.toString(expandableListAdapter.getGroupId(groupPosition));
                    // A group is its own area, so the group id serves as both node and area id.
                    String area_id = node_id;
                    boolean state = expandableListAdapter.toggleState(node_id, area_id);
                    expandableListAdapter.setGroupStateImage(state, imageView, groupPosition);
                    return true;
                } else {
                    return false;
                }
            }
        });

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                // For a child, the area is its parent group's id and the node is the child's id.
                String area_id = Long.toString(expandableListAdapter.getGroupId(groupPosition));
                String node_id = Long.toString(expandableListAdapter.getChildId(groupPosition, childPosition));
                boolean state = expandableListAdapter.toggleState(node_id, area_id);
                Util.setStateImage(state, view);
                return false;
            }
        });

        SearchView searchView = (SearchView) findViewById(R.id.searchView);
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String queryText) {
                    // Submitting only hides the keyboard, because filtering has already happened
                    // in onQueryTextChange. An empty submit returns false and leaves the default
                    // handling in place.
                    if (!queryText.isEmpty()) {
                        Util.hideKeyboard(getWindow().getDecorView().getWindowToken(), ResumeSingleGeoPlaceSelectorActivity.this);
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                public boolean onQueryTextChange(String queryText) {
                    LinkedHashMap<String, LinkedHashSet<String>> filtered = new LinkedHashMap<>();
                    // Below three characters the full tree is shown. filtered stays empty, so the
                    // expand loop below does nothing.
                    if (queryText.length() < 3) {
                        expandableListAdapter.setData(baseApplication.geoplacesTree);
                    } else {
                        // The full tree is restored before filtering so each query searches
                        // everything, not the previous result. For example, "Mosc" after "Mos"
                        // filters the whole tree again.
                        expandableListAdapter.setData(baseApplication.geoplacesTree);
                        filtered = expandableListAdapter.filterData(queryText);
                        expandableListAdapter.setData(filtered);
                    }
                    expandableListAdapter.setListener(ResumeSingleGeoPlaceSelectorActivity.this);
                    expandableListView.setAdapter(expandableListAdapter);
                    expandableListAdapter.notifyDataSetChanged();
                    // Setting the adapter collapses every group, so each matching group is
                    // expanded after it. Positions follow the filtered map's iteration order.
                    int i = 0;
                    for (Map.Entry<String, LinkedHashSet<String>> group : filtered.entrySet()) {
                        expandableListView.expandGroup(i);
                        i = i + 1;
                    }
                    return false;
                }
            });

            // set search text color
            SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
            searchAutoComplete.setTextColor(Color.BLACK);
            searchView.setIconifiedByDefault(false);
            searchView.setFocusable(false);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The button only closes the activity, because every toggle has already been written to
        // the model.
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

        if (toolbar != null) {
            toolbar.initToolbar(
                    getString(R.string.city_area_living),
                    getString(R.string.editing_resume), 0
            );
        }

    }

    /**
     * Called by the adapter when an item flips. Selecting stores the item id as geoplace_id.
     * Deselecting stores "0", the value onCreate reads as no place. A JSONException is printed and
     * the set change still stands.
     */
    @Override
    public void onToggleState(String item_id, boolean state) {
        try {
            if (state) {
                selected.add(item_id);
                baseApplication.currentEditResumeModel.put("geoplace_id", item_id);
            } else {
                selected.remove(item_id);
                baseApplication.currentEditResumeModel.put("geoplace_id", "0");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
