package ru.selsator;

import org.json.JSONObject;

/**
 * Lets the user pick the professional areas of the resume being edited: the search's category
 * screen, with every toggle written into currentEditResumeModel's "categories" instead. At most
 * the adapter's default of 3 areas may be chosen.
 */
public class ResumeCategorySelectorActivity extends AdvancedSearchCategorySelectorActivity {

    {
        listType = "categories";
        selectableMax = 3;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (toolbar != null) {
            toolbar.initToolbar(getString(R.string.professional_area), getString(R.string.editing_resume), 0);
        }
    }

    @Override
    JSONObject target() {
        return baseApplication.currentEditResumeModel;
    }
}
