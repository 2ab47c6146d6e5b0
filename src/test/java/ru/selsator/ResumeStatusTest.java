/*
 * Robolectric tests for the status button and the update-time button on rows of "my resumes". Each
 * test finds a row by its position, taps a button, and checks the row's labels against the resume
 * the server stores.
 */
package ru.selsator;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A resume row's status button and its update-time button. */
public class ResumeStatusTest extends ResumeTestCase {

    /**
     * Choosing "Только по отклику" relabels the row at once and stores show_type "2" on the
     * server. The app's cached resume 101 gets the same label.
     */
    @Test
    public void theStatusButtonSetsWhoMaySeeTheResume() throws Exception {
        View cook = row(openMyResumes(), "Повар");
        cook.findViewById(R.id.statusButton).performClick();
        pickInDialog("Только по отклику");

        assertEquals("Только по отклику", text(cook, R.id.statusLabel));
        assertEquals("2", stored(101).getString("show_type"));
        assertEquals("Только по отклику", app.resumes.get("101").getJSONObject("currentShowSwitchLabel").getString("label"));
    }

    /**
     * A draft's status button opens no dialog, so getLatestDialog stays null, and its chevron is
     * hidden.
     */
    @Test
    public void aDraftOffersNoStatusChoice() {
        View draft = row(openMyResumes(), "Черновик");
        draft.findViewById(R.id.statusButton).performClick();

        assertEquals(View.GONE, draft.findViewById(R.id.statusChevron).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theUpdateButtonBumpsTheDate() throws Exception {
        ResumeListActivity list = openMyResumes();
        View driver = row(list, "Водитель-экспедитор");
        // Today's date in the row's dd.MM.yyyy form. The row must not show it before the tap, or
        // the later check would prove nothing.
        String today = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(new Date());
        assertTrue(!text(driver, R.id.actionTimeString).contains(today));

        driver.findViewById(R.id.updateTimeButton).performClick();
        settle();

        assertTrue(text(driver, R.id.actionTimeString).startsWith("Обновлено " + today));
        // bumpedUnixTime is in seconds, so the stored bump must lie within 60 seconds of the
        // current time.
        assertTrue(System.currentTimeMillis() / 1000 - stored(102).getLong("bumpedUnixTime") < 60);
        returnTo(list);
        assertTrue(text(row(list, "Водитель-экспедитор"), R.id.actionTimeString).startsWith("Обновлено " + today));
    }

    @Test
    public void aRefusedBumpBlanksTheDate() throws Exception {
        View driver = row(openMyResumes(), "Водитель-экспедитор");
        // The stored owner becomes user 2, so the bump for the logged-in user is refused, and the
        // row then shows an empty date rather than the old one.
        stored(102).put("userId", 2);

        driver.findViewById(R.id.updateTimeButton).performClick();
        settle();

        assertEquals("", text(driver, R.id.actionTimeString));
    }
}
