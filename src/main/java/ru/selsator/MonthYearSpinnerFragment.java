/*
 * Shows a month spinner and a year spinner that start on the values from the "selectedMonthYear"
 * JSON argument, and reports each change the user makes to a listener. The listener's reply is
 * shown as error text. Arguments are read in onCreate, baseApplication is taken in onStart, and
 * onResume builds both spinners from option and value arrays returned by
 * baseApplication.getOptions. Touch flags tell user picks apart from selections the code makes
 * itself, so only user changes reach the listener.
 */
package ru.selsator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MonthYearSpinnerFragment extends Fragment {

    BaseApplication baseApplication;
    AppCompatSpinner monthSpinner, yearSpinner;
    View rootView;
    String resumeId = "0";
    /**
     * Holds the "month" and "year" keys; the same object is updated in place and passed whole to
     * the listener on every change. It stays null if the argument cannot be parsed.
     */
    JSONObject selectedMonthYear;
    /**
     * Parallel arrays: options are the shown labels and values are what gets stored, so index i of
     * one matches index i of the other.
     */
    String[] monthsOptions, monthsValues, yearsOptions, yearsValues;
    /**
     * Each touched flag is set by its spinner's touch listener and cleared after a change is
     * reported, so onItemSelected calls caused by setSelection are ignored.
     */
    boolean emptyOption = true, monthSpinnerTouched = false, yearSpinnerTouched = false;
    String spinnerKey, spinnerTitle;

    /**
     * Receives the key and the whole month-year object, and returns error text; setError shows it,
     * and null or empty hides it.
     */
    public interface PropertyListener {
        String setProperty(String key, JSONObject value);
    }

    PropertyListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            try {
                // The "{}" default means a missing argument gives an empty object, so the
                // optString lookups below fall back to "0".
                selectedMonthYear = new JSONObject(args.getString("selectedMonthYear", "{}"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            spinnerKey = args.getString("spinnerKey", "");
            spinnerTitle = args.getString("spinnerTitle", getActivity().getString(R.string.empty_choose));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs before onResume, so baseApplication is set by the time the spinners need
        // the options.
        baseApplication = ((BaseActivity) getActivity()).baseApplication;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_month_year_spinner, container, false);
        // Any focus change on the block clears a shown error.
        rootView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                setError("");
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        AppCompatTextView titleText = (AppCompatTextView) rootView.findViewById(R.id.spinnerTitle);
        if (titleText != null) {
            titleText.setText(this.spinnerTitle);
        }

        //month spinner
        HashMap<String, String[]> options = baseApplication.getOptions("months", emptyOption);
        // getOptions returns a map with "options" and "values" arrays; if it returns null, the
        // arrays keep whatever they held before.
        if (options != null) {
            monthsOptions = options.get("options");
            monthsValues = options.get("values");
        }
        //year spinner
        options = baseApplication.getOptions("years", emptyOption);
        if (options != null) {
            yearsOptions = options.get("options");
            yearsValues = options.get("values");
        }

        // The adapters are rebuilt on every resume from the current option arrays.
        ArrayAdapter<String> yearsAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, yearsOptions);
        yearsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ArrayAdapter<String> monthsAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, monthsOptions);
        monthsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        monthSpinner = (AppCompatSpinner) rootView.findViewById(R.id.monthSpinner);
        if (monthSpinner != null) {
            monthSpinner.setAdapter(monthsAdapter);
            if (!(selectedMonthYear == null)) {
                // The stored month value is mapped to a position in monthsValues by
                // Util.getPosition; false selects it without animation.
                monthSpinner.setSelection(Util.getPosition(monthsValues, selectedMonthYear.optString("month", "0")), false);
            }
            // Returning false only records the touch and lets the spinner still handle it and open
            // its dropdown.
            monthSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    monthSpinnerTouched = true;
                    return false;
                }
            });
            monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // setSelection above also triggers this callback; without the touch check, the
                    // preset value would be reported as a user change.
                    if (MonthYearSpinnerFragment.this.listener == null || !monthSpinnerTouched) {
                        return;
                    }
                    try {
                        // The adapter position indexes monthsValues, because the adapter was built
                        // from the parallel monthsOptions array.
                        selectedMonthYear.put("month", monthsValues[position]);
                        setError(MonthYearSpinnerFragment.this.listener.setProperty(spinnerKey, selectedMonthYear));
                        // The month flag is cleared only when the put and the listener call
                        // succeed; if either throws, it stays set.
                        monthSpinnerTouched = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }


        yearSpinner = (AppCompatSpinner) rootView.findViewById(R.id.yearSpinner);
        if (yearSpinner != null) {
            yearSpinner.setAdapter(yearsAdapter);
            if (!(selectedMonthYear == null)) {
                // Same lookup as for the month, but this call uses the default animation setting.
                yearSpinner.setSelection(Util.getPosition(yearsValues, selectedMonthYear.optString("year", "0")));

            }
            yearSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    yearSpinnerTouched = true;
                    return false;
                }
            });
            yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (MonthYearSpinnerFragment.this.listener == null || !yearSpinnerTouched) {
                        return;
                    }
                    try {
                        selectedMonthYear.put("year", yearsValues[position]);
                        setError(MonthYearSpinnerFragment.this.listener.setProperty(spinnerKey, selectedMonthYear));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Unlike the month flag, the year flag is cleared whether or not the report
                    // succeeded.
                    yearSpinnerTouched = false;
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

    }

    /**
     * Needs rootView, so it only works after onCreateView. Non-empty text is shown and focused;
     * null or empty text hides the view.
     */
    public void setError(String error) {
        AppCompatTextView errorText = (AppCompatTextView) rootView.findViewById(R.id.errorText);
        if (errorText != null) {
            errorText.setText(error);
            if (error != null && !error.isEmpty()) {
                errorText.requestFocus();
                errorText.setVisibility(View.VISIBLE);
            } else {
                errorText.setVisibility(View.GONE);
            }
        }
    }

    public void setListener(PropertyListener listener) {
        this.listener = listener;
    }
}
