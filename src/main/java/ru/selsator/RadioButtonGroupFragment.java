/*
 * Builds a radio group from the option and value arrays that baseApplication.getOptions returns
 * for optionsKey, and checks the button whose value matches the "selectedValue" argument. When the
 * user checks a button, its value is reported to the listener under radioKey. The group is built
 * in onActivityCreated, after onCreateView has set rootView and the activity has its
 * baseApplication.
 */
package ru.selsator;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import java.util.HashMap;

public class RadioButtonGroupFragment extends Fragment {

    BaseApplication baseApplication;
    /**
     * Maps each button's view id to its stored value, so a checkedId can be turned back into a
     * value.
     */
    HashMap<Integer, String> radioButtonsOptions;
    AppCompatSpinner spinner;
    RadioGroup radioGroup;
    View rootView;
    String[] options, values;
    String selectedValue, radioKey, optionsKey, radioTitle;
    boolean emptyOption = false; // show empty option at the beginning of list

    public interface PropertyListener {
        /**
         * This fragment always passes null for textInputWrapper.
         */
        void setProperty(String key, String newValue, TextInputLayout textInputWrapper);
    }

    PropertyListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Defaults to "0", so with no argument only an option whose value is "0" starts
            // checked.
            selectedValue = args.getString("selectedValue", "0");
            radioTitle = args.getString("radioTitle", getActivity().getString(R.string.empty_choose));
            radioKey = args.getString("radioKey", "");
            optionsKey = args.getString("optionsKey", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_radio_button_group, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        baseApplication = ((BaseActivity) getActivity()).baseApplication;
        radioGroup = (RadioGroup) rootView.findViewById(R.id.radioButtonGroup);

        if (radioGroup != null) {
            // Clears the group so that building it again does not add a second set of buttons.
            radioGroup.removeAllViews();

            //get options from baseApplication
            HashMap<String, String[]> options = baseApplication.getOptions(optionsKey, emptyOption);
            if (options != null) {
                this.options = options.get("options");
                this.values = options.get("values");
            }
            //put values in buttons
            radioButtonsOptions = new HashMap<>(); // options and their values
            // Loops over values and reads options at the same index, so options must be at least
            // as long as values.
            for (int i = 0; i < this.values.length; i++) {
                int buttonLayout = R.layout.middle_radio_button;
                // The first button gets the first layout and the last gets the last layout; for
                // three options that gives first, middle, last. A single option gets the first
                // layout, because i == 0 is checked first.
                if (i == 0) {
                    buttonLayout = R.layout.first_radio_button;
                } else if (i == this.values.length - 1) {
                    buttonLayout = R.layout.last_radio_button;
                }

                AppCompatRadioButton radioButton = (AppCompatRadioButton) View.inflate(getContext(), buttonLayout, null);
                radioButton.setText(this.options[i]);
                radioGroup.addView(radioButton, i);
                radioButtonsOptions.put(radioButton.getId(), this.values[i]);

                if (this.selectedValue.equals(this.values[i])) {
                    // The check is set before the change listener is attached, so the starting
                    // selection is not reported.
                    radioButton.setChecked(true);
                }
            }

            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Ids missing from the map, such as the -1 sent when the group is cleared, are
                    // ignored.
                    if (radioButtonsOptions.containsKey(checkedId) && listener != null) {
                        listener.setProperty(radioKey, radioButtonsOptions.get(checkedId), null);
                    }
                }
            });
        }


    }


    public void setError(String error) {
        if (error == null) {
            error = "";
        }
        AppCompatTextView errorText = (AppCompatTextView) rootView.findViewById(R.id.errorText);
        if (errorText != null) {
            errorText.setText(error);
            if (error.isEmpty()) {
                errorText.setVisibility(View.GONE);
            } else {
                // move focus to this block so the error is seen
                rootView.setFocusable(true);
                rootView.setFocusableInTouchMode(true);
                rootView.requestFocus();
                rootView.requestFocusFromTouch();
                errorText.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setListener(PropertyListener listener) {
        this.listener = listener;
    }


}
