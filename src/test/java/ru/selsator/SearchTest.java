/*
 * Tests vacancy search, both by typed keyword and by the parameters on the advanced search screen,
 * and then paging through the results. advancedSearch() launches the main screen and opens the
 * advanced search, returning its controller so a test can drive its lifecycle. open() taps a
 * parameter's button and returns the selector it starts. option() and pickInTree() make choices
 * inside those selectors. The chosen parameters build the query kept in app.advancedSearch, which
 * the reset test checks as it is cleared.
 */
package ru.selsator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Searching vacancies by keyword and by parameters, and browsing the results. */
public class SearchTest extends VacancyTestCase {

    @Test
    public void positionSuggestsTitlesAndSearchListsMatchesWithCount() {
        AdvancedSearchActivity search = advancedSearch().get();
        search.findViewById(R.id.search_vacancies_button).performClick();
        assertNull("an empty query starts nothing", shadowOf(search).getNextStartedActivity());

        AutoCompleteTextView position = search.findViewById(R.id.searchPosition);
        // Typing only fills the field. The suggestions arrive after settle(), and there are three
        // titles for this prefix.
        position.setText("вод");
        settle();
        ListAdapter suggestions = position.getAdapter();
        assertEquals(3, suggestions.getCount());
        assertEquals("Водитель-экспедитор", suggestions.getItem(0));

        position.setText((String) suggestions.getItem(0));
        // The keyboard's search action submits the field just as the search button would.
        position.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        VacancySearchActivity results = next(search, VacancySearchActivity.class);
        assertEquals("Водитель-экспедитор", text(results, R.id.toolbarTitle));
        // found(2) builds the expected subtitle with the same plural resource the app uses, so the
        // check holds in any locale.
        assertEquals(found(2), text(results, R.id.toolbarSubTitle));
        assertEquals(Arrays.asList("Водитель-экспедитор", "Водитель-экспедитор"), names(results));
    }

    @Test
    public void searchByParametersListsOnlyMatchingVacancies() {
        AdvancedSearchActivity search = advancedSearch().get();
        ((EditText) search.findViewById(R.id.salary)).setText("50000");
        // Each tree selector is searched by a fragment of a name, and the first match is ticked.
        pickInTree(open(search, R.id.geoPlaceSearchButton, AdvancedSearchGeoPlaceSelectorActivity.class), "сао");
        pickInTree(open(search, R.id.categorySearchButton, AdvancedSearchCategorySelectorActivity.class), "офиц");
        AdvancedSearchUniversalSelectorActivity workPlan = open(search, R.id.workPlanSearchButton, AdvancedSearchUniversalSelectorActivity.class);
        // The work-plan selector takes several choices and closes only on its set button.
        option(workPlan, 0).performClick();
        option(workPlan, 1).performClick();
        workPlan.findViewById(R.id.set_selector_button).performClick();
        AdvancedSearchUniversalSelectorActivity workTime = open(search, R.id.workTimeSearchButton, AdvancedSearchUniversalSelectorActivity.class);
        option(workTime, 0).performClick();
        assertTrue("a single choice closes on the pick", workTime.isFinishing());

        search.findViewById(R.id.search_vacancies_button).performClick();
        VacancySearchActivity results = next(search, VacancySearchActivity.class);
        assertEquals(app.getString(R.string.search_by_params), text(results, R.id.toolbarTitle));
        // Only the three vacancies that satisfy salary, place, category, work plan and work time
        // together remain.
        assertEquals(Arrays.asList("Официант", "Официант", "Официант в кафе"), names(results));
    }

    @Test
    public void treeSelectorShowsTheMatchesOfTheWholeTreeOpen() {
        Activity categories = open(advancedSearch().get(), R.id.categorySearchButton, AdvancedSearchCategorySelectorActivity.class);
        SearchView field = categories.findViewById(R.id.searchView);
        ExpandableListView list = categories.findViewById(R.id.expandableListView);
        field.setQuery("торг", false);
        // Narrowing to the longer query and then widening to the shorter one checks that the
        // filter starts again from the whole tree instead of from the results of the previous
        // query.
        field.setQuery("тор", false);
        assertEquals("the matches of the whole tree", 3, list.getExpandableListAdapter().getGroupCount());
        // Every matched group has to be expanded, so all of the matches can be seen without
        // tapping.
        for (int group = 0; group < 3; group++) assertTrue(list.isGroupExpanded(group));
    }

    @Test
    public void selectorIconClearsItsParameterAndToolbarResetClearsTheFilter() {
        ActivityController<AdvancedSearchActivity> controller = advancedSearch();
        AdvancedSearchActivity search = controller.get();
        ((EditText) search.findViewById(R.id.salary)).setText("50000");
        option(open(search, R.id.workTimeSearchButton, AdvancedSearchUniversalSelectorActivity.class), 0).performClick();
        // Opening the single-choice selector a second time and picking option 1 replaces option 0,
        // which is why the button then shows the second choice.
        option(open(search, R.id.workTimeSearchButton, AdvancedSearchUniversalSelectorActivity.class), 1).performClick();
        // Pausing and resuming makes the screen show the selector results again.
        controller.pause().resume();
        View workTime = search.findViewById(R.id.workTimeSearchButton);
        assertEquals("Частичная занятость", text(workTime.findViewById(R.id.mainText)));

        workTime.findViewById(R.id.iconButton).performClick();
        assertEquals(View.VISIBLE, workTime.findViewById(R.id.emptyLayout).getVisibility());
        // Clearing work time leaves only the salary in the query.
        assertEquals("salary[min]=50000", app.advancedSearch.getQueryUri());

        View reset = search.findViewById(R.id.toolbarClearButton);
        assertEquals(View.VISIBLE, reset.getVisibility());
        reset.performClick();
        // Reset starts a new advanced search screen instead of clearing fields in place, so the
        // checks run on that new screen.
        AdvancedSearchActivity fresh = next(search, AdvancedSearchActivity.class);
        assertEquals("", text(fresh.findViewById(R.id.salary)));
        assertEquals("", app.advancedSearch.getQueryUri());
    }

