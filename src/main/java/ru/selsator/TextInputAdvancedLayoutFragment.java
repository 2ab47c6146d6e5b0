/*
 * Wraps a TextInputLayout holding an edit field and a clear button, set up from fragment
 * arguments, and reports the field's value to a ResumePropertyListener under the placeholder key.
 * onCreateView inflates the views and wires the editor action. onResume runs on every return to
 * the screen and sets the text, hint, focus behaviour, input type and watchers. Date fields open a
 * DatePickerDialog instead of taking typed text, and setError shows or clears the layout's error
 * and moves focus to the field. The text member holds the last value reported to the listener, or
 * the one from the arguments, so it survives view rebuilds.
 */
package ru.selsator;

import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatEditText;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

public class TextInputAdvancedLayoutFragment extends Fragment {

    View rootView;

    TextInputLayout textInputLayout;
    AppCompatEditText textEditView;
    View clearButtonLayout;
    /**
     * Kept so that the next onResume can remove the watcher it added before adding a new one.
     */
    TextWatcher textWatcher;

    ResumePropertyListener listener;

    /**
     * Used as the key passed to the listener, not as on-screen text; the layout shows hint
     * instead.
     */
    String placeholder = "";
    String hint = "";
    String text;
    /**
     * A copy of the field's text, taken on every focus change.
     */
    String editedText = "";
    /**
     * 0 leaves the edit field's own input type unchanged.
     */
    int inputType = 0;
    boolean singleLine = true;
    boolean bold = false;

    public interface ResumePropertyListener {
        void setProperty(String key, String value, TextInputLayout textInputLayout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            placeholder  = bundle.getString("placeholder", "");
            // text stays null when there is no bundle, and onResume turns null into an empty
            // string.
            text    = bundle.getString("text", "");
            hint    = bundle.getString("hint", "");
            singleLine = bundle.getBoolean("singleLine", true);
            bold = bundle.getBoolean("bold", false);
            inputType = bundle.getInt("inputType", 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs only after onCreateView has found both views.
        if (textInputLayout != null && textEditView != null) {
            if (text == null) text = "";
            if (singleLine) textEditView.setMaxLines(1);
            if (bold) textEditView.setTypeface(Typeface.DEFAULT_BOLD);

            // text follows every reported edit, so the field shows the last value when the view is
            // rebuilt. The watcher of an earlier resume is removed first; a new one is added below.
            textEditView.removeTextChangedListener(textWatcher);
            textEditView.setText(text);
            textInputLayout.setHint(hint);

            // Clearing empties the field, hides the keyboard and the button, and reports an empty
            // value. text is reset only when a listener is set.
            clearButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This setText also fires the attached text watcher, which for fields other
                    // than phone fields already reports the empty value once before the explicit
                    // call below.
                    textEditView.setText("");
                    textEditView.setFocusable(true);
                    textEditView.requestFocus();
                    Util.hideKeyboard(getActivity().getWindow().getDecorView().getWindowToken(), getActivity());
                    clearButtonLayout.setVisibility(View.GONE);
                    if (listener!=null) {
                        text="";
                        listener.setProperty(placeholder, "", textInputLayout);
                    }
                }
            });

            // The button's visibility starts from the restored text: it is shown only when the
            // text is not empty.
            clearButtonLayout.setVisibility(View.GONE);
            if (textEditView.getEditableText().length() > 0) {
                clearButtonLayout.setVisibility(View.VISIBLE);
            }

