/*
 * Builds list rows for a JSON array of vacancies. Each row reuses the recycled view or inflates
 * list_item, then fills itself from its item and the hosting activity's baseApplication.
 */
package ru.selsator;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;

class VacancyListAdapter extends JSONObjectListAdapter {
    VacancyListAdapter(JSONArray jsonArray, Context context) {
        super(jsonArray, context);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // The adapter's context must be a BaseActivity, or this cast throws.
        BaseApplication baseApplication = ((BaseActivity)getContext()).baseApplication;
        SelfFilledVacancyLinearLayout selfFilledVacancyLinearLayout =
                (SelfFilledVacancyLinearLayout) convertView;

        // A new row is inflated only when there is no recycled view.
        if (selfFilledVacancyLinearLayout == null) {
            selfFilledVacancyLinearLayout = (SelfFilledVacancyLinearLayout) View.inflate(
                getContext(),
                R.layout.list_item,
                null
            );
        }

        // Disabled positions and null items return the view unfilled, so a recycled view keeps its
        // old contents.
        if (isEnabled(position)) {
            JSONObject item = getItem(position);

            if (item == null) {
                return selfFilledVacancyLinearLayout;
            }

            selfFilledVacancyLinearLayout.fillLayout(
                item,
                baseApplication
            );
        }

        return selfFilledVacancyLinearLayout;
    }
}
