/*
 * Robolectric tests of favourites. A logged-in user's stars go to the server's favorites array for
 * user 0, whose order the tests read back after each toggle. A guest's stars stay on the device,
 * in app.user. Stars are toggled from the vacancy screen, from a row of FavoritesActivity and from
 * the response form's footer, and the tests check the drawer count, the listed names, row
 * recycling, the empty state after pull-to-refresh, and hiding the drawer entry when nothing is
 * starred.
 */
package ru.selsator;

import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** Favourites: the star on list rows, on the vacancy and on the response form, FavoritesActivity and the drawer's count. */
public class FavoritesTest extends VacancyTestCase {

    private static void star(View icon) {
        ((View) icon.getParent()).performClick();
        settle();
    }

    @Test
    public void loggedInStarsAreKeptOnServerAndListed() throws Exception {
        logIn("test@example.com", "secret1");
        VacancyActivity vacancy = openVacancy(3).get();

        star(vacancy.findViewById(R.id.favoriteButtonIcon));
        // User 0 already has [1,15,71]; starring vacancy 3 puts it in front.
        assertEquals("[3,1,15,71]", server.users().getJSONObject(0).getJSONArray("favorites").toString());

        vacancy.findViewById(R.id.favoriteVacanciesLeftMenuButton).performClick();
        FavoritesActivity favorites = next(vacancy, FavoritesActivity.class);
        assertEquals("4", text(favorites, R.id.favoriteVacanciesLeftMenuCount));
        // The names follow the ids 3, 1, 15, 71 in the order the server keeps them.
        assertEquals(Arrays.asList("Товаровед", "Повар горячего цеха", "Сантехник", "Инженер техподдержки"), names(favorites));
        ListView list = favorites.findViewById(R.id.actualVacancies);
        // Row 1, which showed photos, is passed as the view to reuse for position 3. The hidden
        // vacancy must still turn its photo scroller off, or the reused row would keep showing
        // photos.
        View hidden = list.getAdapter().getView(3, row(favorites, 1), list);
        assertEquals("a hidden vacancy in a row that showed photos", View.GONE, hidden.findViewById(R.id.photoGuideFrameScroller).getVisibility());

        // Row 0 is vacancy 3; unstarring it drops the id and leaves the order of the rest.
        star(row(favorites, 0).findViewById(R.id.favoriteButtonIcon));
        assertEquals("[1,15,71]", server.users().getJSONObject(0).getJSONArray("favorites").toString());

        // Position 1 and item id 1 both point at vacancy 1, "Повар горячего цеха".
        list.performItemClick(row(favorites, 1), 1, 1);
        VacancyActivity listed = next(favorites, VacancyActivity.class);
        assertEquals("Повар горячего цеха", text(listed, R.id.name));

        listed.findViewById(R.id.responseButton).performClick();
        // The footer star of the response form for vacancy 1 removes it too, leaving [15,71].
        star(next(listed, UserResponseActivity.class).findViewById(R.id.favoriteFooterButton));
        assertEquals("[15,71]", server.users().getJSONObject(0).getJSONArray("favorites").toString());
    }

    @Test
    public void rowsAPullBringsToAnEmptyListOpen() throws Exception {
        MainActivity main = logIn("test@example.com", "secret1");
        JSONObject user = server.users().getJSONObject(0);
        // The original array is kept aside so it can be put back after the empty state has been
        // seen.
        JSONArray starred = user.getJSONArray("favorites");
        user.put("favorites", new JSONArray());
        main.findViewById(R.id.favoriteVacanciesLeftMenuButton).performClick();
        FavoritesActivity favorites = next(main, FavoritesActivity.class);
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.emptySearchLayout).getVisibility());

        user.put("favorites", starred);
        ((VacancySearchFragment) favorites.getSupportFragmentManager().findFragmentById(R.id.content_frame)).onRefresh();
        settle();
        ListView list = favorites.findViewById(R.id.actualVacancies);
        // With [1,15,71] back, row 0 is vacancy 1.
        list.performItemClick(row(favorites, 0), 0, 0);
        assertEquals("Повар горячего цеха", text(next(favorites, VacancyActivity.class), R.id.name));
    }

    @Test
    public void guestStarsAreKeptOnTheDevice() {
        launch();
        star(openVacancy(3).get().findViewById(R.id.favoriteButtonIcon));
        // As a guest, the star is kept in app.user's favourites and nothing goes to a server.
        assertEquals("[3]", Arrays.toString(app.user.getFavorites()));

        MainActivity main = launch();
        assertEquals("1", text(main, R.id.favoriteVacanciesLeftMenuCount));
        main.findViewById(R.id.favoriteVacanciesLeftMenuButton).performClick();
        ActivityController<FavoritesActivity> controller = nextController(main, FavoritesActivity.class);
        FavoritesActivity favorites = controller.get();
        assertEquals(Arrays.asList("Товаровед"), names(favorites));

        star(row(favorites, 0).findViewById(R.id.favoriteButtonIcon));
        // Unstarring the only favourite and resuming must hide the drawer entry, not merely show a
        // count of 0.
        controller.pause().resume();
        assertEquals(View.GONE, favorites.findViewById(R.id.favoriteVacanciesLeftMenuWrapper).getVisibility());
    }
}
