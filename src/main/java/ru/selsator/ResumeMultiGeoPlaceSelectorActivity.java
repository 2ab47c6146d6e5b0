/*
 * Lets the user pick any number of work-area geoplaces for the resume being edited, shown as an
 * expandable tree of groups and children. The selection starts from the resume's "geoplaces" array
 * and is kept in the selected set. onToggleState updates that set and writes it back to
 * baseApplication.currentEditResumeModel, so each tap is stored at once. A tap on a group row
 * toggles the group only when it lands to the right of the row's state icon. Elsewhere the tap
 * falls through to the list's default group handling. A search view filters the tree from three
 * characters up, and the OK button only closes the screen.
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

public class ResumeMultiGeoPlaceSelectorActivity extends BaseActivity implements ExpandableUniversalListAdapter.ExpandableListListener {

    public static final String TAG = "ResumeMultiGeoPlace";
    View geoPlaceSelectorLayout;
    private ExpandableListView expandableListView;
    private ExpandableUniversalListAdapter expandableListAdapter;
    /**
     * The touch listener sets this before the click listeners run, so onGroupClick can compare the
     * finger's x position with the icon's.
     */
    float touchXPosition;
    /**
     * Given to the adapter at creation and changed by onToggleState.
     */
    HashSet<String> selected;
    String listType = "geoplaces";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View newSearchLeftMenuButton = findViewById(R.id.newSearchLeftMenuButton);
        if (newSearchLeftMenuButton != null)
            newSearchLeftMenuButton.setBackgroundResource(R.color.colorOrange);
        //noinspection ConstantConditions
        geoPlaceSelectorLayout = layoutInflater.inflate(R.layout.geo_place_selector_activity, contentFrame);
        expandableListView = (ExpandableListView) geoPlaceSelectorLayout.findViewById(R.id.expandableListView);
        selected = Util.JSONArrayToHashSet(baseApplication.currentEditResumeModel.optJSONArray("geoplaces"));
        expandableListAdapter = new ExpandableUniversalListAdapter(this, baseApplication.geoplacesTree, baseApplication.geoplaces, selected, baseApplication);
        // No limit on how many places may be chosen.
        expandableListAdapter.selectableMax = Integer.MAX_VALUE;
        // Registers this activity, whose onToggleState keeps the resume in step with each toggle.
        expandableListAdapter.setListener(this);
        expandableListView.setAdapter(expandableListAdapter);

        // иначе при тапе на любой точке группы вызывается обработчик клика по группе и проверка/отметка ее самой
        expandableListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchXPosition = event.getX();
                // Returning false lets the list handle the touch as usual, so clicks and scrolling
                // still work.
                return false;
            }
        });

        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                AppCompatImageView stateImage = (AppCompatImageView) v.findViewById(R.id.stateImage);
                // For example, a touch at x=600 with the icon at x=520 toggles the group. A touch
                // at x=100 returns false, so the list expands or collapses the group.
                if (touchXPosition > stateImage.getX()) {
                    String groupId = Long.toString(expandableListAdapter.getGroupId(groupPosition));
                    // The group id is passed twice, as the item and as its own group.
                    boolean state = expandableListAdapter.toggleState(groupId, groupId);
                    expandableListAdapter.setGroupStateImage(state, stateImage, groupPosition);
                    // Returning true consumes the click, so the group does not also expand or
                    // collapse.
                    return true;
                } else return false;
            }
        });
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(
                    ExpandableListView parent,
                    View v,
                    int groupPosition,
                    int childPosition,
                    long id) {
                String groupId = Long.toString(expandableListAdapter.getGroupId(groupPosition));
                String childId = Long.toString(expandableListAdapter.getChildId(groupPosition, childPosition));
                boolean state = expandableListAdapter.toggleState(childId, groupId);
                Util.setStateImage(state, v);
                // Returning false leaves the click to the list's default handling after the
                // toggle.
                return false;
            }
        });


        final SearchView searchView = (SearchView) findViewById(R.id.searchView);
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // An empty submit is left unhandled. Any other submit hides the keyboard and
                    // is consumed.
                    if (query.isEmpty()) {
                        return false;
                    } else {
                        Util.hideKeyboard(getWindow().getDecorView().getWindowToken(), ResumeMultiGeoPlaceSelectorActivity.this);
                        return true;
                    }
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    LinkedHashMap<String, LinkedHashSet<String>> filtered = new LinkedHashMap<>();
                    // Under three characters the full tree is restored and filtered stays empty,
                    // so no group is expanded below.
                    if (newText.length() < 3) {
                        expandableListAdapter.setData(baseApplication.geoplacesTree);
                    } else {
                        // The full tree is set first so filterData searches every place, not the
                        // result of the previous query.
                        expandableListAdapter.setData(baseApplication.geoplacesTree);
                        filtered = expandableListAdapter.filterData(newText);
                        expandableListAdapter.setData(filtered);
                    }
                    // The adapter is attached again after its data changes.
                    expandableListAdapter.setListener(ResumeMultiGeoPlaceSelectorActivity.this);
                    expandableListView.setAdapter(expandableListAdapter);
                    expandableListAdapter.notifyDataSetChanged();
                    // Setting the adapter collapses every group, so each matching group is
                    // expanded after it. Indexes follow the filtered map's insertion order.
                    int i = 0;
                    for (Map.Entry<String, LinkedHashSet<String>> group : filtered.entrySet()) {
                        expandableListView.expandGroup(i);
                        i++;
                    }
                    return false;
                }
            });
            SearchView.SearchAutoComplete searchSrcTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
            searchSrcTextView.setTextColor(Color.BLACK);
            searchView.setIconifiedByDefault(false);
            searchView.setFocusable(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //noinspection ConstantConditions
        View okButton = geoPlaceSelectorLayout.findViewById(R.id.ok_button);
        if (okButton != null) {
            okButton.setVisibility(View.VISIBLE);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing is all that is needed, because each selection was already written to
                    // the resume when it was toggled.
                    finish();
                }
            });
        }
        //noinspection ConstantConditions
        if (toolbar != null) {
            toolbar.initToolbar(getString(R.string.city_area_working), getString(R.string.editing_resume), 0);
        }
    }

    @Override
    public void onToggleState(String id, boolean state) {
        try {
            // HashSet ignores a repeated add and the removal of an absent id.
            if (state)
                selected.add(id);
            else selected.remove(id);
            JSONArray result = Util.hashSetToJSONArray(selected);
            // The whole array is replaced on every toggle. A JSONException here is only logged.
            baseApplication.currentEditResumeModel.put("geoplaces", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
