/*
 * Shows the edited resume's work-experience entries as a list and launches
 * ResumeExperienceFormActivity to add or edit them. onCreateView only wires the add button.
 * onResume does the real work: it sorts the resume's experience array, clears the container and
 * inflates one row per entry showing its period, position and company. Each row keeps its array
 * index, which it passes to the form as "experiencePosition" or uses to remove that entry.
 * Deletion rebuilds the list by calling onResume again, so every stored index matches the array
 * once more.
 */
package ru.selsator;

import android.annotation.SuppressLint;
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

public class ResumeExperienceListFragment extends Fragment {
    LinearLayoutCompat lView;
    /**
     * Starts empty, so the list is blank when the resume has no experience. Otherwise it keeps the
     * last loaded array and is replaced after each deletion.
     */
    JSONArray experience = new JSONArray();

    BaseApplication baseApplication;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_resume_experience_list, container, false);

        // find view and init listener
        View addNewExperienceButton = rootView.findViewById(R.id.addNewExperienceButton);

        if (addNewExperienceButton != null) {
            addNewExperienceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No position extra is passed, so the form treats the entry as new and inserts
                    // it at the front.
                    Intent resumeExperienceFormActivity = new Intent(getActivity(), ResumeExperienceFormActivity.class);
                    startActivity(resumeExperienceFormActivity);
                }
            });
        }

        return rootView;
    }

    @Override
    @SuppressLint("InflateParams")
    public void onResume() {
        super.onResume();

        // Fetched on each resume from the host activity, which must be a BaseActivity for this
        // cast to succeed.
        baseApplication = ((BaseActivity) getActivity()).baseApplication;

        // find list container
        View rootView = getView();
        if (rootView != null) {
            lView = rootView.findViewById(R.id.experienceList);
        }

        if (baseApplication.currentEditResumeModel != null && !baseApplication.currentEditResumeModel.isNull("experience")) {
            // Sorting before reading keeps the row order equal to the array order, which the
            // indices captured below rely on.
            baseApplication.currentEditResumeModel.sortExperience();
            experience = baseApplication.currentEditResumeModel.optJSONArray("experience");
        }


        if (lView != null) {
            lView.removeAllViews();

            // if exist experience then add view element fields
            if (experience != null && experience.length() > 0) {
                // experience fields list
                for (int i = 0; i < experience.length(); i++) {
                    JSONObject experienceItem = experience.optJSONObject(i);

                    if (experienceItem != null) {
                        View listItemView = View.inflate(getContext(), R.layout.resume_experience_list_item, null);
                        if (listItemView != null) {

                            // Work Time
                            AppCompatTextView workTimeElement = listItemView.findViewById(R.id.workTime);
                            if (workTimeElement != null) {
                                // A missing start gives an empty first part and a missing end
                                // gives an ellipsis. An entry with only a start therefore shows
                                // "<start> - ...", and one with only an end shows " - <end>".
                                String workTimeText = !experienceItem.isNull("_work_start") ? Util.getMonthYear(experienceItem.optJSONObject("_work_start"), baseApplication) : "";
                                workTimeText = workTimeText + " - ";
                                workTimeText = !experienceItem.isNull("_work_end") ? (workTimeText + Util.getMonthYear(experienceItem.optJSONObject("_work_end"), baseApplication)) : (workTimeText + "...");
                                workTimeElement.setText(workTimeText);
                            }

                            // Position
                            AppCompatTextView positionElement = listItemView.findViewById(R.id.experiencePosition);
                            if (positionElement != null) {
                                // Missing keys fall back to the field titles from resources; a key
                                // present with an empty value shows as empty text.
                                positionElement.setText(experienceItem.optString("position", getActivity().getString(R.string.position)));
                            }

                            // Company Name
                            AppCompatTextView companyNameElement = listItemView.findViewById(R.id.experienceCompanyName);
                            if (companyNameElement != null) {
                                companyNameElement.setText(experienceItem.optString("company_name", getActivity().getString(R.string.company_name)));
                            }

                            // Delete item button
                            View clearIcon = listItemView.findViewById(R.id.clearIcon);
                            if (clearIcon != null) {
                                // The loop index is copied into a final local because the
                                // anonymous listener can only capture final values.
                                final int experienceJSONArrayPosition = i;

                                clearIcon.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Removal shifts later entries down by one, so the stored
                                        // indices of the rows below become stale until the list is
                                        // rebuilt.
                                        experience = Util.removeFromJSONArray(experienceJSONArrayPosition, experience);
                                        try {
                                            baseApplication.currentEditResumeModel.put("experience", experience);

                                            // Rebuilding through onResume re-reads the array from
                                            // the resume and renders every row with its new index.
                                            onResume();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }

                            // open the form for editing this experience item
                            final int experienceJSONArrayPosition = i;
                            listItemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent resumeExperienceFormActivity = new Intent(getActivity(), ResumeExperienceFormActivity.class);
                                    // The form loads the entry at this index, which matches only
                                    // while the array has not been reordered since the list was
                                    // built.
                                    resumeExperienceFormActivity.putExtra("experiencePosition", experienceJSONArrayPosition);
                                    startActivity(resumeExperienceFormActivity);
                                }
                            });

                            lView.addView(listItemView);
                        }
                    }
                }
            }
        }
    }
}
