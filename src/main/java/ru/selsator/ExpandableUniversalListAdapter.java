/*
 * Backs a two-level expandable selector. mGroups maps each group id to its child ids, dictionary
 * maps ids to display names, and selected holds the chosen ids of groups and children alike,
 * capped at selectableMax. selectedTree mirrors selected per group; it is built in the constructor
 * and kept in step by toggleState, and setGroupStateImage reads it to draw full, partial or empty
 * marks. filterData builds a narrowed copy of the groups for setData, while selections stay in the
 * shared sets.
 */
package ru.selsator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

class ExpandableUniversalListAdapter extends BaseExpandableListAdapter {
    /**
     * The constructor replaces this with the caller's set, so every change here is visible to the
     * caller.
     */
    HashSet<String> selected = new HashSet<>();
    LayoutInflater layoutInflater;
    BaseApplication baseApplication;
    /**
     * Cap on selected ids, with groups and children counted alike; a cap of 1 makes each toggle
     * replace the previous choice.
     */
    int selectableMax = 3;
    ExpandableListListener listener;
    private Context mContext;
    private LinkedHashMap<String, LinkedHashSet<String>> mGroups;
    private LinkedHashMap<String, String> dictionary = new LinkedHashMap<>();
    /**
     * Group id to the ids of its selected children; a selected group itself is tracked only in
     * selected.
     */
    private HashMap<String, HashSet<String>> selectedTree = new HashMap<>();

    interface ExpandableListListener {
        void onToggleState(String childId, boolean itemSelectedState);
    }

    ExpandableUniversalListAdapter(Context context, LinkedHashMap<String, LinkedHashSet<String>> groups,
                                          LinkedHashMap<String, String> dictionary,
                                          HashSet<String> selectedItems,
                                          BaseApplication baseApplication) {
        this.mContext = context;
        this.layoutInflater = ((BaseActivity) context).layoutInflater;
        this.baseApplication = baseApplication;

        mGroups = groups;
        this.dictionary = dictionary;
        this.selected = selectedItems;

        if (mGroups == null) {
            mGroups = new LinkedHashMap<>();
        }

        // Needs mGroups and selected already assigned; selected ids that belong to no group stay
        // out of the tree.
        createSelectedTree ();
    }

    public LinkedHashMap<String, LinkedHashSet<String>> getData()
    {
        return mGroups;
    }

    /**
     * selectedTree is not rebuilt here, so group marks keep the counts from the constructor's
     * groups plus later toggles.
     */
    public void setData(LinkedHashMap<String, LinkedHashSet<String>> groups)
    {
        this.mGroups = groups;
        notifyDataSetChanged();
    }

    /**
     * Finds the group by position through Util.getMapPosition; a position with no entry yields an
     * empty set, so its count is 0.
     */
    private LinkedHashSet<String> getGroupChildren(int groupPosition) {
        Map.Entry<String, LinkedHashSet<String>> group =
                Util.getMapPosition(mGroups, groupPosition);

        if (group != null) {
            return group.getValue();
        }

        return new LinkedHashSet<>();
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getGroupChildren(groupPosition).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        Map.Entry<String, LinkedHashSet<String>> group = Util.getMapPosition(mGroups, groupPosition);
        if (group != null) {
            return group.getKey();
        }
        return "";
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        LinkedHashSet<String> groupChildren = getGroupChildren(groupPosition);
        if ((groupChildren != null) && (groupChildren.size() > 0)) {
            // Copies the set to an array on each call and indexes it in insertion order;
            // childPosition must be below the group's child count.
            return (String) groupChildren.toArray()[childPosition];
        }
        return "";
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group keys must be numeric strings that fit an int; any other key throws
        // NumberFormatException.
        return Integer.parseInt(Util.getMapPosition(mGroups, groupPosition).getKey());
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        LinkedHashSet<String> groupChildren = getGroupChildren(groupPosition);
        if ((groupChildren != null) && (groupChildren.size() > 0)) {
            // Child ids must parse as a long.
            return Long.parseLong((String) groupChildren.toArray()[childPosition]);
        }
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            view = layoutInflater.inflate(R.layout.selector_item, null);
        }

        AppCompatImageView iconView = (AppCompatImageView) view.findViewById(R.id.stateImage);

        String nodeId = Util.getMapPosition(mGroups, groupPosition).getKey();
        // Whether the group's own id is in selected; setGroupStateImage folds in the children's
        // marks.
        boolean state = getState(Long.toString(getGroupId(groupPosition)));

        // рисую состояние элемента группы
        setGroupStateImage(state, iconView, groupPosition);

        // название узла
        AppCompatTextView nodeNameText = (AppCompatTextView) view.findViewById(R.id.nodeName);
        nodeNameText.setText(dictionary.get(nodeId));

