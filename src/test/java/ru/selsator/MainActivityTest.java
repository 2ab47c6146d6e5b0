/*
 * Robolectric tests of the home screen. Searches start from the request field by the button or by
 * the keyboard's search action; MainActivity's lifecycle is driven through its controller so that
 * the history is read again on return. The search history is checked newest first, stored on the
 * server for a logged-in user and cleared there as well. The tests also check the new-vacancies
 * list by publication age and the resume rows, whose button lists matching vacancies and whose
 * counter hides once they are seen.
 */
package ru.selsator;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen: keyword search, search history, new vacancies and the user's resumes. */
public class MainActivityTest extends VacancyTestCase {

    @Test
    public void guestSearchesByKeywordAndFindsItInHistoryOnReturn() {
        // The app starts from FirstRunActivity with ACTION_MAIN, as a launcher does, and
        // nextController then gives the MainActivity it starts.
        FirstRunActivity first = Robolectric.buildActivity(FirstRunActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        settle();
        ActivityController<MainActivity> controller = nextController(first, MainActivity.class);
        MainActivity main = controller.get();
        // A guest has no resumes and no history, so both blocks are hidden.
        assertEquals(View.GONE, main.findViewById(R.id.resume_list_fragment).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.searchHistoryHeader).getVisibility());

        main.findViewById(R.id.searchButton).performClick();
        assertNull("an empty query starts nothing", shadowOf(main).getNextStartedActivity());

        EditText request = main.findViewById(R.id.searchRequest);
        request.setText("водитель");
        // The keyboard's search action starts the search just as the button does.
        request.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Main is paused and stopped, as it is when the results screen covers it, so restarting it
        // later makes it read the history again.
        controller.pause().stop();
        VacancySearchActivity results = next(main, VacancySearchActivity.class);
        assertEquals("Найдено 5 вакансий", text(results, R.id.toolbarSubTitle));

        results.onBackPressed();
        // Back from the results, main goes through restart, start and resume, and the query it
        // just ran must head the history.
        controller.restart().start().resume();
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.searchHistoryHeader).getVisibility());
        ViewGroup history = main.findViewById(R.id.searchHistory);
        assertEquals(View.VISIBLE, history.getVisibility());
        assertEquals("водитель", ((TextView) history.getChildAt(0)).getText().toString());
    }

    @Test
    public void userSearchHistoryIsKeptNewestFirstRepeatedAndCleared() {
        MainActivity main = logIn("test@example.com", "secret1");
        assertEquals(3, ((ViewGroup) main.findViewById(R.id.resumeList)).getChildCount());
        ViewGroup history = main.findViewById(R.id.searchHistory);
        assertEquals("повар", ((TextView) history.getChildAt(0)).getText().toString());

        EditText request = main.findViewById(R.id.searchRequest);
        request.setText("водитель");
        main.findViewById(R.id.searchButton).performClick();
        VacancySearchActivity results = next(main, VacancySearchActivity.class);
        // The drawer's new-search entry opens a fresh MainActivity; the new query goes to the top
        // and "повар" moves to second place.
        results.findViewById(R.id.newSearchLeftMenuButton).performClick();
        main = next(results, MainActivity.class);
        history = main.findViewById(R.id.searchHistory);
        assertEquals("водитель", ((TextView) history.getChildAt(0)).getText().toString());
        assertEquals("повар", ((TextView) history.getChildAt(1)).getText().toString());
        // The server keeps both entries, so the history is stored per user and not only on the
        // device.
        assertEquals(2, server.users().optJSONObject(0).optJSONArray("searchHistory").length());

        // Tapping a history entry reruns that query.
        history.getChildAt(1).performClick();
        results = next(main, VacancySearchActivity.class);
        assertEquals("Найдено 5 вакансий", text(results, R.id.toolbarSubTitle));
        assertEquals(5, ((ListView) results.findViewById(R.id.actualVacancies)).getAdapter().getCount());

        // main here is the screen opened at 701; clearing empties the row list, hides the header
        // and empties the server's copy.
        main.findViewById(R.id.clearSearchHistoryButton).performClick();
        settle();
        assertEquals(View.GONE, main.findViewById(R.id.searchHistoryHeader).getVisibility());
        assertEquals(0, history.getChildCount());
        assertEquals(0, server.users().optJSONObject(0).optJSONArray("searchHistory").length());
    }

    @Test
    public void newVacanciesEntryListsOnlyRecentOnes() {
        MainActivity main = launch();
        main.findViewById(R.id.newVacanciesButton).performClick();
        NewVacanciesActivity screen = next(main, NewVacanciesActivity.class);
        ListView list = screen.findViewById(R.id.actualVacancies);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            ids.add(((JSONObject) list.getAdapter().getItem(i)).optInt("id"));
        // Published 3 and 21 hours ago: listed; 26 hours ago: not.
        assertTrue(ids.contains(1) && ids.contains(15));
        assertFalse(ids.contains(2) || ids.contains(41));
    }

    @Test
    public void resumeButtonListsMatchingVacanciesAndResetsItsCounter() {
        MainActivity main = logIn("test@example.com", "secret1");
        // The row is found by the position text, so the test does not depend on the order of the
        // resumes.
        View row = resumeRow(main, "Повар");
        // The counter shows how many new matching vacancies the resume has: 1 here.
        assertEquals("1", ((TextView) row.findViewById(R.id.vacanciesByResumeCounter)).getText().toString());
        row.findViewById(R.id.vacanciesByResumeButton).performClick();

        VacancySearchActivity results = next(main, VacancySearchActivity.class);
        assertEquals("Повар", text(results, R.id.toolbarTitle));
        assertEquals(Arrays.asList("Повар горячего цеха", "\u2022 Повар горячего цеха"), names(results));
        results.findViewById(R.id.newSearchLeftMenuButton).performClick();
        main = next(results, MainActivity.class);
        // INVISIBLE, not GONE, so the counter keeps its place in the row layout.
        assertEquals(View.INVISIBLE, resumeRow(main, "Повар").findViewById(R.id.vacanciesByResumeCounter).getVisibility());
    }

    private static View resumeRow(MainActivity main, String position) {
        ViewGroup list = main.findViewById(R.id.resumeList);
        // Only the rows are scanned, since the resume list is a ViewGroup whose children are the
        // rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.resumePosition)).getText().toString().equals(position)) return row;
        }
        // An AssertionError naming the resume fails the test with a clear message if no row
        // matches.
        throw new AssertionError("no resume " + position);
    }
}
