/*
 * Tests the app's start from the launcher to the main screen. It checks how a logged-in user is
 * restored online and offline, and that selector options are fetched once and then read from local
 * storage. It also checks that the selector trees are built whatever order their items arrive in,
 * and that a failed token refresh keeps the user. Some tests change the server fixture or the
 * cached "formOptions" string between two launches so the second start runs on the changed data.
 */
package ru.selsator;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestCase {

    @Test
    public void launcherStartReachesMainActivityWithDrawer() {
        MainActivity main = launch();
        assertNotNull(main.findViewById(R.id.drawer_layout));
    }

    @Test
    public void loggedInStartRestoresUserFromRefreshAndOpensMainOnce() {
        MainActivity main = logIn("test@example.com", "secret1");
        // Restoring the user must not start the main screen a second time, so no later start may
        // be recorded.
        assertNull("MainActivity started again", shadowOf(app).getNextStartedActivity());
        assertEquals("Иванов Иван Иванович, test@example.com", text(main, R.id.userName));
        assertEquals("3", text(main, R.id.favoriteVacanciesLeftMenuCount));
        // The drawer lists the user's three resumes, and the first history entry is the fixture's
        // query.
        assertEquals(3, ((ViewGroup) main.findViewById(R.id.resumeList)).getChildCount());
        assertEquals("повар", text(((ViewGroup) main.findViewById(R.id.searchHistory)).getChildAt(0)));
    }

    @Test
    public void offlineStartUsesCachedUserAndHistoryNewestFirst() throws Exception {
        // The new entry is appended last on the server. The offline check below expects it first,
        // so history is shown newest first.
        server.users().getJSONObject(0).getJSONArray("searchHistory")
                .put(new JSONObject("{\"additionalText\":\"<b>водитель</b>\",\"query\":{\"request\":\"водитель\"}}"));
        logIn("test@example.com", "secret1");

        // Once the network is gone the second launch can only use what the first one cached.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = launch();
        assertEquals("Иванов Иван Иванович, test@example.com", text(main, R.id.userName));
        ViewGroup history = main.findViewById(R.id.searchHistory);
        assertEquals("водитель", text(history.getChildAt(0)));
        assertEquals("повар", text(history.getChildAt(1)));
    }

    @Test
    public void selectorOptionsAreLoadedOnceThenTakenFromCache() {
        launch();
        assertEquals("Полная занятость", app.formOptions.get("worktime").get("1"));
        String cached = Util.getStringFromLocalStorage("formOptions", app);
        // The cache is edited between launches. Seeing the edited text after the second launch
        // shows that the options were not fetched again.
        Util.putStringInLocalStorage("formOptions", cached.replace("Полная занятость", "Из кэша"), app);
        launch();
        assertEquals("Из кэша", app.formOptions.get("worktime").get("1"));
    }

    @Test
    public void selectorChildrenListedBeforeTheirRootAreKept() throws Exception {
        launch();
        JSONObject options = new JSONObject(Util.getStringFromLocalStorage("formOptions", app));
        for (String key : new String[]{"geoplaces", "categories"}) {
            JSONArray items = options.getJSONArray(key);
            // JSONArray.remove(0) returns the removed item, and put() appends it, so the first
            // root moves to the end, after its children.
            items.put(items.remove(0)); // the first root now comes after its children
        }
        Util.putStringInLocalStorage("formOptions", options.toString(), app);
        launch();
        // Each tree maps a parent id to the ids of its children. The child has to be kept even
        // though it was read before its parent.
        assertTrue(app.geoplacesTree.get("1").contains("11"));
        assertTrue(app.categoriesTree.get("1").contains("101"));
        assertTrue(app.categoriesWithOutExperienceTree.get("1").contains("101"));
    }

    @Test
    public void failedTokenRefreshKeepsTheUserAndOpensMain() {
        logIn("test@example.com", "secret1");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The connection drops after the start has seen it, so the refresh request fails.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            shadowOf(connectivity).setActiveNetworkInfo(null);
            task.run();
            shadowOf(connectivity).setActiveNetworkInfo(network);
        });
        FirstRunActivity first = Robolectric.buildActivity(FirstRunActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        settle();
        // The direct executor is put back so that tasks started later run without the network
        // being switched off.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity main = next(first, MainActivity.class);
        assertTrue(app.user.isAuth());
        assertEquals("Иванов Иван Иванович, test@example.com", text(main, R.id.userName));
    }

    private static String text(android.app.Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    /**
     * The cast assumes the view is a TextView.
     */
    private static String text(android.view.View view) {
        return ((TextView) view).getText().toString();
    }
}
