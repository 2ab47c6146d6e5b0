/*
 * Lists the courses of the resume being edited and lets the user add, open or remove them. Each
 * onResume re-sorts the resume's "courses" array and rebuilds one row per entry, showing the end
 * month and year and "name, specialty". Tapping a row opens ResumeCoursesFormActivity with that
 * row's index, and the add button opens the same activity without one. Removing a row writes the
 * shortened array back into the resume and calls onResume to redraw the list.
 */
package ru.selsator;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResumeCoursesListFragment extends Fragment {

    /**
     * Starts empty and is replaced in onResume by the resume's array; when the resume has no
     * "courses", the previous contents stay.
     */
    JSONArray courses = new JSONArray();
    LinearLayoutCompat lView;
    BaseApplication baseApplication;

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs before onResume, so baseApplication is set before onResume reads it.
        this.baseApplication = ((BaseActivity) getActivity()).baseApplication;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_resume_education_list, container, false);
        final AppCompatButton addEducationButton = (AppCompatButton)rootView.findViewById(R.id.addNewEducationButton);
        if (addEducationButton != null) {
            addEducationButton.setText(getActivity().getString(R.string.add_course));
            addEducationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ResumeCoursesFormActivity.class);
                    startActivity(intent);
                }
            });
        }
        return rootView;
    }

    @SuppressLint("InflateParams")
    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        if (view != null) lView = (LinearLayoutCompat)view.findViewById(R.id.educationList);


        // Sorting here, before rows are built, keeps each row's position equal to the array index
        // the form activity reads the course from.
        if (baseApplication.currentEditResumeModel != null && !baseApplication.currentEditResumeModel.isNull("courses")) {
            baseApplication.currentEditResumeModel.sortCourses();
            courses = baseApplication.currentEditResumeModel.optJSONArray("courses");
        }

        if (lView != null) {
            lView.removeAllViews();
            if (courses != null) {
                if (courses.length() > 0) {
                    JSONObject course;
                    for (int elementPos = 0; elementPos < courses.length(); elementPos++) {
                        course = courses.optJSONObject(elementPos);
                        // An entry that is not an object gets no row but still takes up its index,
                        // so later rows keep positions that match the array.
                        if (course != null) {
                            final View inflatedLayoutCourse = View.inflate(getContext(), R.layout.resume_education_list_item, null);

                            if (inflatedLayoutCourse != null) {
                                AppCompatTextView endCourseTime = (AppCompatTextView)inflatedLayoutCourse.findViewById(R.id.endEducationTime);
                                if (endCourseTime != null) {
                                    String endTimeStr = "";
                                    // Shown only when both fields are non-empty. Each stored value
                                    // is used as a key into baseApplication.formOptions' "months"
                                    // and "years" maps to get the display text.
                                    if (!course.optString("month_end", "").isEmpty() && !course.optString("year_end", "").isEmpty())
                                        endTimeStr = endTimeStr + baseApplication.formOptions.get("months").get(course.optString("month_end", "")) + " " + baseApplication.formOptions.get("years").get(course.optString("year_end", ""));
                                    endCourseTime.setText(endTimeStr);
                                }
                                AppCompatTextView courseName = (AppCompatTextView)inflatedLayoutCourse.findViewById(R.id.educationBrief);
                                if (courseName != null)
                                    courseName.setText(course.optString("name", "") + ", " +
                                            course.optString("specialty", ""));
                                // Captured by both click listeners as the array index of this
                                // row's course.
                                final int position = elementPos;
                                View clearButton = inflatedLayoutCourse.findViewById(R.id.clearIcon);
                                if (clearButton != null) {
                                    clearButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            // After removal the array is stored back in the
                                            // resume, and onResume rebuilds every row so later
                                            // rows get their new, shifted positions.
                                            courses = Util.removeFromJSONArray(position, courses);
                                            try {
                                                baseApplication.currentEditResumeModel.put("courses", courses);
                                                onResume();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }

                                inflatedLayoutCourse.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(getActivity(), ResumeCoursesFormActivity.class);
                                        // The form activity loads the course at this index and
                                        // overwrites the same slot on save.
                                        intent.putExtra("coursesPosition", position);
                                        startActivity(intent);
                                    }
                                });
                                lView.addView(inflatedLayoutCourse);
                            }
                        }
                    }
                }
            }
        }
    }
}
