/*
 * Exercises the category picker opened from the resume form. It covers tapping groups and items in
 * the expandable tree, the cap on how many items may be chosen, the search filter, and the case of
 * no resume under edit. Choices are read back from app.currentEditResumeModel, the resume under
 * edit that both screens share. They are also read from the form's category button after returnTo
 * brings the form back.
 */
package ru.selsator;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ExpandableListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ResumeCategorySelectorTest extends ResumeTestCase {

    private static ResumeCategorySelectorActivity openAreas(ResumeFormActivity form) {
        return open(form, R.id.multiCategorySelectButton, ResumeCategorySelectorActivity.class);
    }

    @Test
    public void choosingTwoAreasWritesThemToTheResumeAndItsButton() throws Exception {
        ResumeFormActivity form = create(openMyResumes());
        ResumeCategorySelectorActivity areas = openAreas(form);
        assertEquals(app.getString(R.string.editing_resume), text(areas.findViewById(R.id.toolbar), R.id.toolbarSubTitle));
        ExpandableListView tree = areas.findViewById(R.id.expandableListView);
        // Tapping the group expands it so its items can be tapped next.
        tap(tree, "Общепит");
        tap(tree, "Повар");
        tap(tree, "Официант");
        areas.findViewById(R.id.ok_button).performClick();
        assertTrue(areas.isFinishing());
        returnTo(form);

        JSONArray chosen = app.currentEditResumeModel.getJSONArray("categories");
        assertEquals(2, chosen.length());
        // Ids are stored as JSON strings, so the test searches for the quoted forms "201" and
        // "202".
        assertTrue(chosen.toString().contains("\"201\"") && chosen.toString().contains("\"202\""));
        // The button shows the group name, a line break, then the chosen items joined with " / ";
        // trim drops the surrounding whitespace.
        assertEquals("Общепит\nПовар / Официант", shown(form, R.id.multiCategorySelectButton).trim());
    }

    @Test
    public void untickingAnAreaRemovesItFromTheResume() throws Exception {
        ResumeFormActivity form = edit(openMyResumes(), "Повар");
        ResumeCategorySelectorActivity areas = openAreas(form);
        ExpandableListView tree = areas.findViewById(R.id.expandableListView);
        tap(tree, "Общепит");
        // The resume already has Повар, so tapping it again unticks it and leaves no category.
        tap(tree, "Повар");
        areas.findViewById(R.id.ok_button).performClick();
        returnTo(form);

        assertEquals(0, app.currentEditResumeModel.getJSONArray("categories").length());
        assertEquals(View.VISIBLE, form.findViewById(R.id.multiCategorySelectButton).findViewById(R.id.emptyLayout).getVisibility());
    }

    @Test
    public void aFourthAreaIsRefused() throws Exception {
        ResumeCategorySelectorActivity areas = openAreas(create(openMyResumes()));
        ExpandableListView tree = areas.findViewById(R.id.expandableListView);
        tap(tree, "Общепит");
        tap(tree, "Повар");
        tap(tree, "Официант");
        // Бармен is the third pick and is accepted. Водитель, in another group, would be the
        // fourth and is refused.
        tap(tree, "Бармен");
        tap(tree, "Транспорт и логистика");
        tap(tree, "Водитель");

        // There is no OK press here: the model already holds each pick as soon as it is tapped.
        JSONArray chosen = app.currentEditResumeModel.getJSONArray("categories");
        assertEquals(3, chosen.length());
        assertFalse(chosen.toString().contains("301"));
    }

    @Test
    public void theSearchNarrowsTheTreeFromThreeLetters() throws Exception {
        ResumeCategorySelectorActivity areas = openAreas(create(openMyResumes()));
        ExpandableListView tree = areas.findViewById(R.id.expandableListView);
        SearchView search = areas.findViewById(R.id.searchView);
        int groups = app.categoriesTree.size();

        // Two letters leave the tree unfiltered, with every group shown collapsed.
        search.setQuery("ба", false);
        assertEquals(groups, tree.getCount());
        search.setQuery("бар", false);
        // Three letters leave one group and its single matching item, so two rows in all.
        assertEquals("the matching group shows open", 2, tree.getCount());
        tap(tree, "Бармен");

        assertEquals("[\"203\"]", app.currentEditResumeModel.getJSONArray("categories").toString());
    }

    @Test
    public void withNoResumeUnderEditItGoesToTheMainScreen() {
        // With no resume under edit, the picker finishes at once and starts MainActivity.
        app.currentEditResumeModel = null;
        ResumeCategorySelectorActivity areas = Robolectric.buildActivity(ResumeCategorySelectorActivity.class, new Intent()).setup().get();

        assertTrue(areas.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(areas).getNextStartedActivity().getComponent().getClassName());
    }
}
