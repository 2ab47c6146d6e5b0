/*
 * Drives the account screens end to end under Robolectric against the local test server from
 * AppTestCase: registering, password recovery, logout, settings, the push token and a guest's
 * favourites. Each test clicks real views, calls settle() so the AsyncTasks and looper posts
 * finish, and then checks the screens, the server's stored users and the app's state. The helpers
 * read a field's text or error, the drawer's user line, the latest dialog and a stored user by
 * login.
 */
package ru.selsator;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.yandex.metrica.YandexMetrica;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account: register, recover a password, log out, settings and the push token (logging in: LoginTest). */
public class AccountTest extends AppTestCase {

    /**
     * Sets the text directly, with no typing events, then the test triggers the action it needs.
     */
    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String error(android.app.Activity screen, int id) {
        // getError is null when the field shows no error, so tests can assertNull for a field that
        // passed.
        CharSequence error = ((EditText) screen.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * The drawer line that shows the logged-in user's name and e-mail.
     */
    private static String drawerUser(MainActivity main) {
        return ((TextView) main.findViewById(R.id.userName)).getText().toString();
    }

    /**
     * Scans the server's user list in order and returns the first match by login, or null when no
     * user has it; tests use null to prove nothing was stored.
     */
    private JSONObject storedUser(String login) throws Exception {
        for (int i = 0; i < server.users().length(); i++)
            if (server.users().getJSONObject(i).getString("login").equals(login)) return server.users().getJSONObject(i);
        return null;
    }

    /**
     * The newest dialog shown by any screen, cast to the support AlertDialog the screens build.
     */
    private static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    // --- register

    @Test
    public void guestRegistersFromDrawerAndComesBackLoggedIn() throws Exception {
        // Cleared first because the recorded event list is shared, so the final assertion sees
        // only this test's events, in order.
        YandexMetrica.reportedEvents.clear();
        MainActivity main = launch();
        main.findViewById(R.id.registrationLeftMenuButton).performClick();
        UserRegisterActivity register = next(main, UserRegisterActivity.class);
        type(register, R.id.email, "new@example.com");
        ((EditText) register.findViewById(R.id.email)).onEditorAction(R.id.checkEmail);
        settle();
        assertTrue(register.findViewById(R.id.password).hasFocus());
        type(register, R.id.password, "secret5");
        type(register, R.id.fio, "Сидоров Пётр");
        register.findViewById(R.id.registerButton).performClick();
        settle();

        // Registration leads to FirstRunActivity and from there to the main screen.
        FirstRunActivity first = next(register, FirstRunActivity.class);
        main = next(first, MainActivity.class);
        assertEquals("Сидоров Пётр, new@example.com", drawerUser(main));
        // registerApp gave the new user the app's push token.
        assertEquals(app.appToken, storedUser("new@example.com").getString("appId"));
        assertEquals(Arrays.asList("clickRegistrationButton", "eventRegisterSuccessful"), YandexMetrica.reportedEvents);
    }

    @Test
    public void registrationSaysWhenTheEmailIsTaken() {
        // setup() runs create, start and resume, so the form is ready to use.
        UserRegisterActivity register = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
        type(register, R.id.email, "test@example.com");
        ((EditText) register.findViewById(R.id.email)).onEditorAction(R.id.checkEmail);
        settle();
        // The e-mail error is the message the server sent back for a taken address.
        assertEquals("Такой email уже используется", error(register, R.id.email));
    }

    @Test
    public void registrationRefusesMalformedEmailEmptyFieldsShortPasswordAndOneWordName() throws Exception {
        UserRegisterActivity register = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
        type(register, R.id.email, "new@example");
        // Only the e-mail is filled, with no domain ending, so just its error is checked at this
        // step.
        register.findViewById(R.id.registerButton).performClick();
        settle();
        assertEquals(register.getString(R.string.wrong_email), error(register, R.id.email));

        type(register, R.id.email, "new@example.com");
        register.findViewById(R.id.registerButton).performClick();
        settle();
        assertEquals(register.getString(R.string.fill_required_field), error(register, R.id.password));
        assertEquals(register.getString(R.string.fill_required_field), error(register, R.id.fio));

        // A four-character password and a one-word name each fail their own rule; both errors show
        // after one click.
        type(register, R.id.password, "abcd");
        type(register, R.id.fio, "Пётр");
        register.findViewById(R.id.registerButton).performClick();
        settle();
        assertEquals(register.getString(R.string.more_4_symbols), error(register, R.id.password));
        assertEquals(register.getString(R.string.enter_name), error(register, R.id.fio));
        // None of the refused attempts reached the server or logged anyone in.
        assertNull(storedUser("new@example.com"));
        assertFalse(app.user.isAuth());
    }

    // --- recover a password

    @Test
    public void knownEmailGetsTheSentDialogWhoseButtonReturnsToLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.sendPassButton).performClick();
        SendPassActivity sendPass = next(login, SendPassActivity.class);
        type(sendPass, R.id.email, "test@example.com");
        // The recovery form reuses the email_sign_in_button id for its send button.
        sendPass.findViewById(R.id.email_sign_in_button).performClick();
        settle();

        AlertDialog dialog = alert();
        assertEquals(sendPass.getString(R.string.email_sent_to_your_email), message(dialog));
        // The server records a mail link for the user when recovery succeeds.
        assertTrue(storedUser("test@example.com").has("mailLink"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The dialog's button finishes the recovery screen without starting another, so the login
        // screen below it comes back.
        assertTrue(sendPass.isFinishing());
        assertNull(shadowOf(sendPass).getNextStartedActivity());
    }

    @Test
    public void unknownEmailGetsTheServersMessage() {
        SendPassActivity sendPass = Robolectric.buildActivity(SendPassActivity.class).setup().get();
        type(sendPass, R.id.email, "nobody@example.com");
        sendPass.findViewById(R.id.email_sign_in_button).performClick();
        settle();
        assertEquals("Пользователь с таким e-mail не найден", message(alert()));
        // On an unknown address the screen stays open so the user can correct it.
        assertFalse(sendPass.isFinishing());
    }

    @Test
    public void emptyOrMalformedEmailIsRefusedBeforeSending() {
        SendPassActivity sendPass = Robolectric.buildActivity(SendPassActivity.class).setup().get();
        // The empty field is refused at once, before any request, so no settle() is needed here.
        sendPass.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(sendPass.getString(R.string.fill_required_field), error(sendPass, R.id.email));
        type(sendPass, R.id.email, "test@example");
        sendPass.findViewById(R.id.email_sign_in_button).performClick();
        settle();
        assertEquals(sendPass.getString(R.string.not_allowed_login_or_email), error(sendPass, R.id.email));
        // No dialog means neither refused e-mail was sent to the server.
        assertNull(ShadowDialog.getLatestDialog());
    }

    // --- log out

    @Test
    public void logoutForgetsTheTokenClearsTheUserAndShowsAGuestDrawer() throws Exception {
        MainActivity main = logIn("test@example.com", "secret1");
        // The token is read before logout so the test can use it afterwards.
        String token = app.user.getString("accessToken");
        assertFalse(app.searchHistory.isEmpty());
        main.findViewById(R.id.logoutLeftMenuButton).performClick();
        settle();

        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", token);
        // A direct request with the old token gets the server's 401, so logout revoked the token
        // on the server, not just in the app.
        String reply = Util.getJSONStringFromUrl(app.getString(R.string.baseUrl) + "/rest/user/resumes", "POST", params, app);
        assertEquals("401", new JSONObject(reply).getString("error"));
        assertFalse(app.user.isAuth());
        assertTrue(app.resumes.isEmpty());
        assertTrue(app.searchHistory.isEmpty());
        // The stored user is an empty JSON object after logout.
        assertEquals("{}", Util.getStringFromLocalStorage("user", app));
        // Logout restarts the main screen, whose drawer must show the guest's login entry and hide
        // the avatar block.
        main = next(main, MainActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.loginLeftMenuButton).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.authUserAvatarBlock).getVisibility());
    }

