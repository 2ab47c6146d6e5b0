/*
 * Shows one resume property as a selector button. It displays either the current value, computed
 * from currentEditResumeModel, or an empty placeholder, and it opens the picker activity given by
 * the "transitionClass" argument. Arguments are read in onCreate and the application object in
 * onStart; the views are looked up and the text recomputed in every onResume, so returning from
 * the picker refreshes the button. The icon clears a chosen value by removing the property from
 * the model, or opens the picker when nothing is chosen, and setError shows a message under the
 * button.
 */
package ru.selsator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class ResumeSelectorButtonFragment extends Fragment {

    private RelativeLayout emptyLayout;
    private LinearLayoutCompat selectedLayout;
    private String resumeProperty = "";
    private String hint = "";
    /**
     * Activity started to pick values; when absent, the main button does nothing.
     */
    private Class transitionClass;
    private BaseApplication baseApplication;
    /**
     * Counted as a selection by the icon button alongside the displayed text.
     */
    private int propertyCounter = 0;
    private AppCompatTextView errorTextView;
    private AppCompatTextView mainTextView;
    View rootView;
    /**
     * Passed on to the picker; defaults to true when the argument is missing.
     */
    boolean radioButton = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            resumeProperty = bundle.getString("resumeProperty", "");
            hint = bundle.getString("hint", "");
            transitionClass = (Class) bundle.getSerializable("transitionClass");
            radioButton = bundle.getBoolean("radioButton", true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Requires a BaseActivity host; onResume uses this field, and onStart always runs before
        // it.
        baseApplication = ((BaseActivity) getActivity()).baseApplication;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.search_selector_button_fragment, container, false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Views are looked up on every resume; setError relies on errorTextView and mainTextView,
        // so it must not be called before the first onResume.
        View button = rootView.findViewById(R.id.searchButton);

        errorTextView = (AppCompatTextView) rootView.findViewById(R.id.errorText);
        mainTextView = (AppCompatTextView) button.findViewById(R.id.mainText);
        selectedLayout = (LinearLayoutCompat) button.findViewById(R.id.selectedLayout);
        emptyLayout = (RelativeLayout) button.findViewById(R.id.emptyLayout);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Moves focus to the tapped button, which takes it away from any focused input.
                v.setFocusableInTouchMode(true);
                v.requestFocus();
                v.requestFocusFromTouch();

                if (transitionClass != null) {
                    Intent intent = new Intent(getActivity(), transitionClass);
                    // The picker receives the property key as its list type, the hint as its
                    // header, and the radioButton flag.
                    intent.putExtra("listType", resumeProperty);
                    intent.putExtra("header", hint);
                    intent.putExtra("radioButton", radioButton);
                    startActivity(intent);
                }
            }
        });

        View iconButton = button.findViewById(R.id.iconButton);
        iconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With something shown, the icon acts as a clear button; removing the key makes
                // the next onResume compute an empty text for it.
                if (mainTextView.getText().length() > 0 || propertyCounter > 0) {

                    mainTextView.setText("");
                    selectedLayout.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    baseApplication.currentEditResumeModel.remove(resumeProperty);

                } else {

                    // In the empty state, the icon opens the same picker as the main button.
                    Intent intent = new Intent(getActivity(), transitionClass);
                    intent.putExtra("listType", resumeProperty);
                    intent.putExtra("header", hint);
                    intent.putExtra("radioButton", radioButton);
                    startActivity(intent);

                }
            }
        });

        String selectedText = "";

        // Maps the property key to how its display text is built; any other key falls through to
        // the default single-option lookup.
        int i = -1;
        switch (resumeProperty) {
            case "categories":
                i = 2;
                break;
            case "geoplaces":
                i = 1;
                break;
            case "geoplace_id":
                i = 0;
                break;
            case "driving_license":
                i = 3;
                break;
            case "social_status":
                i = 4;
                break;
        }

        switch (i) {
            case (0):
                // A missing geoplace_id is looked up as "0".
                selectedText = baseApplication.getGeoplaceName(baseApplication.currentEditResumeModel.optString("geoplace_id", "0"));
                break;
            case (1):
                // The stored JSON arrays are turned into sets before the names are looked up.
                selectedText = baseApplication.getSelectedGeoplaces(Util.JSONArrayToHashSet(baseApplication.currentEditResumeModel.optJSONArray("geoplaces")));
                break;
            case (2):
                selectedText = baseApplication.getSelectedCategories(Util.JSONArrayToHashSet(baseApplication.currentEditResumeModel.optJSONArray("categories")));
                break;
            case (3):
            case (4):
                // Both keys store arrays of chosen options, so they share the multi-select lookup.
                selectedText = baseApplication.getMultiSelectedOption(resumeProperty, baseApplication.currentEditResumeModel.optJSONArray(resumeProperty));
                break;
            default:
                selectedText = baseApplication.getSelectedOption(resumeProperty, baseApplication.currentEditResumeModel.optString(resumeProperty, ""));
                break;

        }

        // Any earlier error is cleared on each resume.
        setError("");

        AppCompatTextView mainHint = (AppCompatTextView) button.findViewById(R.id.mainHint);
        AppCompatTextView subText = (AppCompatTextView) button.findViewById(R.id.hintView);
        // The display text may contain HTML markup, so it is rendered through Util.fromHtml; the
        // layout switch below tests the rendered length, not the raw string.
        mainTextView.setText(Util.fromHtml(selectedText));
        mainHint.setText(hint);
        subText.setText(hint);
        if (mainTextView.getText().length() > 0) {
            selectedLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            selectedLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null is treated like an empty string and hides the error line; a non-empty message shows it
     * and moves focus to the main text.
     */
    public void setError(String error) {

        if (error == null)
            error = "";

        errorTextView.setText(error);
        if (!error.isEmpty()) {
            errorTextView.setVisibility(View.VISIBLE);
            mainTextView.setFocusable(true);
            mainTextView.setFocusableInTouchMode(true);
            mainTextView.requestFocus();
            mainTextView.requestFocusFromTouch();
        } else {
            errorTextView.setVisibility(View.GONE);
        }
    }
}
