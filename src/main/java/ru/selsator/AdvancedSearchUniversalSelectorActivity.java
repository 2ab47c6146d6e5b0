/*
 * Shows the options of one search field as a list and writes every tap straight into
 * baseApplication.advancedSearch. The field key, header and single-choice flag come from the
 * intent that the selector button fragment builds. In single-choice mode the chosen id is stored
 * as a plain string and the screen closes on the first tap. In multi-choice mode the whole
 * selected set is stored as a JSON array after each tap, and an accept button closes the screen.
 * The fragment picks up the result in its own onResume.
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

public class AdvancedSearchUniversalSelectorActivity extends BaseActivity {

	String listType = "";
	String header = "";
	private LinearLayoutCompat selectorListView;
	View selectorLayout;
	boolean radioButton;
	/**
	 * Ids currently marked; rows read it for their check state and toggleSelector keeps it in step
	 * with advancedSearch.
	 */
	HashSet<String> selected = new HashSet<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final View resumeMenuButton = findViewById(R.id.resumeListLeftMenuButton);
		if (resumeMenuButton != null) {
			resumeMenuButton.setBackgroundResource(R.color.colorOrange);
		}

		Intent intent = getIntent();
		listType = intent.getStringExtra("listType");
		if (listType == null || listType.isEmpty()) {
			// A missing key falls back to "0", which only lists something if formOptions holds
			// that key.
			listType = "0";
		}

		header = intent.getStringExtra("header");
		if (header == null || header.isEmpty()) {
			header = getString(R.string.choose_value);
		}

		radioButton = intent.getBooleanExtra("radioButton", false);

		selectorLayout = layoutInflater.inflate(R.layout.selector_fragment, contentFrame);
		selectorListView = (LinearLayoutCompat)selectorLayout.findViewById(R.id.selectorListView);


		if (radioButton) {
			// Seeds the set with the stored string. When nothing is stored, optString yields "",
			// which matches no row.
			selected.add(baseApplication.advancedSearch.optString(listType));
		} else {
			// Multi-choice mode replaces the set with the stored array of ids.
			selected = Util.JSONArrayToHashSet(baseApplication.advancedSearch.optJSONArray(listType));

			View acceptSelectorButton = selectorLayout.findViewById(R.id.set_selector_button);
			if (acceptSelectorButton != null) {
				acceptSelectorButton.setVisibility(View.VISIBLE);
				acceptSelectorButton.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								finish();
							}
						}
				);
			}
		}
	}


	@Override
	public void onResume() {
		super.onResume();

		if (baseApplication.formOptions != null && baseApplication.formOptions.containsKey(listType)) {
			LinkedHashMap<String, String> source = baseApplication.formOptions.get(listType);
			if (source != null && source.size() > 0) {
				// The list is rebuilt on every resume; clearing it first keeps rows from being
				// added twice.
				selectorListView .removeAllViews();

				for(Map.Entry<String, String> entry : source.entrySet()) {
					final String id = entry.getKey();
					String descr = entry.getValue();

					LinearLayoutCompat row = (LinearLayoutCompat)layoutInflater.inflate(R.layout.selector_item, null);
					TextView nodeName = (TextView)row.findViewById(R.id.nodeName);
					nodeName.setText(descr);
					// Row check marks reflect `selected` when the list is built; later taps update
					// only the tapped row.
					Util.setStateImage(getState(id), row);
					row.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Clearing the stored value first means an earlier choice does not
							// remain once the new toggle is written.
							if (radioButton) {
								baseApplication.advancedSearch.remove(listType);
							}
							Util.setStateImage(toggleSelector(id), v);
							if (radioButton) finish();
						}
					});

					selectorListView.addView(row);
				}
			}
		}



		if (toolbar != null) {
			toolbar.initToolbar(header, 0);
		}

	}

	/**
	 * Flips the id in `selected` and mirrors the result into advancedSearch, returning true when
	 * the id is now selected. In single-choice mode, tapping the stored id deselects it and
	 * removes the key; tapping another id stores that id. A JSONException is only printed and
	 * leaves `selected` already changed.
	 */
	public boolean toggleSelector(String id) {
		boolean result = false;
		if (selected.contains(id)) {
			selected.remove(id);
		} else {
			selected.add(id);
			result = true;
		}
		try {
			if (radioButton) {
				if (result) {
					baseApplication.advancedSearch.put(listType, id);
				} else {
					baseApplication.advancedSearch.remove(listType);
				}
			} else {
				// Multi-choice mode rewrites the whole array each time. Example: {"1"} plus a tap
				// on "3" stores ["1","3"] (set order).
				baseApplication.advancedSearch.put(listType, Util.hashSetToJSONArray(selected));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean getState(String id) {
		return selected.contains(id);
	}

}
