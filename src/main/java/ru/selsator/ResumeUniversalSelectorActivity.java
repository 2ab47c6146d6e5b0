/*
 * A generic picker for one resume field, named by the "listType" extra, with its options taken
 * from baseApplication.formOptions under that key. In radio mode, the default, the field holds one
 * string: tapping an option stores it and closes the screen. Otherwise the field holds a JSON
 * array of ids, which can be toggled freely until OK is pressed. onCreate reads the extras and
 * loads the current selection. onResume rebuilds the option rows, and toggleSelector keeps the
 * selected set and the model field in step.
 */
package ru.selsator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.View;
import android.widget.TextView;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

public class ResumeUniversalSelectorActivity extends BaseActivity {

    View selectorLayout;
    LinearLayoutCompat selectorListView;
    String listType = "";
    String header = "";
    /**
     * Keys of the chosen options. In radio mode it starts with the model's single value; otherwise
     * onCreate replaces it with the set built from the model's array.
     */
    HashSet<String> selected = new HashSet<>();
    boolean radioButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        View resumeListLeftMenuButton = findViewById(R.id.resumeListLeftMenuButton);
        if (resumeListLeftMenuButton != null) {
            resumeListLeftMenuButton.setBackgroundResource(R.color.colorOrange);
        }

        if (baseApplication.currentEditResumeModel == null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        Intent startingIntent = getIntent();
        listType = startingIntent.getStringExtra("listType");
        // A missing or empty listType becomes "0". That key is then used both for the formOptions
        // lookup and as the model field name.
        if (listType == null || listType.isEmpty()) listType = "0";

        header = startingIntent.getStringExtra("header");
        if (header == null || header.isEmpty()) header = getString(R.string.choose_value);

        // When the extra is absent the selector works in radio mode.
        radioButton = startingIntent.getBooleanExtra("radioButton", true);

        selectorLayout = layoutInflater.inflate(R.layout.selector_fragment, contentFrame);
        selectorListView = (LinearLayoutCompat) selectorLayout.findViewById(R.id.selectorListView);

        if (radioButton) {
            // optString gives "" when the field is absent, so the set may hold an empty string,
            // which matches no option key unless one is "".
            selected.add(baseApplication.currentEditResumeModel.optString(listType));
        } else {
            selected = Util.JSONArrayToHashSet(baseApplication.currentEditResumeModel.optJSONArray(listType));
            View ok_button = selectorLayout.findViewById(R.id.set_selector_button);
            if (ok_button != null) {
                ok_button.setVisibility(View.VISIBLE);
                ok_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        }

    }

    @Override
    public void onResume() {

        super.onResume();

        if (baseApplication.formOptions != null && baseApplication.formOptions.containsKey(listType)) {

            LinkedHashMap<String, String> formOption = baseApplication.formOptions.get(listType);

            if (formOption != null && formOption.size() > 0) {

                // Rows are cleared first because onResume runs again on every return to the
                // activity and after each driving_license tap. Without this the rows would be
                // duplicated.
                selectorListView.removeAllViews();

                for (Map.Entry<String, String> entry : formOption.entrySet()) {

                    final String key = entry.getKey();
                    final String value = entry.getValue();

                    // Inflated without a parent; addView below attaches it.
                    LinearLayoutCompat selectorItem = (LinearLayoutCompat) layoutInflater.inflate(R.layout.selector_item, null);

                    TextView itemTextView = (TextView) selectorItem.findViewById(R.id.nodeName);
                    itemTextView.setText(value);
                    Util.setStateImage(getState(key), selectorItem);

                    selectorItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (radioButton)
                            baseApplication.currentEditResumeModel.remove(listType); // clear variable
                            boolean isSelected = toggleSelector(key);

                            Util.setStateImage(isSelected, v);
                            if (listType.equals("driving_license")) {
                                // A driving_license tap can change rows other than the one tapped,
                                // because "0" excludes the others, so every row is redrawn from
                                // the set.
                                onResume();
                            }
                            if (radioButton) finish(); // for radioButton immediately close selector activity
                        }
                    });

                    selectorListView.addView(selectorItem); // add view

                }

            }
        }

        if (toolbar != null) {
            toolbar.initToolbar(
                    header,
                    getString(R.string.editing_resume), 0
            );
        }

    }

    /**
     * Flips the key's membership, writes the field and returns the new state. In the
     * driving_license rules, selected {"B","C"} plus a tap on "0" becomes {"0"}. A later tap on
     * "B" gives {"0","B"}, and "0" is then dropped, leaving {"B"}.
     */
    public boolean toggleSelector(String item_id) {
        boolean state;
        if (selected.contains(item_id)) {
            selected.remove(item_id);
            state = false;
        } else {
            selected.add(item_id);
            state = true;
        }
        try {
            if (radioButton) {
                if (state) { // only one here
                    baseApplication.currentEditResumeModel.put(listType, item_id);
                } else {
                    baseApplication.currentEditResumeModel.remove(listType);
                }
            } else {
                if (state) {
                    if (listType.equals("driving_license") && item_id.equals("0")) {
                        // set only 0
                        selected = new HashSet<>();
                        selected.add(item_id);
                    }
                    if (listType.equals("driving_license") && selected.size() > 1 && selected.contains(item_id)) {
                        // remove 0
                        selected.remove("0");
                    }
                }
                // The whole set is written again as a JSON array on every toggle, including
                // removals.
                baseApplication.currentEditResumeModel.put(listType, Util.hashSetToJSONArray(selected));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return state;
    }

    /**
     * True when the key is currently chosen; onResume uses it to draw each row's initial state.
     */
    public boolean getState(String item_id) {
        return selected.contains(item_id);
    }

}
