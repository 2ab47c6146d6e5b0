/*
 * Renders each company-view entry through SelfFilledCompanyViewLinearLayout and gives each row a
 * delete button. A tap on that button sends a removal request for that resume, company and view
 * date. When the server answers, it calls onRefresh on the hosting CompanyViewsActivity, which
 * clears the list and reloads it from the first page. The context must be a BaseActivity for
 * construction and a CompanyViewsActivity for the delete callback.
 */
package ru.selsator;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class CompanyViewsListAdapter extends JSONObjectListAdapter {
    
    private LayoutInflater layoutInflater;

    CompanyViewsListAdapter(JSONArray items, Context context) {

        super(items, context);

        this.layoutInflater = ((BaseActivity) context).layoutInflater;
    }

    /**
     * Holds only the most recently started delete request.
     */
    private AsyncJSONObjectLoader listViewLoaderTask;

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        SelfFilledCompanyViewLinearLayout v = (SelfFilledCompanyViewLinearLayout) convertView;
        if (v == null) {
            v = (SelfFilledCompanyViewLinearLayout) layoutInflater.inflate(R.layout.company_view_item, null);
        }

        final JSONObject jsonObject = getItem(position);

        // A missing item returns the row as inflated or recycled, without filling it or wiring the
        // button.
        if(jsonObject == null){
            return v;
        }

        v.fillLayout(jsonObject);

        ImageButton deleteViewButton = (ImageButton) v.findViewById(R.id.deleteViewButton);


        if(deleteViewButton != null){
            // The listener is set again on every bind because rows are recycled; the closure
            // captures the entry for this position.
            deleteViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vv) {

                    String deleteCompanyViewUrl;
                    try {
                        // The view date identifies which view to remove and goes through
                        // URLEncoder, so the default "0000-00-00 00:00:00" becomes
                        // "0000-00-00+00%3A00%3A00".
                        deleteCompanyViewUrl = getContext().getString(R.string.baseUrl) +
                                "/rest/resume/removeView?" +
                                "resumeId=" + jsonObject.optString("resumeId", "0") +
                                "&companyId=" + jsonObject.optString("companyId", "0") +
                                "&viewDate=" + URLEncoder.encode(jsonObject.optString("mysqlViewDate", "0000-00-00 00:00:00"), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        // If encoding fails, the click sends nothing.
                        return;
                    }

                    // The reply content is ignored: any answer triggers a full refresh of the
                    // hosting list.
                    listViewLoaderTask = new AsyncJSONObjectLoader(
                            deleteCompanyViewUrl,
                            ((BaseActivity)getContext()).baseApplication,
                            new AsyncJSONObjectLoader.JSONObjectListener() {
                                @Override
                                public void onLoadJSONObject(JSONObject result) {

                                    ((CompanyViewsActivity)getContext()).onRefresh();
                                }
                            }
                    );
                    listViewLoaderTask.execute();
                }
            });
        }

        return v;
    }
}
