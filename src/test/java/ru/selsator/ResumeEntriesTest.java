/*
 * Tests the four kinds of entries a resume holds: experience, education, courses and
 * recommendations. Each is added or edited in its own form activity, validated there, and shown in
 * a list inside the resume form. The form activities write into app.currentEditResumeModel, and
 * returnTo brings the resume form back so its lists can be checked. Only saveResume sends the
 * model to the server, which stored(101) then reads. list and rows turn a list's children into one
 * string, so order and content are compared at once.
 */
package ru.selsator;

import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Experience, education, courses and recommendations of a resume: their lists and forms. */
public class ResumeEntriesTest extends ResumeTestCase {

    /** The rows of the list the form holds in the container. */
    private static ViewGroup list(ResumeFormActivity form, int container, int list) {
        // Looks the list up inside its container because courses and education both use
        // R.id.educationList, so a search from the form alone could find the wrong one.
        return form.findViewById(container).findViewById(list);
    }

    /** One text of each row of a list, joined with " | ". */
    private static String rows(ViewGroup list, int id) {
        StringBuilder texts = new StringBuilder();
        // Each child gives the text of its view with the given id. An empty list yields the empty
        // string, as the recommendations test checks.
        for (int i = 0; i < list.getChildCount(); i++) texts.append(i > 0 ? " | " : "").append(text(list.getChildAt(i), id));
        return texts.toString();
    }

