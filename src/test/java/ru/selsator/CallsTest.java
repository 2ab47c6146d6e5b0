/*
 * Robolectric test of calling an employer from a vacancy. A tap on a phone row must start a dial
 * intent with that number. A faked call-log cursor then lets the row show when the user last
 * called. A second call from another vacancy makes the drawer count 2 and the history screen list
 * both vacancies. The steps must run in this order: the cursor is registered after the dial, and
 * the activity is paused and resumed so that it reads the log again.
 */
package ru.selsator;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calls: a phone of the vacancy opens the dialer; the calls history and its drawer entry. */
public class CallsTest extends VacancyTestCase {

    @Test
    public void callEmployer() {
        launch();
        // Vacancy 3 has at least two phone rows, and row 1 holds the number that the log entry
        // below repeats.
        ActivityController<VacancyActivity> controller = openVacancy(3);
        VacancyActivity vacancy = controller.get();
        ViewGroup phones = vacancy.findViewById(R.id.resumeList);

        phones.getChildAt(1).findViewById(R.id.phoneButton).performClick();
        // getNextStartedActivity hands back the intent the click started, so the dial is checked
        // without any dialer running.
        Intent dial = shadowOf(vacancy).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+7 (933) 203-33-43", dial.getDataString());

        // The user places the call from the dialer, which logs it; each query reads the log from its start.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        // Without the rewind to -1, a later query would continue from where the previous read
        // stopped and find no rows left.
        RoboCursor callLog = new RoboCursor() {
            @Override
            public void setQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                moveToPosition(-1);
            }
        };
        callLog.setColumnNames(Arrays.asList(CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE));
        // The number is the same text the dial intent carried, and the date is the current time,
        // so the label must read "Сегодня".
        callLog.setResults(new Object[][]{{"+7 (933) 203-33-43", String.valueOf(CallLog.Calls.OUTGOING_TYPE), String.valueOf(System.currentTimeMillis())}});
        shadowOf(vacancy.getContentResolver()).setCursor(CallLog.Calls.CONTENT_URI, callLog);
        // Pausing and resuming makes the screen read the log again; the phone rows are looked up
        // afresh afterwards.
        controller.pause().resume();
        settle();
        phones = vacancy.findViewById(R.id.resumeList);
        assertTrue(text(phones.getChildAt(1), R.id.phoneLastCall).startsWith("Вы звонили: Сегодня, "));

        VacancyActivity other = openVacancy(1).get();
        ((ViewGroup) other.findViewById(R.id.resumeList)).getChildAt(0).findViewById(R.id.phoneButton).performClick();

        // Two dial taps were made, one in vacancy 3 and one in vacancy 1, and the drawer must
        // count both.
        MainActivity main = launch();
        assertEquals("2", text(main, R.id.callsHistoryLeftMenuCount));
        main.findViewById(R.id.callsHistoryLeftMenuButton).performClick();
        CallsHistoryActivity history = next(main, CallsHistoryActivity.class);
        // The call made last, from vacancy 1 ("Повар горячего цеха"), must come before the earlier
        // one from vacancy 3.
        assertEquals(Arrays.asList("Повар горячего цеха", "Товаровед"), names(history));
    }
}
