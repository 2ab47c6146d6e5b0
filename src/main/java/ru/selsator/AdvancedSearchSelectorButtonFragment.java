/*
 * Renders one advanced-search filter as a tappable button and opens the matching selector screen
 * for it. onCreate maps the "searchProperty" argument to a selector activity, a hint text and a
 * single-choice flag. onStart takes baseApplication from the host BaseActivity before onResume
 * wires the click handlers and calls setValues. setValues reads the shared
 * baseApplication.advancedSearch object, which the selector activities write into, and turns the
 * stored ids into display text. Because it runs on every resume, coming back from a selector
 * refreshes the button and switches between the "selected" and "empty" layouts.
 */
package ru.selsator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class AdvancedSearchSelectorButtonFragment extends Fragment {
	BaseApplication baseApplication;
	/**
	 * Key into advancedSearch and formOptions; it is also passed to the selector as "listType". A
	 * missing or null argument becomes "".
	 */
	String searchProperty = "";
	String hint = "";
	Class transitionClass;
	/**
	 * Number of ids stored as a JSON array for this key. It is set only in setValues, and only
	 * when the stored value is an array.
	 */
	int propertyCounter = 0;
	AppCompatTextView mainTextView;
	View buttonLayout;
	LinearLayoutCompat selectedLayout;
	RelativeLayout emptyLayout;
	View rootView;
	/**
	 * True for keys stored as one id string (worktime, created, how, where); false for keys stored
	 * as an array of ids.
	 */
	boolean radioButton = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			searchProperty = args.getString("searchProperty");
		}
		if (searchProperty == null) {
			searchProperty = "";
		}
		// For keys not listed here, transitionClass stays null and hint stays "".
		switch (searchProperty) {
			case "geoplaces":
				transitionClass = AdvancedSearchGeoPlaceSelectorActivity.class;
				hint = getActivity().getString(R.string.city_area);
				break;
			case "category":
				transitionClass = AdvancedSearchCategorySelectorActivity.class;
				hint = getActivity().getString(R.string.professional_area);
				break;
			case "worktime":
				transitionClass = AdvancedSearchUniversalSelectorActivity.class;
				radioButton = true;
				hint = getActivity().getString(R.string.work_time);
				break;
			case "workplan":
				transitionClass = AdvancedSearchUniversalSelectorActivity.class;
				hint = getActivity().getString(R.string.work_plan);
				break;
			case "education":
				transitionClass = AdvancedSearchUniversalSelectorActivity.class;
				hint = getActivity().getString(R.string.education);
				break;
			case "rest_social_groups":
				transitionClass = AdvancedSearchUniversalSelectorActivity.class;
				hint = getActivity().getString(R.string.social_groups);
				break;
			case "created":
				transitionClass = AdvancedSearchUniversalSelectorActivity.class;
				radioButton = true;
				hint = getActivity().getString(R.string.publication_time);
				break;
			case "how":
				transitionClass = AdvancedSearchUniversalSelectorActivity.class;
				radioButton = true;
				hint = getActivity().getString(R.string.how);
				break;
			case "where":
				transitionClass = AdvancedSearchUniversalSelectorActivity.class;
				radioButton = true;
				hint = getActivity().getString(R.string.where);
				break;

		}

	}



	/**
	 * baseApplication must be set before onResume reaches setValues, which does nothing while it
	 * is null.
	 */
	public void onStart() {
		super.onStart();
		baseApplication = ((BaseActivity) getActivity()).baseApplication;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.search_selector_button_fragment, container, false);
		buttonLayout = rootView.findViewById(R.id.searchButton);
		mainTextView = (AppCompatTextView)buttonLayout.findViewById(R.id.mainText);
		selectedLayout = (LinearLayoutCompat)buttonLayout.findViewById(R.id.selectedLayout);
		emptyLayout  = (RelativeLayout)buttonLayout.findViewById(R.id.emptyLayout);

		return rootView;
	}


	public void onResume() {
		super.onResume();
		// Tapping the button always opens the selector, even when a value is already chosen; the
		// extras carry the key, the header text and the single-choice flag.
		buttonLayout.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						v.setFocusableInTouchMode(true);
						v.requestFocus();
						v.requestFocusFromTouch();

						Intent intent = new Intent(getActivity(), transitionClass);
						intent.putExtra("listType", searchProperty);
						intent.putExtra("header", hint);
						intent.putExtra("radioButton", radioButton);
						startActivity(intent);
					}
				}
		);

		buttonLayout.findViewById(R.id.iconButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.setFocusableInTouchMode(true);
				view.requestFocus();
				// The icon works as a clear button while anything is shown or counted, and as an
				// open button otherwise.
				if (mainTextView.getText().length() > 0 || propertyCounter > 0) {
					selectedLayout.setVisibility(View.GONE);
					emptyLayout .setVisibility(View.VISIBLE);
					// Removing the key from the shared filter is what clears it for the search and
					// for the next setValues.
					baseApplication.advancedSearch.remove(searchProperty);
					// Emptied too, so the next tap opens the selector.
					mainTextView.setText("");
					propertyCounter = 0;
				} else {
					Intent intent = new Intent(getActivity(), transitionClass);
					intent.putExtra("listType", searchProperty);
					intent.putExtra("header", hint);
					intent.putExtra("radioButton", radioButton);
					startActivity(intent);
				}
			}
		});

		// Runs after the listeners are set, so the button reflects any change a selector made
		// while this fragment was paused.
		setValues();
	}


	/**
	 * Wraps a single id into a one-element JSON array so single-choice values reuse the
	 * multi-choice lookup. If the id contains characters that make the built text invalid JSON,
	 * the parse fails and "" is returned.
	 */
	public String getSelectedOption(String optionType, String option) {
		JSONArray optionsJson;
		try {
			optionsJson = new JSONArray("[\"" + option + "\"]");
		} catch (JSONException e) {
			return "";
		}
		return getMultiSelectedOption(optionType, optionsJson);
	}

	/**
	 * Returns the descriptions of the selected ids, joined by ", ", in the order of formOptions
	 * rather than the order of selection. Ids missing from formOptions are dropped. Example: ids
	 * ["3","1"] with options {"1":"A","2":"B","3":"C"} give "A, C".
	 */
	public String getMultiSelectedOption(String optionType, JSONArray optionsJson) {
		ArrayList<String> selectedOptions = new ArrayList<>();
		final HashSet<String> optionsHashSet = Util.JSONArrayToHashSet(optionsJson);
		// An empty key, or an empty or null id set, yields "" without touching formOptions.
		if (optionType == null || optionType.isEmpty() || optionsHashSet == null || optionsHashSet.size() == 0) {
			return "";
		}

		if (baseApplication.formOptions != null && baseApplication.formOptions.containsKey(optionType)) {
			LinkedHashMap<String, String> source = baseApplication.formOptions.get(optionType);
			if (source != null && source.size() > 0) {
				for(Map.Entry<String, String> entry : source.entrySet()) {
					String id = entry.getKey();
					String descr = entry.getValue();
					if (optionsHashSet.contains(id)) {
						selectedOptions.add(descr);
					}
				}
			}

			if (selectedOptions.size() > 0) {
				return TextUtils.join(", ", selectedOptions);
			}
		}
		// Also reached when formOptions has no entry for the key or no id matched.
		return "";
	}

	void setValues() {
		// onResume can run before onStart has set baseApplication only if the lifecycle order
		// changes; this guard then leaves the views untouched.
		if (baseApplication == null) return;
		if (baseApplication.advancedSearch == null) {
			// Creating the filter lazily lets the reads below and the selector activities assume
			// it exists.
			baseApplication.advancedSearch = new SearchFilter();
		}

		// Single-choice keys hold a string, so optJSONArray is null for them and the counter keeps
		// its previous value.
		if (!baseApplication.advancedSearch.isNull(searchProperty) && baseApplication.advancedSearch.optJSONArray(searchProperty) != null) {
			propertyCounter = baseApplication.advancedSearch.optJSONArray(searchProperty).length();
		}

		String selectedText = "";
		switch (searchProperty) {
			case "category":
				// Categories and geoplaces get their text from baseApplication helpers instead of
				// formOptions.
				selectedText = baseApplication.getSelectedCategories(Util.JSONArrayToHashSet(baseApplication.advancedSearch.optJSONArray(searchProperty)));
				break;
			case "geoplaces":
				selectedText = baseApplication.getSelectedGeoplaces(Util.JSONArrayToHashSet(baseApplication.advancedSearch.optJSONArray(searchProperty)));
				break;
			case "created":
			case "how":
			case "worktime":
			case "where":
				// When the key is absent, "-1" is looked up. It produces text only if formOptions
				// has an entry with id "-1", so the button normally shows as empty. Example:
				// {"worktime":"2"} with options {"1":"Full","2":"Part"} shows "Part".
				selectedText = getSelectedOption(this.searchProperty, baseApplication.advancedSearch.optString(searchProperty, "-1"));
				break;
			default:
				// Covers workplan, education, rest_social_groups and any other key stored as an
				// array of ids.
				selectedText = getMultiSelectedOption(this.searchProperty, baseApplication.advancedSearch.optJSONArray(this.searchProperty));
				break;

		}
		AppCompatTextView mainHint = (AppCompatTextView)buttonLayout.findViewById(R.id.mainHint);
		AppCompatTextView hintView = (AppCompatTextView)buttonLayout.findViewById(R.id.hintView);

		// The text goes through Util.fromHtml, so descriptions may carry markup.
		mainTextView.setText(Util.fromHtml(selectedText));
		mainHint.setText(hint);
		hintView.setText(hint);


		// The visible layout depends only on the rendered text, not on propertyCounter.
		if (mainTextView.getText().length() > 0) {
            selectedLayout.setVisibility(View.VISIBLE);
            emptyLayout .setVisibility(View.GONE);

		} else {
			selectedLayout.setVisibility(View.GONE);
            emptyLayout .setVisibility(View.VISIBLE);

		}

	}
}
