/*
 * Lists the recommendations of the resume being edited as rows, each with a delete icon and a tap
 * that opens ResumeRecommendationFormActivity for that entry. A separate button opens the form
 * with no index to add one. Rows are rebuilt from currentEditResumeModel in onStart, so returning
 * from the form shows its saved result. Deleting a row writes the shortened array back into the
 * model and rebuilds the list.
 */
package ru.selsator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResumeRecommendationsListFragment extends Fragment {

    LinearLayoutCompat lView;
    BaseApplication baseApplication;
    View rootView;

    /**
     * Last array read from the model; it starts empty so the loop draws nothing when the resume
     * has no recommendations.
     */
    JSONArray recommendation = new JSONArray();

    @Override
    public void onStart(){
        super.onStart();

        // Assumes the host is a BaseActivity, whose application object carries the resume being
        // edited.
        baseApplication = ((BaseActivity) getActivity()).baseApplication;

        // rootView is only set once onCreateView has run; without it lView stays null and no rows
        // are drawn.
        if (rootView != null)
            lView = (LinearLayoutCompat) rootView.findViewById(R.id.recommendationList);

        if (baseApplication.currentEditResumeModel != null && !baseApplication.currentEditResumeModel.isNull("recommendations")) {
            // Sorted before reading so that each row's index matches the entry the form will load
            // and overwrite at that position.
            baseApplication.currentEditResumeModel.sortRecommendations();
            recommendation = baseApplication.currentEditResumeModel.optJSONArray("recommendations");
        }

        if (lView != null){

            // Cleared first so repeated onStart calls do not append duplicate rows.
            lView.removeAllViews();

            if(recommendation != null && recommendation.length()>0) {
                for (int i = 0; i < recommendation.length(); i++) {
                    JSONObject recommendationItem = recommendation.optJSONObject(i);
                    // Elements that are not JSON objects are skipped, yet the index i still counts
                    // them, keeping row indices aligned with the array.
                    if (recommendationItem != null) {
                        View v = View.inflate(getContext(), R.layout.resume_recommendation_list_item, null);
                        if (v != null) {
                            AppCompatTextView fio = (AppCompatTextView) v.findViewById(R.id.fioTextView);
                            if (fio != null) {
                                fio.setText(recommendationItem.optString("name", ""));
                            }
                            AppCompatTextView recomendText = (AppCompatTextView) v.findViewById(R.id.recommendationBrief);
                            if (recomendText != null) {
                                // Missing fields show as empty slots: a row with only a position
                                // reads ", Driver, ".
                                recomendText.setText(String.format("%s, %s, %s", recommendationItem.optString("company_name", ""), recommendationItem.optString("position", ""), recommendationItem.optString("contacts", "")));
                            }
                            final View close = v.findViewById(R.id.clearIcon);
                            if(close != null) {
                                // Copied into a final local so each listener keeps its own row
                                // index rather than the loop variable.
                                final int recommendationJSONArrayPosition = i;
                                close.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The result is assigned back because
                                        // Util.removeFromJSONArray returns the array to use
                                        // afterwards.
                                        recommendation = Util.removeFromJSONArray(recommendationJSONArrayPosition, recommendation);
                                        try {
                                            baseApplication.currentEditResumeModel.put("recommendations", recommendation);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // The rows are built in onStart, so that redraws them.
                                        onStart();
                                    }
                                });
                            }
                            final int recommendationJSONArrayPosition = i;
                            v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent recommendationForm = new Intent(getActivity(), ResumeRecommendationFormActivity.class);
                                    // The index tells the form to edit that entry instead of
                                    // adding a new one.
                                    recommendationForm.putExtra("recommendationPosition", recommendationJSONArrayPosition);
                                    startActivity(recommendationForm);
                                }
                            });
                            lView.addView(v);
                        }
                    }
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_resume_recommendation_list, container, false);

        final View addRecomendation = rootView.findViewById(R.id.addNewRecommendationButton);
        if (addRecomendation != null) {
            addRecomendation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent recommendationForm = new Intent(getActivity(), ResumeRecommendationFormActivity.class);
                    // No index extra is passed, so the form reads -1 and adds a new recommendation
                    // at the front.
                    startActivity(recommendationForm);
                }
            });
        }

        return rootView;
    }
}
