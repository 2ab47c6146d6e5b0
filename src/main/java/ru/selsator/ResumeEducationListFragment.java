/*
 * Shows the education entries of the resume under edit as a list of rows, each with its end date,
 * place and specialty. On every resume it re-sorts the resume's education array and rebuilds all
 * rows. Each row opens ResumeEducationFormActivity with its array index, while the add button
 * opens the same form with no index. The clear icon on a row removes that entry from the resume
 * and redraws the list by calling onResume again.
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

public class ResumeEducationListFragment extends Fragment {

    BaseApplication baseApplication;

    // json list of all education entries
    JSONArray education = new JSONArray();

    LinearLayoutCompat lView;

    public ResumeEducationListFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart, which runs before onResume, where the field is first read.
        baseApplication = ( (BaseActivity) getActivity() ).baseApplication;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_resume_education_list, container, false);

        // handle button 'Add education'
        View buttonAddEducation = view.findViewById(R.id.addNewEducationButton);
        if(buttonAddEducation != null){
            buttonAddEducation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No educationPosition extra is passed, so the form reads -1 and creates a new
                    // entry.
                    Intent i = new Intent(getActivity(), ResumeEducationFormActivity.class);
                    startActivity(i);
                }
            });
        }

        return view;
    }

    @SuppressLint("InflateParams")
    @Override
    public void onResume() {
        super.onResume();

        View view = getView();
        if(view != null){
            lView = (LinearLayoutCompat) getView().findViewById(R.id.educationList);
        }

        // has resume object
        // get education list
        if(baseApplication.currentEditResumeModel != null && !baseApplication.currentEditResumeModel.isNull("education")) {
            // sort education list
            baseApplication.currentEditResumeModel.sortEducation();
            // Sorting before reading keeps row indexes equal to the array positions the form
            // activity will open and overwrite.
            education = baseApplication.currentEditResumeModel.optJSONArray("education");
        }

        if(lView != null) {
            // Rows are rebuilt from scratch each time, so returning from the form or deleting an
            // entry shows the current array.
            lView.removeAllViews();

            if(education != null && education.length() > 0) {
                for (int i = 0; i < education.length(); i++){
                    final JSONObject educationItem = education.optJSONObject(i);

                    if(educationItem != null) {
                        View itemView = View.inflate(getContext(), R.layout.resume_education_list_item, null);
                        if (itemView != null) {

                            // time of education ending
                            AppCompatTextView endEducation = (AppCompatTextView) itemView.findViewById(R.id.endEducationTime);

                            if(endEducation != null){
                                String month_end = "";
                                String year_end = "";
                                // Both month and year must be set; otherwise the date text stays
                                // empty. formOptions maps each stored value to its display label,
                                // and the month label is followed by a space before the year.
                                if(!educationItem.optString("month_end", "").isEmpty() && !educationItem.optString("year_end", "").isEmpty()) {
                                    month_end = baseApplication.formOptions.get("months").get(educationItem.optString("month_end", "")) + " ";
                                    year_end = baseApplication.formOptions.get("years").get(educationItem.optString("year_end", ""));
                                }
                                endEducation.setText(month_end + year_end);
                            }

                            // education place and specialty
                            AppCompatTextView educationBrief = (AppCompatTextView) itemView.findViewById(R.id.educationBrief);
                            if(educationBrief != null){
                                educationBrief.setText(educationItem.optString("name", "") + ", " + educationItem.optString("specialty", ""));
                            }

                            // Final copy of the loop index for the click handlers; it is the row's
                            // position in the sorted array.
                            final int educationJSONArrayPosition = i;
                            // clear icon handles removing item from array
                            View clearIcon = itemView.findViewById(R.id.clearIcon);
                            if (clearIcon != null) {
                                clearIcon.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // removeFromJSONArray returns the array to use, which is
                                        // put back into the resume before onResume redraws the
                                        // rows.
                                        education = Util.removeFromJSONArray(educationJSONArrayPosition, education);
                                        try {
                                            baseApplication.currentEditResumeModel.put("education", education);
                                            onResume();
                                        } catch (JSONException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }

                            itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(getActivity(), ResumeEducationFormActivity.class);

                                    // The form reads this index back to load, and later overwrite,
                                    // the same entry.
                                    i.putExtra("educationPosition", educationJSONArrayPosition);
                                    startActivity(i);
                                }
                            });

                            lView.addView(itemView);
                        }
                    }
                }
            }
        }
    }
}
