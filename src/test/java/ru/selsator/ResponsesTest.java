/*
 * Covers responding to a vacancy with a resume and listing the user's responses, checked against
 * the fake server's stored responses. responseForm opens the form from a vacancy screen, and send
 * submits it and settles. Tests then read what reached server.responses() or what the vacancy,
 * main and responses screens show. The counts rely on the test account starting with two
 * responses, as siteLinkOpensMyResponses shows.
 */
package ru.selsator;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Responding to a vacancy with a resume, and the list of my responses. */
public class ResponsesTest extends VacancyTestCase {

    /**
     * Clicks the vacancy's response button and returns the UserResponseActivity it started. For a
     * guest the same click leads to login instead.
     */
    private static UserResponseActivity responseForm(VacancyActivity vacancy) {
        vacancy.findViewById(R.id.responseButton).performClick();
        return next(vacancy, UserResponseActivity.class);
    }

    private static void send(UserResponseActivity form) {
        form.findViewById(R.id.responseButton).performClick();
        // Calling settle() after the click lets the submission finish before the caller inspects
        // the form or the server.
        settle();
    }

    @Test
    public void respond() throws Exception {
        logIn("test@example.com", "secret1");
        ActivityController<VacancyActivity> vacancy = openVacancy(3);
        UserResponseActivity form = responseForm(vacancy.get());

        Spinner resumes = form.findViewById(R.id.spinner);
        // The spinner has two entries, with the resume to pick at position 1.
        assertEquals(2, resumes.getCount());
        assertEquals("Водитель-экспедитор", resumes.getItemAtPosition(1));
        resumes.setSelection(1);
        settle();
        ((EditText) form.findViewById(R.id.additionalInfo)).setText("Есть права категории C");
        ((CompoundButton) form.findViewById(R.id.subscribeCheckBox)).setChecked(true);
        send(form);

        assertTrue(form.isFinishing());
        // The response just sent is the last element of server.responses().
        JSONObject sent = server.responses().getJSONObject(server.responses().length() - 1);
        assertEquals(3, sent.getInt("vacancyId"));
        // Choosing Водитель-экспедитор sends resume id 102, and the checked subscribe box goes out
        // as the string "1".
        assertEquals(102, sent.getInt("resumeId"));
        assertEquals("Есть права категории C", sent.getString("comment"));
        assertEquals("1", sent.getString("subscribe"));

        // The test pauses and resumes the vacancy screen so that it shows the new response in its
        // placeholder.
        vacancy.pause().resume();
        settle();
        ViewGroup placeHolder = vacancy.get().findViewById(R.id.responseResumesPlaceHolder);
        // unixTime is in seconds, so it is multiplied by 1000 for Date. Formatted as dd.MM.yyyy
        // HH:mm, it must match the line under the resume name.
        String date = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(new Date(sent.getLong("unixTime") * 1000));
        assertEquals("Отправлено резюме Водитель-экспедитор\n" + date, text(placeHolder.getChildAt(0), R.id.responseText));
    }

    @Test
    public void noFittingResumeIsSaid() {
        logIn("petrova@example.com", "qwerty5");

        UserResponseActivity form = responseForm(openVacancy(3).get());

        assertEquals(app.getString(R.string.you_cant_response_for_this_vacancy), text(form, R.id.main_resume_title));
    }

    @Test
    public void guestIsSentToLogin() throws Exception {
        launch();
        VacancyActivity vacancy = openVacancy(3).get();

        vacancy.findViewById(R.id.responseButton).performClick();

        LoginActivity login = next(vacancy, LoginActivity.class);
        // The default is true, so the extra must be present and set to false for this to pass.
        assertFalse(login.getIntent().getBooleanExtra("returnToMainActivity", true));
        // After login the app is set to go to the response form, with vacancy 3's JSON kept in
        // returnBundle under vacancyString.
        assertEquals(UserResponseActivity.class, app.returnActivityClass);
        assertEquals(3, new JSONObject(app.returnBundle.getString("vacancyString")).getInt("id"));
    }

    @Test
    public void refusedResponseKeepsTheForm() {
        logIn("test@example.com", "secret1");
        // Both forms are opened before either is sent, so the second submission is for a vacancy
        // already responded to.
        UserResponseActivity first = responseForm(openVacancy(3).get());
        UserResponseActivity second = responseForm(openVacancy(3).get());
        send(first);

        send(second);

        assertFalse(second.isFinishing());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Попробуйте повторить попытку позже", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // Two stored responses plus the first submission give 3; the refused one adds nothing, and
        // its form stays open behind the alert.
        assertEquals(3, server.responses().length());
    }

    @Test
    public void myResponsesListTheVacanciesRespondedTo() {
        logIn("test@example.com", "secret1");
        send(responseForm(openVacancy(3).get()));
        send(responseForm(openVacancy(4).get()));

        MainActivity main = launch();
        // Two existing responses plus the two just sent make the menu count 4.
        assertEquals("4", text(main, R.id.responseVacanciesLeftMenuCount));
        main.findViewById(R.id.responseVacanciesLeftMenuButton).performClick();
        ResponsesActivity responses = next(main, ResponsesActivity.class);

        assertEquals(app.getString(R.string.my_responses), text(responses, R.id.toolbarTitle));
        // The two new responses come first, ahead of the two existing ones, and both are dated
        // today.
        assertEquals(Arrays.asList("Повар", "Товаровед", "Повар горячего цеха", "Водитель-экспедитор"), names(responses));
        assertTrue(text(row(responses, 0), R.id.publicTime).startsWith(app.getString(R.string.today) + ", "));
        assertTrue(text(row(responses, 1), R.id.publicTime).startsWith(app.getString(R.string.today) + ", "));
    }

    @Test
    public void siteLinkOpensMyResponses() {
        logIn("test@example.com", "secret1");

        // A site URL made of baseUrl plus /cabinet/response, sent as ACTION_VIEW, opens the
        // responses list directly.
        ResponsesActivity responses = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse(app.getString(R.string.baseUrl) + "/cabinet/response")), ResponsesActivity.class);

        assertEquals(Arrays.asList("Повар горячего цеха", "Водитель-экспедитор"), names(responses));
    }
}
