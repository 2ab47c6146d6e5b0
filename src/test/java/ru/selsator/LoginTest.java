/*
 * Robolectric tests of LoginActivity. The fields are filled through type, and error reads the
 * message an EditText shows. A successful login finishes the login screen, goes through
 * FirstRunActivity and lands either on MainActivity or, when the guest came from a vacancy's
 * respond button, on that vacancy's response form. A failed or refused login leaves the user
 * logged out, with errors on the fields and no screen started.
 */
package ru.selsator;

import android.content.Intent;
import android.support.v7.widget.AppCompatSpinner;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in with e-mail and password (LoginActivity). */
public class LoginTest extends AppTestCase {

    private static void type(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
    }

    private static CharSequence error(LoginActivity login, int id) {
        // Returns the error the field shows, or null when it has none.
        return ((EditText) login.findViewById(id)).getError();
    }

    @Test
    public void knownUserLogsInFromDrawerAndDrawerShowsThem() throws Exception {
        MainActivity main = launch();
        // The drawer's login entry is the way in for a logged-in-from-main flow.
        main.findViewById(R.id.loginLeftMenuButton).performClick();
        LoginActivity login = next(main, LoginActivity.class);
        type(login, "test@example.com", "secret1");
        login.findViewById(R.id.email_sign_in_button).performClick();
        settle();

        // A successful login finishes the login screen and passes through FirstRunActivity before
        // main.
        assertTrue(login.isFinishing());
        FirstRunActivity first = next(login, FirstRunActivity.class);
        main = next(first, MainActivity.class);
        // The drawer header shows the full name and the e-mail, separated by a comma.
        assertEquals("Иванов Иван Иванович, test@example.com",
                ((TextView) main.findViewById(R.id.userName)).getText().toString());
        // The push token went to the server with the login.
        JSONObject stored = server.users().getJSONObject(0);
        // appId stored for user 0 must equal the app's push token.
        assertEquals(app.appToken, stored.getString("appId"));
    }

    @Test
    public void wrongPasswordShowsErrorAndStaysLoggedOut() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, "test@example.com", "wrong-password");
        ((EditText) login.findViewById(R.id.password)).onEditorAction(R.id.login);
        settle();

        // The error goes on the password field, and the user must stay logged out, with the login
        // screen open and no activity started.
        assertEquals(login.getString(R.string.not_allowed_login_or_email), error(login, R.id.password).toString());
        assertFalse(app.user.isAuth());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void guestRespondLogsInAndLandsOnResponseFormOfThatVacancy() throws Exception {
        launch();
        // The vacancy is opened directly, as a guest, with only the vacancyId extra "3".
        VacancyActivity vacancy = Robolectric.buildActivity(VacancyActivity.class,
                new Intent().putExtra("vacancyId", "3")).setup().get();
        settle();
        vacancy.findViewById(R.id.responseButton).performClick();
        LoginActivity login = next(vacancy, LoginActivity.class);
        type(login, "test@example.com", "secret1");
        login.findViewById(R.id.email_sign_in_button).performClick();
        settle();

        FirstRunActivity first = next(login, FirstRunActivity.class);
        UserResponseActivity response = next(first, UserResponseActivity.class);
        // The response form gets the vacancy as a JSON string in the vacancyString extra, and its
        // id must be "3".
        assertEquals("3", new JSONObject(response.getIntent().getStringExtra("vacancyString")).getString("id"));
        // After the login the response form's spinner has items to choose from.
        assertTrue(((AppCompatSpinner) response.findViewById(R.id.spinner)).getCount() > 0);
    }

    @Test
    public void guestWhoBacksOutOfLoginLandsOnMainAtTheNextLogin() {
        launch();
        VacancyActivity vacancy = Robolectric.buildActivity(VacancyActivity.class,
                new Intent().putExtra("vacancyId", "3")).setup().get();
        settle();
        vacancy.findViewById(R.id.responseButton).performClick();
        // Backing out of the login that the respond button opened must drop the return to that
        // vacancy.
        next(vacancy, LoginActivity.class).onBackPressed();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, "test@example.com", "secret1");
        login.findViewById(R.id.email_sign_in_button).performClick();
        settle();
        // A later login from a fresh login screen therefore goes to main and not to the response
        // form.
        next(next(login, FirstRunActivity.class), MainActivity.class);
    }

    @Test
    public void formRefusesEmptyFieldsThenMalformedEmailAndShortPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With both fields empty, each gets the required-field error.
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(login.getString(R.string.fill_required_field), error(login, R.id.email).toString());
        assertEquals(login.getString(R.string.fill_required_field), error(login, R.id.password).toString());

        // "test@example" fails the e-mail check, and the 4-character "abcd" fails the length
        // check.
        type(login, "test@example", "abcd");
        login.findViewById(R.id.email_sign_in_button).performClick();
        settle();
        assertEquals(login.getString(R.string.not_allowed_login_or_email), error(login, R.id.email).toString());
        assertEquals(login.getString(R.string.more_4_symbols), error(login, R.id.password).toString());
        // No dialog appears and the user stays logged out: the form is refused before any login is
        // attempted.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(app.user.isAuth());
    }
}
