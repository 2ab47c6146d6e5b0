/*
 * Robolectric tests of browsing vacancies by category from the drawer. openCatering walks from
 * main to the top-level category list and then to the "Общепит" sub-list, checking that row's name
 * and total on the way. tap and rowText reach list rows through the ListView's adapter. The tests
 * check the vacancies a sub-category opens and the search query it sets, the "all vacancies" entry
 * of a category, and the alert shown when the categories cannot load because there is no network.
 */
package ru.selsator;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Vacancies by category: drawer, top level, a category's sub-categories, their vacancies. */
public class CategoryTest extends VacancyTestCase {

    @Test
    public void subCategoryFromDrawerListsItsVacancies() {
        CategoryListActivity catering = openCatering();
        assertEquals("Официант", rowText(catering, 1, R.id.category_name));
        // Row 1 of the sub-list is the "Официант" sub-category, so the vacancy screen must carry
        // that title.
        tap(catering, 1);

        VacanciesByCategoryActivity vacancies = next(catering, VacanciesByCategoryActivity.class);
        assertEquals("Официант", text(vacancies, R.id.toolbarTitle));
        assertEquals(Arrays.asList("Официант", "Официант", "Старший официант", "Официант в кафе"), names(vacancies));
        // Choosing that sub-category must leave the advanced search querying category 202 and
        // nothing else.
        assertEquals("category[]=202", app.advancedSearch.getQueryUri());
    }

    @Test
    public void allVacanciesInCategoryListsTheWholeCategory() {
        CategoryListActivity catering = openCatering();
        // The label's count of 13 matches the top-level total that openCatering checked, and the
        // list it opens must hold all 13.
        assertEquals(app.getString(R.string.all_vacancies_in_category) + " (13)", text(catering, R.id.allVacanciesInCategoryLabel));
        catering.findViewById(R.id.allVacanciesInCategory).performClick();

        VacanciesByCategoryActivity vacancies = next(catering, VacanciesByCategoryActivity.class);
        assertEquals(13, names(vacancies).size());
    }

    @Test
    public void failedLoadOffersTheWayBackToMain() {
        MainActivity main = launch();
        // With the active network set to null, the app sees no connection, so the category load
        // fails as soon as the screen opens.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.findViewById(R.id.vacanciesByCategoryLeftMenuButton).performClick();
        CategoryListActivity categories = next(main, CategoryListActivity.class);

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.no_category_list_try_later), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The alert's positive button must lead out of the category screen: after settle, the next
        // activity started from it is MainActivity.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        next(categories, MainActivity.class);
    }

    /** Drawer → categories (top level, "Общепит" with its count) → "Общепит". */
    private CategoryListActivity openCatering() {
        MainActivity main = launch();
        main.findViewById(R.id.vacanciesByCategoryLeftMenuButton).performClick();
        CategoryListActivity top = next(main, CategoryListActivity.class);
        assertEquals("Общепит", rowText(top, 1, R.id.category_name));
        assertEquals("13", rowText(top, 1, R.id.category_count_total));
        // Row 1 of the top level is "Общепит"; tapping it opens a second CategoryListActivity with
        // its sub-categories.
        tap(top, 1);
        return next(top, CategoryListActivity.class);
    }

    private static void tap(CategoryListActivity screen, int position) {
        ListView list = screen.findViewById(R.id.category_list);
        // The row view is built by the adapter with no view to reuse, so the click works even when
        // the row is not laid out; the adapter's id for that position goes with it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    private static String rowText(CategoryListActivity screen, int position, int id) {
        ListView list = screen.findViewById(R.id.category_list);
        // The text is read from a freshly built row rather than a child of the list, so the result
        // does not depend on which rows are on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