    @Test
    public void resultsComeThirtyAPageMoreOnScrollAndAfreshOnPull() {
        VacancySearchActivity results = searchBySalary("20000");
        EndlessListView list = results.findViewById(R.id.actualVacancies);
        assertEquals(found(64), text(results, R.id.toolbarSubTitle));
        assertEquals(30, list.getAdapter().getCount());

        // onScroll(view, first visible 20, visible 10, total 30): 20 + 10 reaches the end of the
        // 30 loaded rows, so the second page is requested, giving 60.
        list.onScroll(list, 20, 10, 30);
        settle();
        assertEquals(60, list.getAdapter().getCount());
        list.onScroll(list, 50, 10, 60);
        settle();
        // Pages of 30 give 30 + 30 + 4 = 64. The 4-row page was shorter than 30, so reaching 54 +
        // 10 = 64 asks for nothing more.
        list.onScroll(list, 54, 10, 64);
        settle();
        assertEquals("the last, short page ends the paging", 64, list.getAdapter().getCount());

        ((VacancySearchFragment) results.getSupportFragmentManager().findFragmentById(R.id.content_frame)).onRefresh();
        settle();
        // Refresh drops the loaded pages and reloads only the first 30.
        assertEquals(30, list.getAdapter().getCount());
    }

    @Test
    public void searchDeliveredToOpenResultsIsShown() {
        AdvancedSearchActivity search = advancedSearch().get();
        ((EditText) search.findViewById(R.id.salary)).setText("1000000");
        search.findViewById(R.id.search_vacancies_button).performClick();
        ActivityController<VacancySearchActivity> results = nextController(search, VacancySearchActivity.class);
        // The new intent reaches the results screen that is already open, carrying its filter as
        // JSON in the searchFilter extra.
        results.newIntent(new Intent(app, VacancySearchActivity.class).putExtra("searchFilter", "{\"request\":\"водитель\"}"));
        // The five results come from the keyword search, not from the first salary search.
        assertEquals(5, names(next(results.get(), VacancySearchActivity.class)).size());
    }

    @Test
    public void searchFindingNothingShowsTheEmptyView() {
        VacancySearchActivity results = searchBySalary("1000000");
        // A salary of 1000000 matches no vacancy in the fixture.
        assertEquals(View.VISIBLE, results.findViewById(R.id.emptySearchLayout).getVisibility());
    }

    @Test
    public void searchOfflineShowsTheNoConnectionAlert() {
        AdvancedSearchActivity search = advancedSearch().get();
        ((EditText) search.findViewById(R.id.salary)).setText("20000");
        // Removing the active network makes the app see no connection. The results screen still
        // starts, and the alert is raised over it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        search.findViewById(R.id.search_vacancies_button).performClick();
        next(search, VacancySearchActivity.class);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.no_connection_to_internet_description), text(alert.findViewById(android.R.id.message)));
    }

    /**
     * The controller is returned instead of the activity so a test can pause and resume the
     * screen.
     */
    private ActivityController<AdvancedSearchActivity> advancedSearch() {
        MainActivity main = launch();
        main.findViewById(R.id.advancedSearchButton).performClick();
        return nextController(main, AdvancedSearchActivity.class);
    }

    private VacancySearchActivity searchBySalary(String salary) {
        AdvancedSearchActivity search = advancedSearch().get();
        ((EditText) search.findViewById(R.id.salary)).setText(salary);
        search.findViewById(R.id.search_vacancies_button).performClick();
        return next(search, VacancySearchActivity.class);
    }

    /** Taps a selector button of the advanced search and returns the selector it opens. */
    private static <T extends Activity> T open(AdvancedSearchActivity search, int button, Class<T> selector) {
        // Each parameter button is a compound view, and the tap has to reach its inner
        // searchButton.
        search.findViewById(button).findViewById(R.id.searchButton).performClick();
        return next(search, selector);
    }

    private static View option(AdvancedSearchUniversalSelectorActivity selector, int i) {
        // Options are children of the layout in display order, so index 0 is the first option
        // shown.
        return ((LinearLayoutCompat) selector.findViewById(R.id.selectorListView)).getChildAt(i);
    }

    /** Types the query into a tree selector's search field, ticks the first match found and closes it. */
    private static void pickInTree(Activity selector, String query) {
        ((SearchView) selector.findViewById(R.id.searchView)).setQuery(query, false);
        ExpandableListView list = selector.findViewById(R.id.expandableListView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // A click on a group toggles it, so group 0 is clicked only while it is collapsed. A
        // second click would collapse it again.
        if (!list.isGroupExpanded(0))
            list.performItemClick(adapter.getGroupView(0, false, null, list), 0, adapter.getGroupId(0));
        // Once group 0 is expanded, flat position 1 is its first child.
        list.performItemClick(adapter.getChildView(0, 0, true, null, list), 1, adapter.getChildId(0, 0));
        selector.findViewById(R.id.ok_button).performClick();
    }

    private String found(int count) {
        // The count is passed both as the plural quantity and as the format argument, so 2 selects
        // the matching form and is also printed.
        return app.getResources().getQuantityString(R.plurals.vacancy_searched_quantity, count, count);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