    private static void pressDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        settle();
    }

    @Test
    public void anExperienceIsAddedInItsPlaceAndSent() throws Exception {
        ResumeFormActivity form = edit(openMyResumes(), "Повар");
        ViewGroup jobs = list(form, R.id.experienceFragment, R.id.experienceList);
        // The resume Повар starts with two jobs.
        assertEquals("Старший повар | Повар", rows(jobs, R.id.experiencePosition));

        form.findViewById(R.id.addNewExperienceButton).performClick();
        ResumeExperienceFormActivity job = next(form, ResumeExperienceFormActivity.class);
        // select picks a spinner value inside a date or sphere widget, and type fills the text
        // field inside a labelled field.
        select(job, R.id.startWorkTime, R.id.monthSpinner, "Май");
        select(job, R.id.startWorkTime, R.id.yearSpinner, "2012");
        select(job, R.id.endWorkTime, R.id.monthSpinner, "Февраль");
        select(job, R.id.endWorkTime, R.id.yearSpinner, "2015");
        type(job, R.id.positionTextEdit, "Помощник повара");
        type(job, R.id.companyNameTextEdit, "Столовая №5");
        type(job, R.id.cityNameTextEdit, "Москва");
        select(job, R.id.sphereSpinner, R.id.spinner, "Общественное питание");
        type(job, R.id.dutiesTextEdit, "Заготовка овощей, помощь повару горячего цеха, мойка посуды");
        job.findViewById(R.id.saveExperienceButton).performClick();
        assertTrue(job.isFinishing());
        returnTo(form);

        // The new job, which ended in Февраль 2015, goes to the end of the list.
        assertEquals("Старший повар | Повар | Помощник повара", rows(jobs, R.id.experiencePosition));
        assertEquals("Май 2012 - Февраль 2015", text(jobs.getChildAt(2), R.id.workTime));
        // Saving the resume is what sends the model; stored(101) then returns what the server kept
        // for resume 101.
        form.findViewById(R.id.saveResume).performClick();
        settle();
        JSONArray sent = stored(101).getJSONArray("experience");
        assertEquals(3, sent.length());
        // Month and year go out as strings, with Май sent as "5".
        assertEquals("{\"month\":\"5\",\"year\":\"2012\"}", sent.getJSONObject(2).getJSONObject("_work_start").toString());
        // Общественное питание is sent as sphere id "2".
        assertEquals("2", sent.getJSONObject(2).getString("sphere_id"));
    }

    @Test
    public void anExperienceIsEditedAndDeleted() throws Exception {
        ResumeFormActivity form = edit(openMyResumes(), "Повар");
        ViewGroup jobs = list(form, R.id.experienceFragment, R.id.experienceList);
        // Tapping a row opens that entry's form, filled with its values.
        jobs.getChildAt(1).performClick();
        ResumeExperienceFormActivity job = next(form, ResumeExperienceFormActivity.class);
        assertEquals("Кафе «Уют»", ((TextView) job.findViewById(R.id.companyNameTextEdit).findViewById(R.id.editText)).getText().toString());
        type(job, R.id.companyNameTextEdit, "Кафе «Уют» на Арбате");
        job.findViewById(R.id.saveExperienceButton).performClick();
        returnTo(form);
        // The edited job stays in row 1 under its new company name.
        assertEquals("Ресторан «Волга» | Кафе «Уют» на Арбате", rows(jobs, R.id.experienceCompanyName));

        // clearIcon deletes the row at once, from both the list and the model, with no save step.
        jobs.getChildAt(0).findViewById(R.id.clearIcon).performClick();
        assertEquals("Кафе «Уют» на Арбате", rows(jobs, R.id.experienceCompanyName));
        assertEquals(1, app.currentEditResumeModel.getJSONArray("experience").length());
    }

    @Test
    public void theExperienceFormChecksDatesLengthsAndSphere() {
        ResumeFormActivity form = edit(openMyResumes(), "Повар");
        form.findViewById(R.id.addNewExperienceButton).performClick();
        ResumeExperienceFormActivity job = next(form, ResumeExperienceFormActivity.class);
        select(job, R.id.startWorkTime, R.id.yearSpinner, "2012");
        // Picking a year without a month shows the error immediately, before any save.
        assertEquals("Укажите месяц начала работы", errorText(job, R.id.startWorkTime));
        type(job, R.id.dutiesTextEdit, "Заготовка овощей");
        // Duties of 16 characters fall short of the 40-character minimum, and position, company
        // and city are empty, so saving is refused.
        job.findViewById(R.id.saveExperienceButton).performClick();

        assertFalse(job.isFinishing());
        assertEquals("Заполните должность", error(job, R.id.positionTextEdit));
        assertEquals("Заполните название компании", error(job, R.id.companyNameTextEdit));
        assertEquals("Заполните город, район", error(job, R.id.cityNameTextEdit));
        assertEquals("Поле обязанности должно содержать не менее 40 символов", error(job, R.id.dutiesTextEdit));
        TextView sphere = job.findViewById(R.id.sphereSpinner).findViewById(android.R.id.text1);
        // The sphere spinner has no error text; a missing sphere is shown by turning its text red.
        assertEquals(ContextCompat.getColor(job, R.color.status_red), sphere.getCurrentTextColor());
    }

    @Test
    public void leavingAChangedEntryAsksFirst() throws Exception {
        ResumeFormActivity form = edit(openMyResumes(), "Повар");
        list(form, R.id.experienceFragment, R.id.experienceList).getChildAt(1).performClick();
        ResumeExperienceFormActivity job = next(form, ResumeExperienceFormActivity.class);
        type(job, R.id.dutiesTextEdit, "Горячий цех");
        // Backing out of a changed entry shows a dialog first.
        job.onBackPressed();
        // The positive answer tries to save, so the short duties fail validation and the form
        // stays open.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(job.isFinishing());
        assertEquals("Поле обязанности должно содержать не менее 40 символов", error(job, R.id.dutiesTextEdit));

        job.onBackPressed();
        // The negative answer leaves without saving: the form finishes and the model keeps the
        // original duties, which start with Приготовление.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(job.isFinishing());
        assertTrue(app.currentEditResumeModel.getJSONArray("experience").getJSONObject(1).getString("duties").startsWith("Приготовление"));
    }

    @Test
    public void educationIsCheckedAndSortedByItsEnd() throws Exception {
        ResumeFormActivity form = edit(openMyResumes(), "Повар");
        ViewGroup schools = list(form, R.id.educationFragment, R.id.educationList);
        form.findViewById(R.id.educationFragment).findViewById(R.id.addNewEducationButton).performClick();
        ResumeEducationFormActivity school = next(form, ResumeEducationFormActivity.class);
        // Two characters are below the 3-character minimum for the institution name.
        type(school, R.id.positionTextEdit, "РЭ");
        school.findViewById(R.id.saveEducationButton).performClick();
        assertEquals("Укажите месяц и год окончания учебного заведения", errorText(school, R.id.endEducationTime));
        assertEquals("Поле учебное заведение должно содержать не менее 3 символов", error(school, R.id.positionTextEdit));

        type(school, R.id.positionTextEdit, "РЭУ им. Плеханова");
        type(school, R.id.specialtyTextEdit, "Технология продукции общепита");
        select(school, R.id.endEducationTime, R.id.monthSpinner, "Июнь");
        select(school, R.id.endEducationTime, R.id.yearSpinner, "2016");
        school.findViewById(R.id.saveEducationButton).performClick();
        assertTrue(school.isFinishing());
        returnTo(form);

        // The new entry, ended Июнь 2016, is listed before the one ended Июнь 2010, so education
        // is ordered with the latest end first.
        assertEquals("Июнь 2016 | Июнь 2010", rows(schools, R.id.endEducationTime));
    }

    @Test
    public void aCourseIsAddedInItsPlace() throws Exception {
        ResumeFormActivity form = edit(openMyResumes(), "Повар");
        ViewGroup courses = list(form, R.id.coursesFragment, R.id.educationList);
        form.findViewById(R.id.coursesFragment).findViewById(R.id.addNewEducationButton).performClick();
        ResumeCoursesFormActivity course = next(form, ResumeCoursesFormActivity.class);
        type(course, R.id.positionTextEdit, "Школа кондитеров");
        type(course, R.id.specialtyTextEdit, "Французская выпечка");
        course.findViewById(R.id.saveEducationButton).performClick();
        // Name and specialty are filled but there is no end date, so saving fails on the date
        // alone.
        assertEquals("Укажите месяц и год окончания курса", errorText(course, R.id.endEducationTime));
        select(course, R.id.endEducationTime, R.id.monthSpinner, "Март");
        select(course, R.id.endEducationTime, R.id.yearSpinner, "2014");
        course.findViewById(R.id.saveEducationButton).performClick();
        returnTo(form);

        // Each row shows the name and specialty joined by a comma, and the new course follows the
        // existing one.
        assertEquals("Школа поваров, Итальянская кухня | Школа кондитеров, Французская выпечка", rows(courses, R.id.educationBrief));
    }

    @Test
    public void recommendationsAreAddedAndDeleted() throws Exception {
        ResumeFormActivity form = edit(openMyResumes(), "Повар");
        ViewGroup people = list(form, R.id.recommendationsFragment, R.id.recommendationList);
        form.findViewById(R.id.addNewRecommendationButton).performClick();
        ResumeRecommendationFormActivity person = next(form, ResumeRecommendationFormActivity.class);
        person.findViewById(R.id.saveRecommendationButton).performClick();
        // Saving an empty form reports that the name is below its 3-character minimum.
        assertEquals("Поле фио должно содержать не менее 3 символов", error(person, R.id.nameTextEdit));
        type(person, R.id.nameTextEdit, "Смирнова Ольга");
        type(person, R.id.companyNameTextEdit, "Кафе «Уют»");
        type(person, R.id.positionTextEdit, "управляющая");
        type(person, R.id.contactsTextEdit, "+7 916 000-00-02");
        person.findViewById(R.id.saveRecommendationButton).performClick();
        assertTrue(person.isFinishing());
        returnTo(form);
        // The new recommendation is listed ahead of the existing Петров Сергей.
        assertEquals("Смирнова Ольга | Петров Сергей", rows(people, R.id.fioTextView));

        people.getChildAt(0).findViewById(R.id.clearIcon).performClick();
        assertEquals("Петров Сергей", rows(people, R.id.fioTextView));
        // After the first delete, the remaining entry is at index 0.
        people.getChildAt(0).findViewById(R.id.clearIcon).performClick();
        assertEquals("", rows(people, R.id.fioTextView));
        // Deleting every entry leaves an empty array in the model rather than removing the key.
        assertEquals(0, app.currentEditResumeModel.getJSONArray("recommendations").length());
    }
}
