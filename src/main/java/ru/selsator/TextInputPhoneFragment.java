/*
 * Edits one phone entry, made of country, code and number fields, in a list of phone rows, and
 * writes every change into the "phoneNumbers" array of the application's currentEditResumeModel at
 * the row's position. onCreate reads the starting values and the position from the arguments,
 * onCreateView inflates the row and finds its views, and onStart fills the fields and attaches the
 * listeners. Each edit, whether typed or confirmed with the keyboard action, goes through
 * setProperty, which updates the clear button and rebuilds the phone object. The clear button
 * removes the entry through removePosition, which also shifts the positions of later phone rows
 * held by the same fragment manager.
 */
package ru.selsator;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextInputPhoneFragment extends Fragment {
    String placeholder = "";
    String hint = "";
    String editedTextCountry = "";
    String editedTextCode = "";
    String editedTextNumber = "";
    /**
     * onCreate overwrites this default with the phone's "id", or with "" when the phone JSON has
     * no id.
     */
    String phoneId = "0";
    int inputType = 0;
    /**
     * Index of this phone in the model's "phoneNumbers" array; removePosition in another row
     * lowers it by one when that row sat earlier in the list.
     */
    int position;
    BaseApplication baseApplication;
    boolean bold = false;

    View clearButtonLayout;

    TextInputLayout textInputLayout;

    JSONObject jsonPhone;

    AppCompatEditText textEditCountry;
    AppCompatEditText textEditCode;
    AppCompatEditText textEditNumber;
    View rootView;
    /**
     * Held in fields so that each onStart can detach the watchers it added on an earlier start
     * before adding new ones; otherwise every restart would stack one more watcher on each field.
     */
    TextWatcher countryWatcher, codeWatcher, numberWatcher;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Bundle args = getArguments();

        if (args != null) {
            placeholder = args.getString("placeholder", "");
            try {
                // The "phone" argument is a JSON object string; when it is missing, "{}" is parsed
                // and all three fields start empty.
                jsonPhone = new JSONObject(args.getString("phone", "{}"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            hint = args.getString("hint", "");
            bold = args.getBoolean("bold", false);
            inputType = args.getInt("inputType", 0);

            // A missing position comes back as -1, which is not used as a view id and which
            // setProperty handles in its own branches.
            position = args.getInt("position", -1);

        }
        phoneId = jsonPhone.optString("id", "");
        editedTextCountry = jsonPhone.optString("country", "");
        editedTextCode = jsonPhone.optString("code", "");
        editedTextNumber = jsonPhone.optString("number", "");

    }

    @Override
    public void onStart() {
        super.onStart();

        // setProperty and removePosition read the model through this reference, so they depend on
        // onStart having run; the cast requires the host activity to be a BaseActivity.
        baseApplication = ((BaseActivity) getActivity()).baseApplication;

        // Uses the same rule as setProperty: the button shows when at least one field holds
        // non-blank text.
        if (clearButtonLayout != null) {
            if (editedTextCountry.trim().isEmpty() && editedTextCode.trim().isEmpty() && editedTextNumber.trim().isEmpty()) {
                clearButtonLayout.setVisibility(View.GONE);
            } else {
                clearButtonLayout.setVisibility(View.VISIBLE);
            }

            clearButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Util.hideKeyboard(getActivity().getWindow().getDecorView().getWindowToken(), getActivity());
                    removePosition(position);
                    // The row is hidden rather than removed, so the fragment stays in the manager
                    // with its unchanged position.
                    rootView.setVisibility(View.GONE);
                }
            });
        }

        if (textEditCountry != null) {
            textEditCountry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean  onEditorAction(TextView _view, int _id, KeyEvent _event) {
                    editedTextCountry = _view.getText().toString();
                    setProperty(position);
                    textEditCode.requestFocus();
                    textEditCode.requestFocusFromTouch();
                    return true;
                }
            });
            // setText runs before this watcher is added and after the one of an earlier start is
            // removed, so filling in the saved value does not call setProperty through it.
            textEditCountry.removeTextChangedListener(countryWatcher);
            textEditCountry.setText(editedTextCountry);
            textEditCountry.setFocusableInTouchMode(true);
            textEditCountry.setFocusable(true);
            textEditCountry.setClickable(true);
            textEditCountry.addTextChangedListener(countryWatcher = new TextWatcher() {
                // Only afterTextChanged does any work; the other two callbacks are required by the
                // interface.
                public void onTextChanged(CharSequence s, int start, int before, int after) { }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }
                public void afterTextChanged(Editable s) {
                    if (s != null) {
                        editedTextCountry = s.toString();
                        setProperty(position);
                    }
                }
            });
        }

        if (textEditCode != null) {
            textEditCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean  onEditorAction(TextView _view, int _id, KeyEvent _event) {
                    editedTextCode = _view.getText().toString();
                    setProperty(position);
                    textEditNumber.requestFocus();
                    textEditNumber.requestFocusFromTouch();
                    return true;
                }
            });
            textEditCode.removeTextChangedListener(codeWatcher);
            textEditCode.setText(editedTextCode);
            textEditCode.setFocusableInTouchMode(true);
            textEditCode.setFocusable(true);
            textEditCode.setClickable(true);
            textEditCode.addTextChangedListener(codeWatcher = new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int after) { }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }
                public void afterTextChanged(Editable s) {
                    if (s != null) {
                        editedTextCode = s.toString();
                        setProperty(position);
                    }
                }
            });
        }

        if (textEditNumber != null) {
            textEditNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean  onEditorAction(TextView _view, int _id, KeyEvent _event) {
                    editedTextNumber = _view.getText().toString();
                    setProperty(position);
                    return true;
                }
            });
            textEditNumber.removeTextChangedListener(numberWatcher);
            textEditNumber.setText(editedTextNumber);
            textEditNumber.setFocusableInTouchMode(true);
            textEditNumber.setFocusable(true);
            textEditNumber.setClickable(true);
            textEditNumber.addTextChangedListener(numberWatcher = new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int after) { }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }
                public void afterTextChanged(Editable s) {
                    if (s != null) {
                        editedTextNumber = s.toString();
                        setProperty(position);
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated without attaching; the fragment manager adds the returned view to its
        // container.
        rootView = layoutInflater.inflate(R.layout.resume_phones_list_item, viewGroup, false);

        // Only a non-negative position becomes the view id, so rows built without a position keep
        // the layout's own id.
        if (position >= 0) {
            rootView.setId(position);
        }

        clearButtonLayout = rootView.findViewById(R.id.clearButton);

        textEditCountry = (AppCompatEditText) rootView.findViewById(R.id.editTextCountry);
        textEditCode = (AppCompatEditText) rootView.findViewById(R.id.editTextCode);
        textEditNumber = (AppCompatEditText) rootView.findViewById(R.id.editTextNumber);

        return rootView;
    }

    /**
     * A non-empty message puts the error on the number field and moves focus there; null or an
     * empty message clears the error.
     */
    public void setError(String _errorMessage) {
        if (_errorMessage != null && ! _errorMessage.isEmpty()) {
            textEditNumber.setError(_errorMessage);

            textEditNumber.setFocusable(true);
            textEditNumber.setFocusableInTouchMode(true);
            textEditNumber.requestFocus();
            textEditNumber.requestFocusFromTouch();
        } else {
            textEditNumber.setError(null);
        }
    }

    /**
     * Called from all six field listeners with this row's position, after the matching edited
     * field has been updated.
     */
    public void setProperty(int _position) {

        // The button hides only when all three fields are null or blank; for example, country " ",
        // code "" and number "5" leaves it visible.
        if (editedTextCountry == null || editedTextCountry.trim().isEmpty()) {
            if (editedTextCode == null || editedTextCode.trim().isEmpty()) {
                if (editedTextNumber == null || editedTextNumber.trim().isEmpty()) {
                    clearButtonLayout.setVisibility(View.GONE);
                } else {
                    clearButtonLayout.setVisibility(View.VISIBLE);
                }
            } else {
                clearButtonLayout.setVisibility(View.VISIBLE);
            }
        } else {
            clearButtonLayout.setVisibility(View.VISIBLE);
        }

        // Every key is written on each call, so the stored object always reflects all three
        // fields, not only the one that changed.
        JSONObject phoneNumber = null;
        try {
            phoneNumber = new JSONObject()
                    .put("id", phoneId)
                    .put("country", editedTextCountry)
                    .put("code", editedTextCode)
                    .put("number", editedTextNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A fresh array, used unless the branch below picks up the stored one.
        JSONArray phonesJSONArray = new JSONArray();
        // Only a non-negative position on a non-empty stored array edits that array in place;
        // with no stored phones, a new array holds this phone at its position; a negative
        // position stores a new array holding just this phone.
        if (!baseApplication.currentEditResumeModel.isNull("phoneNumbers") && baseApplication.currentEditResumeModel.optJSONArray("phoneNumbers").length() > 0) {
            if (_position >= 0) {
                // optJSONArray returns the stored array itself, so the put below changes the model
                // directly.
                phonesJSONArray = baseApplication.currentEditResumeModel.optJSONArray("phoneNumbers");
                try {
                    // JSONArray.put(index, value) replaces the element at an existing index and
                    // pads with nulls past the end; for example, length 1 and position 3 leave
                    // indices 1 and 2 null.
                    phonesJSONArray.put(_position, phoneNumber);
                } catch (JSONException e) {
                    phonesJSONArray.put(phoneNumber);
                }
            } else {
                phonesJSONArray.put(phoneNumber);
            }
        } else {
            try {
                // Math.max turns -1 into 0; for example, position 2 with no stored phones gives
                // [null, null, phone].
                phonesJSONArray.put(Math.max(_position, 0), phoneNumber);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            baseApplication.currentEditResumeModel.put("phoneNumbers", phonesJSONArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the model holds no phones; otherwise the array returned by
     * Util.removeFromJSONArray replaces the stored one.
     */
    void removePosition(int _position) {
        if (!baseApplication.currentEditResumeModel.isNull("phoneNumbers") && baseApplication.currentEditResumeModel.optJSONArray("phoneNumbers").length() > 0) {
            JSONArray phonesJSONArray = Util.removeFromJSONArray(_position, baseApplication.currentEditResumeModel.optJSONArray("phoneNumbers"));

            try {
                baseApplication.currentEditResumeModel.put("phoneNumbers", phonesJSONArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The rows after this one now stand one index lower in the array.
            for (Fragment row : getFragmentManager().getFragments()) {
                // Only rows after the removed one move, and this row keeps its own position;
                // removing 1 from rows 0 to 3 turns 2 into 1 and 3 into 2.
                if (row instanceof TextInputPhoneFragment && ((TextInputPhoneFragment) row).position > _position) {
                    ((TextInputPhoneFragment) row).position--;
                }
            }
        }
    }
}
