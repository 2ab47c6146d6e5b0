/*
 * Shows a titled spinner whose options come from BaseApplication.getOptions for a key given in the
 * arguments, and reports the value the user picks to a PropertyListener. Arguments are read in
 * onCreate, the view is built in onCreateView, the application is taken from the host BaseActivity
 * in onStart, and onResume then fills the adapter and restores the selection. The string the
 * listener returns goes to setError, which colours the selected item's text red when it is
 * non-empty and back to the hint colour when it is empty.
 */
package ru.selsator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashMap;

public class SimpleSpinnerFragment extends Fragment {

    BaseApplication baseApplication;

    /**
     * Display labels and the values sent to the listener. They are matched by position, so both
     * arrays must line up.
     */
    String[] options;
    String[] values;
    String optionsKey;
    /**
     * Passed to getOptions together with optionsKey.
     */
    boolean emptyOption = true;

    String spinnerKey;
    String spinnerTitle;
    String selectedValue;
    AppCompatSpinner spinner;

    /**
     * Set by a touch on the spinner and cleared after each selection event. Selections made in
     * code, such as the setSelection in onResume, are therefore not reported to the listener.
     */
    boolean spinnerTouched = false;

    View rootView;

    PropertyListener listener;

    public interface PropertyListener {
        /**
         * Receives the spinner key and the chosen value and returns an error text, which is empty
         * when there is no error.
         */
        String setProperty(String key, String value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Defaults apply only to missing keys. With no arguments bundle, all four fields stay
            // null.
            selectedValue = bundle.getString("selectedValue", "0");
            spinnerTitle = bundle.getString("spinnerTitle", getActivity().getString(R.string.empty_choose));
            spinnerKey = bundle.getString("spinnerKey", "");
            optionsKey = bundle.getString("optionsKey", "");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The host activity must be a BaseActivity for this cast to succeed.
        baseApplication = ((BaseActivity) getActivity()).baseApplication;
    }

    @Override
    public void onResume() {
        super.onResume();

        AppCompatTextView spinnerTitleTextView = (AppCompatTextView) rootView.findViewById(R.id.spinnerTitle);
        if (spinnerTitleTextView != null) spinnerTitleTextView.setText(spinnerTitle);

        // get options for spinners
        HashMap<String, String[]> optionsAndValues = baseApplication.getOptions(optionsKey, emptyOption);
        // When getOptions returns null, the arrays keep whatever they held before.
        if ( optionsAndValues != null ) {
            options = optionsAndValues.get("options");
            values = optionsAndValues.get("values");
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, options);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner = (AppCompatSpinner) rootView.findViewById(R.id.spinner);
        if (spinner != null) {
            spinner.setAdapter(spinnerArrayAdapter);
            if (selectedValue!=null) {
                // Util.getPosition finds the stored value's index in values, which is also its
                // index in the adapter.
                spinner.setSelection(Util.getPosition(values, selectedValue));
            }

            spinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    spinnerTouched = true;
                    // Returning false lets the spinner still handle the touch and open its list.
                    return false;
                }
            });
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Example: with values {"", "a", "b"}, touching the spinner and picking
                    // position 2 sends (spinnerKey, "b"). The listener's answer then recolours the
                    // item.
                    if (listener!=null && spinnerTouched) setError(listener.setProperty(spinnerKey, values[position]));
                    spinnerTouched = false;
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_simple_spinner, container, false);

        // Any focus change on the root view clears the error colouring.
        rootView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                setError("");
            }
        });

        return rootView;
    }

    // set error or remove it
    public void setError(String error) {
        // Looks for the selected item's text view inside the spinner. If there is none, nothing is
        // recoloured.
        TextView errorText = (TextView) spinner.findViewById(android.R.id.text1);
        if (errorText != null) {
            if (!error.isEmpty()){
                errorText.setTextColor(ContextCompat.getColor(getContext(), R.color.status_red));
            } else {
                errorText.setTextColor(ContextCompat.getColor(getContext(), R.color.hint_color));
            }
        }
    }

    public void setListener(PropertyListener listener) {
        this.listener = listener;
    }
}