        return view;
    }

    /**
     * Shows a full check when the group itself is selected or all its children are, a grey check
     * when only some are, and a grey empty circle when none are. With 2 of 5 children selected,
     * the grey check appears. A group with no children shown, or fewer shown than are selected (as
     * in filtered data), shows the empty circle or the grey check.
     */
    void setGroupStateImage(boolean state, AppCompatImageView iconView, int groupPosition) {

        String nodeId = Long.toString(getGroupId(groupPosition));

        int checkedItemsNumber;
        int itemsNumber = getChildrenCount(groupPosition);

        // A group with no tree entry counts as having zero selected children.
        if ((selectedTree.containsKey(nodeId)) && (selectedTree.get(nodeId) != null)) {
            checkedItemsNumber = selectedTree.get(nodeId).size();
        } else {
            checkedItemsNumber = 0;
        }

        if (iconView != null) {
            // выбраны не все дети и нет групповой отметки
            if ((checkedItemsNumber != itemsNumber || checkedItemsNumber == 0) && (state != true)) {
                // ничего не выбрано
                if (checkedItemsNumber == 0) {
                    iconView.setImageResource(R.drawable.ic_radio_button_off_24dp_gray);
                }
                // выбрана часть элементов
                if (checkedItemsNumber > 0) {
                    iconView.setImageResource(R.drawable.ic_check_circle_24dp_gray);
                }
            } else {
                iconView.setImageResource(R.drawable.ic_check_circle_24dp);
            }
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view,
                             ViewGroup parent) {
        if (view == null) {
            view = layoutInflater.inflate(R.layout.selector_child_item, null);
        }

        String nodeId = Long.toString(getChildId(groupPosition, childPosition));
        boolean state  = getState(nodeId);

        // Util.setStateImage draws the child's mark from its own entry in selected.
        Util.setStateImage(state, view);

        // название узла
        TextView nodeNameText = (TextView) view.findViewById(R.id.nodeName);
        nodeNameText.setText(dictionary.get(nodeId));

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Matching is a case-insensitive substring test on dictionary names, after the query is
     * trimmed. An empty query returns the live map, not a copy.
     */
    LinkedHashMap<String, LinkedHashSet<String>> filterData(String query) {
        query = query.toLowerCase().trim();
        if (query.isEmpty()) {
            return mGroups;
        }

        LinkedHashMap<String, LinkedHashSet<String>> filteredData = new LinkedHashMap<>();

        for (Map.Entry<String, LinkedHashSet<String>> group : mGroups.entrySet()) {
            String key = group.getKey();

            // A group whose name matches is kept with an empty child set. With query "sale", a
            // group named "Sales" with children "Retail" and "Wholesale" keeps only "Wholesale".
            if ((dictionary.containsKey(key)) &&
                    (dictionary.get(key).toLowerCase().contains(query))) {
                filteredData.put(key, new LinkedHashSet<String>());
            }

            final LinkedHashSet<String> children = mGroups.get(key);

            if ((children != null) && (children.size() > 0)) {
                for (String subKey : children) {
                    if ((dictionary.containsKey(subKey)) &&
                            (dictionary.get(subKey).toLowerCase().contains(query))) {
                        // A group is also added when only a child matches, and groups keep their
                        // original order.
                        if (filteredData.containsKey(key) == false) {
                            filteredData.put(key, new LinkedHashSet<String>());
                        }

                        filteredData.get(key).add(subKey);
                    }
                }
            }
        }

        return filteredData;
    }

    private void createSelectedTree () {
        selectedTree = new HashMap<>();

        for (Map.Entry<String, LinkedHashSet<String>> group : mGroups.entrySet()) {
            String key = group.getKey();
            LinkedHashSet<String> children = group.getValue();

            // Every group gets an entry, which is empty when none of its children are selected.
            selectedTree.put(key, new HashSet<String>());
            if ((children != null) && (children.size() > 0)) {
                for (String subKey : children) {
                    if (selected.contains(subKey)) {
                        selectedTree.get(key).add(subKey);
                    }
                }
            }
        }
    }

    boolean toggleState(String nodeId, String parentId) {
        // With a cap of 1, earlier choices are dropped first, so toggling the node that is already
        // selected selects it again rather than clearing it.
        if (selectableMax == 1) {
            selected.clear();
            selectedTree.clear();
        }

        // A new id past the cap is refused with no change and no listener call: with a cap of 3
        // and 3 selected, a fourth returns false. This check runs before a group clears its
        // children, so selecting a group whose 3 selected children fill the cap is refused too.
        if ((selected.size() >= selectableMax) && (!selected.contains(nodeId))) {
            return false;
        }

        if (selected.contains(nodeId)) {
            selected.remove(nodeId);
        } else {
            selected.add(nodeId);
        }

        boolean state = getState(nodeId);

        HashSet<String> groupChildren = new HashSet<>();

        // A child toggle adds or removes the child in its parent's tree entry, creating the entry
        // if it is missing.
        if (!nodeId.equals(parentId)) {
            if (selectedTree.containsKey(parentId)) {
                groupChildren = selectedTree.get(parentId);
            }

            if (state) {
                groupChildren.add(nodeId);
            } else {
                groupChildren.remove(nodeId);
            }

            selectedTree.put(parentId, groupChildren);
        } else {
            // выбрана группа - проверю, что происходит: выбрана или очищена отметка
            if (state) {
                // Selecting a group deselects all its selected children and empties its tree
                // entry, so the group mark takes their place; clearing a group mark leaves the
                // tree as it is.
                groupChildren = selectedTree.get(parentId);
                if ((groupChildren != null) && (groupChildren.size() > 0)) {
                    // удаляю отметку со всех детей
                    for (String sub : groupChildren) {
                        selected.remove(sub);
                    }

                    groupChildren = new HashSet<>();
                }
                selectedTree.put(parentId, groupChildren);
            }
        }

        // Notified only after selected and selectedTree agree.
        if (listener != null) {
            listener.onToggleState(nodeId, state);
        }

        notifyDataSetChanged();

        // Returns the node's new state; the refusal above also returns false.
        return state;
    }

    /**
     * Plain membership in selected; a group's selected children do not make the group itself count
     * as selected.
     */
    boolean getState(String nodeId) {
        return selected.contains(nodeId);
    }

    public void setListener (ExpandableListListener listener) {
        this.listener = listener;
    }
}
