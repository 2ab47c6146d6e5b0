package ru.selsator;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.fail;

/** The way in to the resume screens, and the taps they need, for the resume tests. */
public abstract class ResumeTestCase extends AppTestCase {

    /** Logs in as the seed's first user and opens "my resumes" from the drawer. */
    protected ResumeListActivity openMyResumes() {
        MainActivity main = logIn("test@example.com", "secret1");
        main.findViewById(R.id.resumeListLeftMenuButton).performClick();
        return next(main, ResumeListActivity.class);
    }

    /** The row of "my resumes" that shows the given position (or "Черновик" for a draft). */
    protected static View row(ResumeListActivity list, String position) {
        ViewGroup rows = list.findViewById(R.id.resumeList);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (position.contentEquals(((TextView) row.findViewById(R.id.resumePosition)).getText())) return row;
        }
        fail("no resume " + position);
        return null;
    }

    /** The text a view of a row or screen shows. */
    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The resume the server holds under the given id. */
    protected JSONObject stored(int id) throws Exception {
        JSONArray resumes = server.resumes();
        for (int i = 0; i < resumes.length(); i++) if (resumes.getJSONObject(i).getInt("id") == id) return resumes.getJSONObject(i);
        fail("no stored resume " + id);
        return null;
    }

    /** Opens the form of the resume with the given position through its row's edit button. */
    protected static ResumeFormActivity edit(ResumeListActivity list, String position) {
        row(list, position).findViewById(R.id.editButton).performClick();
        return next(list, ResumeFormActivity.class);
    }

    protected static ResumeFormActivity create(ResumeListActivity list) {
        list.findViewById(R.id.add_resume_button).performClick();
        return next(list, ResumeFormActivity.class);
    }

    /** The system's return to a screen that another one covered: it is stopped, then started again. */
    protected static void returnTo(Activity activity) {
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(activity);
        system.callActivityOnStop(activity);
        system.callActivityOnRestart(activity);
        system.callActivityOnStart(activity);
        system.callActivityOnResume(activity);
        settle();
    }

    /** Types into the text field a form holds in the given container. */
    protected static void type(Activity form, int container, String text) {
        ((EditText) form.findViewById(container).findViewById(R.id.editText)).setText(text);
    }

    /** The error shown on the text field in the given container ("" for none). */
    protected static String error(Activity form, int container) {
        CharSequence error = ((TextInputLayout) form.findViewById(container).findViewById(R.id.textInputLayout)).getError();
        return error == null ? "" : error.toString();
    }

    /** The error shown under a selector button, a radio group or a month and year pair. */
    protected static String errorText(Activity form, int container) {
        TextView error = form.findViewById(container).findViewById(R.id.errorText);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : "";
    }

    /** Taps the date field in the container and sets the date in the picker it opens (month from 0). */
    protected static void pickDate(Activity form, int container, int year, int month, int day) {
        form.findViewById(container).findViewById(R.id.editText).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Types a phone into the given row of the form's phones. */
    protected static void phone(Activity form, int row, String country, String code, String number) {
        View phone = ((ViewGroup) form.findViewById(R.id.phones)).getChildAt(row);
        ((EditText) phone.findViewById(R.id.editTextCountry)).setText(country);
        ((EditText) phone.findViewById(R.id.editTextCode)).setText(code);
        ((EditText) phone.findViewById(R.id.editTextNumber)).setText(number);
    }

    /** Ticks the radio button with the given label in the group the form holds in the container. */
    protected static void check(Activity form, int container, String label) {
        ViewGroup group = form.findViewById(container).findViewById(R.id.radioButtonGroup);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (label.contentEquals(((TextView) group.getChildAt(i)).getText())) {
                group.getChildAt(i).performClick();
                return;
            }
        }
        fail("no option " + label);
    }

    /** Chooses the item with the given label in a spinner the form holds in the container, as a finger does. */
    protected static void select(Activity form, int container, int spinnerId, String label) {
        Spinner spinner = form.findViewById(container).findViewById(spinnerId);
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                settle();
                return;
            }
        }
        fail("no option " + label);
    }

    /** Taps the selector button the form holds in the container and returns the screen it opens. */
    protected static <T extends Activity> T open(Activity form, int container, Class<T> screen) {
        form.findViewById(container).findViewById(R.id.searchButton).performClick();
        return next(form, screen);
    }

    /** What the selector button in the container shows. */
    protected static String shown(Activity form, int container) {
        return ((TextView) form.findViewById(container).findViewById(R.id.mainText)).getText().toString();
    }

    /** Taps the rows with these names in a tree selector, presses its OK button and returns to the form. */
    protected static void choose(Activity selector, Activity form, String... names) {
        ExpandableListView tree = selector.findViewById(R.id.expandableListView);
        for (String name : names) tap(tree, name);
        selector.findViewById(R.id.ok_button).performClick();
        returnTo(form);
    }

    /** Taps the rows with these names in a list selector (ResumeUniversalSelectorActivity). */
    protected static void pick(Activity selector, String... names) {
        ViewGroup rows = selector.findViewById(R.id.selectorListView);
        for (String name : names) {
            boolean found = false;
            for (int i = 0; i < rows.getChildCount() && !found; i++) {
                if (name.contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.nodeName)).getText())) {
                    rows.getChildAt(i).performClick();
                    found = true;
                }
            }
            if (!found) fail("no option " + name);
        }
    }

    /** Taps the row of an expandable list that shows the given name, as a finger on its text. */
    protected static void tap(ExpandableListView list, String name) {
        for (int position = 0; position < list.getCount(); position++) {
            View row = list.getAdapter().getView(position, null, list);
            if (name.contentEquals(((TextView) row.findViewById(R.id.nodeName)).getText())) {
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
        }
        fail("no row " + name);
    }

    /** Picks the item with the given text in the dialog on screen. */
    protected static void pickInDialog(String item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (item.contentEquals((CharSequence) items.getItemAtPosition(i))) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                settle();
                return;
            }
        }
        fail("no item " + item);
    }
}
