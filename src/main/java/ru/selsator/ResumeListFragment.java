/*
 * Shows the signed-in user's resumes as a vertical list of item views. onCreateView inflates the
 * layout, onStart caches the application object, and onResume either draws the resumes cached on
 * the application or shows a loading view and calls loadData. loadData fetches the list from the
 * server when the user is authenticated and online, stores it on the application and redraws.
 * Otherwise it stores and draws an empty list. fillResumeListView clears the container and adds
 * one inflated item per resume.
 */
package ru.selsator;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResumeListFragment extends Fragment {

    View rootView;
    private LinearLayoutCompat lView;
    BaseApplication baseApplication;

    @Override
    public void onStart() {
        super.onStart();
        // onResume and loadData read this field, and onStart always runs before onResume, so it is
        // set by the time they use it.
        baseApplication = (BaseApplication) getActivity().getApplication();
    }

    @Override
    public void onResume() {
        super.onResume();
        // rootView comes from onCreateView, which runs before onResume, and the container is
        // looked up again on each resume.
        lView = (LinearLayoutCompat) rootView.findViewById(R.id.resumeList);
        // An empty cache counts the same as a missing one, so a user with no resumes triggers a
        // new request on every resume.
        if (baseApplication.resumes == null || baseApplication.resumes.size() == 0) {
            View subView = View.inflate(getContext(), R.layout.loading_layout, null);
            lView.addView(subView);
            loadData();
        } else fillResumeListView(Util.HashMapToJSONArray(baseApplication.resumes));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_resume_list, container, false);
        return rootView;
    }

    public void loadData() {
        if (baseApplication.user.isAuth() && baseApplication.isOnline) {
            String url = getString(R.string.baseUrl) + "/rest/user/resumes";
            AsyncJSONObjectLoader asyncJSONObjectLoader = new AsyncJSONObjectLoader(url, baseApplication, new AsyncJSONObjectLoader.JSONObjectListener() {
                @Override
                public void onLoadJSONObject(JSONObject jsonObject) {
                    // A null response or one without "resumes" leaves the loading placeholder on
                    // screen. A screen left while loading keeps the list for its next start.
                    if (jsonObject != null && !jsonObject.isNull("resumes")) {
                        baseApplication.setResumes(jsonObject.optJSONArray("resumes"));
                        // isAdded prevents drawing after the fragment was detached while the
                        // request was running.
                        if (isAdded()) fillResumeListView(jsonObject.optJSONArray("resumes"));
                    }
                }
            });
            asyncJSONObjectLoader.execute();
        } else {
            // With no login or no connection, an empty array is stored and drawn, and drawing it
            // also removes the loading view.
            baseApplication.setResumes(new JSONArray());
            fillResumeListView(new JSONArray());
        }
    }

    @SuppressLint("InflateParams")
    public void fillResumeListView(JSONArray resumes) {
        // Both branches clear the container first, so empty input leaves it blank, loading view
        // included.
        if (resumes == null || resumes.length() == 0) {
            lView.removeAllViews();
        } else {
            lView.removeAllViews();
            for (int i = 0; i < resumes.length(); i++) {
                //noinspection ConstantConditions
                SelfFilledResumeListItemLinearLayout itemLayout = (SelfFilledResumeListItemLinearLayout) View.inflate(this.getContext(), R.layout.resume_list_item, null);
                try {
                    // Each entry is parsed again from its string form into a ResumeModel. An entry
                    // that fails to parse is skipped, so the list can have fewer items than the
                    // array.
                    ResumeModel resume = new ResumeModel(resumes.optJSONObject(i).toString(), baseApplication);
                    itemLayout.fillLayout(resume);
                } catch (JSONException ignored) {
                    continue;
                }
                lView.addView(itemLayout);
            }
        }
    }
}
