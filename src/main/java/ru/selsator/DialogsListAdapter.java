/*
 * Binds each dialog JSON object to a recycled or new SelfFilledDialogsListItemLinearLayout row and
 * wires its delete button. A click sends a removeView request built from the row's resumeId,
 * companyId and mysqlViewDate. When the server answers, the context's onRefresh runs.
 */
package ru.selsator;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.json.JSONArray;
import org.json.JSONObject;

class DialogsListAdapter extends JSONObjectListAdapter {
    /**
     * Holds the most recent delete request; each click replaces it.
     */
    private AsyncJSONObjectLoader listViewLoaderTask;

    DialogsListAdapter(JSONArray srcData, Context context) {
        super(srcData, context);
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        SelfFilledDialogsListItemLinearLayout rowLayout = (SelfFilledDialogsListItemLinearLayout) view;
        // Inflates a row only when the list has none to recycle.
        if (rowLayout == null) {
            rowLayout = (SelfFilledDialogsListItemLinearLayout) layoutInflater.inflate(R.layout.dialogs_list_item, null);
        }

        final JSONObject jObject = getItem(position);
        // A position with no item returns the row without filling it or setting the button.
        if (jObject == null) {
            return rowLayout;
        }

        rowLayout.fillLayout(jObject);

        ImageButton deleteViewButton = (ImageButton) rowLayout.findViewById(R.id.deleteViewButton);
        if (deleteViewButton != null) {
            deleteViewButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Missing fields fall back to "0" and a zero datetime string.
                    String removeViewUrl = DialogsListAdapter.this.getContext().getString(R.string.baseUrl) + "/rest/resume/removeView?" +
                            "resumeId=" + jObject.optString("resumeId", "0") +
                            "&companyId=" + jObject.optString("companyId", "0") +
                            "&viewDate=" + jObject.optString("mysqlViewDate", "0000-00-00 00:00:00");

                    // The context must be a BaseActivity to supply the application object, and a
                    // CompanyViewsActivity when the response arrives.
                    listViewLoaderTask = new AsyncJSONObjectLoader(removeViewUrl,
                            ((BaseActivity) DialogsListAdapter.this.getContext()).baseApplication,
                            new AsyncJSONObjectLoader.JSONObjectListener() {
                                @Override
                                public void onLoadJSONObject(JSONObject object) {
                                    ((CompanyViewsActivity) DialogsListAdapter.this.getContext()).onRefresh();
                                }
                            });
                    listViewLoaderTask.execute();
                }
            });
        }
        return rowLayout;
    }
}