            // prevent set new text from keyboard
            if (inputType != InputType.TYPE_CLASS_DATETIME) {
                // Ordinary fields accept touch focus and typing.
                textEditView.setFocusableInTouchMode(true);
                textEditView.setFocusable(true);
                textEditView.setClickable(true);
            } else {
                // For date fields the layout takes focus, and a tap on the edit field opens the
                // picker.
                textInputLayout.setFocusable(true);
                textInputLayout.requestFocus();
                textEditView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDatePicker((AppCompatEditText) view);
                    }
                });
            }

            if (inputType != 0) {
                // Example: TYPE_CLASS_TEXT (1) ORed with TYPE_TEXT_FLAG_CAP_WORDS (0x2000) gives
                // 0x2001, so each word starts with a capital.
                textEditView.setInputType(inputType | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            }
            textEditView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean gotFocus) {
                    // editedText is refreshed both when the field gains focus and when it loses
                    // it, but the listener is told only on loss.
                    editedText = ((AppCompatEditText)view).getEditableText().toString();
                    if (!gotFocus && listener!=null) {
                        text=editedText;
                        listener.setProperty(placeholder, editedText, textInputLayout);
                    }
                }
            });

            textWatcher = new TextWatcher() {
                public void afterTextChanged(Editable e) {}
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Keeps the clear button in step with the field's content and reports every
                    // change.
                    if (s.length() > 0) {
                        clearButtonLayout.setVisibility(View.VISIBLE);
                    } else {
                        clearButtonLayout.setVisibility(View.GONE);
                    }
                    if (listener!=null) {
                        text=s.toString();
                        listener.setProperty(placeholder, s.toString(), textInputLayout);
                    }
                }
            };
            // The formatting watcher replaces the one above, so for phone fields the clear button
            // and listener are not updated while typing. The value reaches the listener only on
            // focus loss, editor action or clear.
            if (inputType == InputType.TYPE_CLASS_PHONE) {
                textWatcher = new PhoneNumberFormattingTextWatcher();
            }
            textEditView.addTextChangedListener(textWatcher);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_text_input_advanced_layout, container, false);

        clearButtonLayout = rootView.findViewById(R.id.clearButton);
        textEditView = (AppCompatEditText) rootView.findViewById(R.id.editText);
        textInputLayout = (TextInputLayout) rootView.findViewById(R.id.textInputLayout);


        if (singleLine) {
            // An editor action, such as Done on the keyboard, reports the current text. Returning
            // false leaves the system's default handling of the action in place.
            textEditView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (listener != null)
                        listener.setProperty(placeholder, v.getText().toString(), textInputLayout);
                    return false;
                }
            });
        }

        return rootView;
    }

    // date picker
    public void showDatePicker(final AppCompatEditText textView) {
        Util.hideKeyboard(getActivity().getWindow().getDecorView().getWindowToken(), getActivity());
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Birthdays are limited to 14 years before today; other date fields are limited to today.
        if (placeholder.equals("birthday")) year-=14;
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // The limit is today (14 years ago for a birthday), whatever date the field holds.
        final int currentMaxYear = year;
        // The same limit is used for the picker's max date and, through currentMaxYear, for the
        // year check after a pick.
        final long maxDate = Util.convertDateToUnixDateTime(year, month, day);
        // An existing value is split on dots as day, month and year, so the dialog opens on it.
        // The month is reduced by one because the picker counts months from 0. Text that does not
        // have exactly three parts keeps the limit date.
        if (!textView.getEditableText().toString().isEmpty()) {
            String[] date = textView.getEditableText().toString().split("\\.");
            if (date.length==3) {
                year = Integer.parseInt(date[2]);
                month = Integer.parseInt(date[1]) -1;
                day = Integer.parseInt(date[0]);
            }
        }
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int yearResult, int monthResult, int dayResult) {
                // Only the year is clamped here. Day and month within the limit year are left to
                // the picker's max date.
                if ( yearResult > currentMaxYear ) yearResult = currentMaxYear;
                // Sends the picked date through Util's conversions, so the field gets that
                // helper's text format.
                String dateString = Util.convertUnixDateToSimple(Long.toString(Util.convertDateToUnixDateTime(yearResult, monthResult, dayResult)));
                textView.setText(dateString);
                // The setText above has already fired the text watcher, so the listener can be
                // called twice with the same date.
                if (listener!=null) listener.setProperty(placeholder, dateString, textInputLayout);
            }
        }, year, month, day);
        dialog.getDatePicker().setMaxDate(maxDate);
        dialog.show();
    }
    // end date picker

    // set error or remove it
    public void setError(String error) {
        // Null and empty strings both clear the error.
        if (error!=null && !error.isEmpty()) {
            textInputLayout.setError(error);
            textInputLayout.setErrorEnabled(true);
            // A non-empty error pulls focus to the layout and opens the keyboard on the field so
            // the value can be corrected.
            textInputLayout.setFocusable(true);
            textInputLayout.setFocusableInTouchMode(true);
            textInputLayout.requestFocus();
            textInputLayout.requestFocusFromTouch();
            Util.showKeyboard(textEditView, getActivity());
        } else {
            textInputLayout.setError("");
            // Clearing also turns off the layout's error view, not just its text.
            textInputLayout.setErrorEnabled(false);
        }
    }

    public void setListener(ResumePropertyListener listener) {
        this.listener = listener;
    }
}