    // --- settings

    @Test
    public void pushSwitchShowsTheStoredSettingAndStoresAToggle() throws Exception {
        MainActivity main = logIn("test@example.com", "secret1");
        main.findViewById(R.id.settingsLeftMenuButton).performClick();
        SettingsActivity settings = next(main, SettingsActivity.class);
        SwitchCompat push = (SwitchCompat) settings.findViewById(R.id.pushSubscribeCheckBox);
        // The switch starts checked, as the test user's stored setting.
        assertTrue(push.isChecked());
        push.performClick();
        settle();
        // One toggle turns off the stored vacanciesByResume push setting on the server.
        assertFalse(storedUser("test@example.com").getJSONObject("settings").getJSONObject("pushes").getBoolean("vacanciesByResume"));
    }

    @Test
    public void guestOpeningSettingsIsSentToMain() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Without a login, the settings screen sends the user to the main screen at once.
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    // --- push token

    @Test
    public void aRefreshedTokenIsKeptAndSentAtTheNextStart() throws Exception {
        logIn("test@example.com", "secret1");
        // commit() writes the preference synchronously, so the refresh below reads the new token.
        app.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE).edit().putString("token", "refreshed-token").commit();
        Robolectric.setupService(MyInstanceIDListenerService.class).onTokenRefresh();
        assertEquals("refreshed-token", app.appToken);
        // A fresh start sends the kept token to the server as the user's appId.
        launch();
        assertEquals("refreshed-token", storedUser("test@example.com").getString("appId"));
    }

    // --- a guest's own data across starts

    @Test
    public void guestFavoriteSurvivesARestart() {
        launch();
        // Opened with vacancy id "3" and no login, so the favourite belongs to the guest.
        VacancyActivity vacancy = Robolectric.buildActivity(VacancyActivity.class, new Intent().putExtra("vacancyId", "3")).setup().get();
        settle();
        ((View) vacancy.findViewById(R.id.favoriteButtonIcon).getParent()).performClick();
        settle();

        MainActivity main = launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.favoriteVacanciesLeftMenuWrapper).getVisibility());
        // After a new launch the drawer shows the favourites entry with a count of one.
        assertEquals("1", ((TextView) main.findViewById(R.id.favoriteVacanciesLeftMenuCount)).getText().toString());
    }
}
