/*
 * Tests that links to pages of the site open the matching screens of the app. follow() builds an
 * ACTION_VIEW intent for baseUrl plus a path, hands it to FirstRunActivity, sets that activity up
 * and settles. Tests then check which screen it started, that the screen can return to the main
 * screen, and how authLogin and authKey parameters in the link log the user in.
 */
package ru.selsator;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Links to the site's pages open the app's screens (FirstRunActivity as the VIEW handler). */
public class SiteLinksTest extends VacancyTestCase {

    /**
     * Query string appended to links so that following one logs the test user in.
     */
    private static final String AUTH = "authLogin=test@example.com&authKey=5f4bca6594d8303c3d7699ca9b683582";

    @Test
    public void vacancyLinkOpensItAndBackReturnsToMain() {
        VacancyActivity vacancy = openVacancy(5).get();
        assertEquals("Официант", text(vacancy, R.id.name));

        vacancy.onBackPressed();
        // Back from a screen opened by a link must lead to the main screen, not out of the app.
        next(vacancy, MainActivity.class);
    }

    @Test
    public void sectionLinksOpenTheirScreensWithWayBackToMain() {
        // Each pair is a site path and the screen it has to open.
        Object[][] links = {
                {"/vacancy/favorites", FavoritesActivity.class},
                {"/vacancy", CategoryListActivity.class},
                {"/cabinet/response", ResponsesActivity.class},
                {"/cabinet/resume", ResumeListActivity.class}};
        for (Object[] link : links) {
            Intent started = shadowOf(follow((String) link[0])).getNextStartedActivity();
            assertEquals(((Class<?>) link[1]).getName(), started.getComponent().getClassName());
            // The default false makes the check fail when the extra is missing, not only when it
            // is false.
            assertTrue(started.getBooleanExtra("returnToMainActivity", false));
        }
    }

    @Test
    public void linkWithAuthKeyLogsInThenOpensVacancy() {
        VacancyActivity vacancy = next(follow("/vacancy/5?" + AUTH), VacancyActivity.class);
        // The user data must be loaded by the time the vacancy opens, so login runs first.
        assertEquals("Иванов Иван Иванович", app.user.optString("name"));
        assertEquals("Официант", text(vacancy, R.id.name));
    }

    @Test
    public void mailedLinkWithAuthKeyLogsInThenOpensResumes() {
        next(follow("/cabinet/resume?" + AUTH), ResumeListActivity.class);
        assertTrue(app.user.isAuth());
    }

    @Test
    public void linkWithAStaleAuthKeyStillLeavesTheSplash() {
        // Replacing the key's leading characters makes it stop matching. The start then falls back
        // to the main screen and leaves the user logged out.
        next(follow("/vacancy/5?" + AUTH.replace("5f2b", "0000")), MainActivity.class);
        assertFalse(app.user.isAuth());
    }

    private FirstRunActivity follow(String path) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.baseUrl) + path));
        // setup() runs the activity through create, start and resume, and settle() lets the link
        // handling finish before the caller reads what was started.
        FirstRunActivity first = Robolectric.buildActivity(FirstRunActivity.class, link).setup().get();
        settle();
        return first;
    }
}
