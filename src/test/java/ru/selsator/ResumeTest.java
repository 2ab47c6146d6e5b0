/*
 * Robolectric tests for "my resumes": the labels on each row, a load that finishes after its
 * screen is gone, and creating, checking and saving a resume through its form. The tests also
 * cover the dialog that back opens, and the offline queue that holds saves until a connectivity
 * broadcast sends them. Each test starts from the seeded server with three resumes, 101 to 103,
 * and compares the app's state with what the server stores after settle(). The offline tests take
 * the network away through the ConnectivityManager shadow and bring back the same NetworkInfo
 * later.
 */
package ru.selsator;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import com.yandex.metrica.YandexMetrica;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My resumes: the list, and creating, editing and saving a resume through its form. */
public class ResumeTest extends ResumeTestCase {

    /**
     * Rows show the applicant's name, a status label per state and the update time. A draft shows
     * "Не заполнено" and has no update button; the counters show each resume's vacancy count.
     */
    @Test
    public void myResumesShowTitleStatusCountersAndDate() {
        ResumeListActivity list = openMyResumes();

        View cook = row(list, "Повар");
        assertEquals("Иванов Иван Иванович", text(cook, R.id.applicantName));
        assertEquals("Видно всем", text(cook, R.id.statusLabel));
        assertTrue(text(cook, R.id.actionTimeString).startsWith("Обновлено "));
        assertEquals(View.VISIBLE, cook.findViewById(R.id.updateTimeButton).getVisibility());
        assertEquals("Скрыто", text(row(list, "Водитель-экспедитор"), R.id.statusLabel));
        View draft = row(list, "Черновик");
        assertEquals("Не заполнено", text(draft, R.id.statusLabel));
        assertEquals(View.GONE, draft.findViewById(R.id.updateTimeButton).getVisibility());
        assertEquals("1", text(cook, R.id.vacanciesByResumeCounter));
        assertEquals("2", text(row(list, "Водитель-экспедитор"), R.id.vacanciesByResumeCounter));
    }

    @Test
    public void leavingMyResumesWhileTheyLoadKeepsThemForLater() {
        MainActivity main = logIn("test@example.com", "secret1");
        main.findViewById(R.id.resumeListLeftMenuButton).performClick();
        // app.resumes is emptied after the drawer tap, so only the pending load below can fill it
        // again.
        app.resumes.clear();
        List<Runnable> loads = new ArrayList<>();
        // Every AsyncTask is queued in loads instead of run, so the list screen can be paused,
        // stopped and destroyed while its load is still waiting. Running the queue afterwards
        // shows that the results still land in app.resumes, all 3 of them.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        Robolectric.buildActivity(ResumeListActivity.class, shadowOf(main).getNextStartedActivity()).setup().pause().stop().destroy();
        loads.forEach(Runnable::run);
        settle();

        assertEquals(3, app.resumes.size());
    }

    @Test
    public void aCompleteNewResumeIsSavedAndListed() throws Exception {
        ResumeListActivity list = openMyResumes();
        // The event list is cleared only after the list has opened, so just the events of this
        // creation remain.
        YandexMetrica.reportedEvents.clear();
        ResumeFormActivity form = create(list);
        type(form, R.id.sureNameTextEdit, "Сидорова");
        type(form, R.id.firstNameTextEdit, "Мария");
        type(form, R.id.middleNameTextEdit, "Петровна");
        // The month counts from 0, so 4 is the fifth month, which the server stores as "05".
        pickDate(form, R.id.birthdayTextEdit, 1995, 4, 20);
        phone(form, 0, "7", "903", "5550011");
        type(form, R.id.positionTextEdit, "Кондитер");
        type(form, R.id.paySumTextEdit, "55000");
        type(form, R.id.skillsTextEdit, "Торты, пирожные, выпечка");
        type(form, R.id.languageSkillsTextEdit, "Английский — базовый");
        type(form, R.id.detailsTextEdit, "Медицинская книжка");
        type(form, R.id.wishesTextEdit, "Рядом с домом");
        check(form, R.id.genderRadioGroup, "Женский");
        check(form, R.id.childrenRadioGroup, "Есть дети");
        check(form, R.id.maritalRadioGroup, "Не состою в браке");
        check(form, R.id.carRadioGroup, "Нет");
        choose(open(form, R.id.geoPlaceSelectButton, ResumeSingleGeoPlaceSelectorActivity.class), form, "Москва", "ЦАО");
        choose(open(form, R.id.multiGeoPlaceSelectButton, ResumeMultiGeoPlaceSelectorActivity.class), form, "Москва", "САО");
        choose(open(form, R.id.multiCategorySelectButton, ResumeCategorySelectorActivity.class), form, "Общепит", "Повар");
        pick(open(form, R.id.educationLevelSelectButton, ResumeUniversalSelectorActivity.class), "Среднее специальное");
        returnTo(form);
        assertEquals("Среднее специальное", shown(form, R.id.educationLevelSelectButton));

        form.findViewById(R.id.saveResume).performClick();
        settle();

        // A successful save closes the form, and the new resume takes id 104, the next one after
        // the three seeds.
        assertTrue(form.isFinishing());
        JSONObject saved = stored(104);
        assertEquals("Сидорова Мария Петровна", saved.getString("sureName") + " " + saved.getString("firstName") + " " + saved.getString("middleName"));
        assertEquals("1995-05-20", saved.getString("birthday"));
        assertEquals("Кондитер", saved.getString("position"));
        assertEquals("55000", saved.getString("pay_sum"));
        assertEquals("Английский — базовый", saved.getString("language_skills"));
        // The radio choices reach the server as ids, 2, 2, 1 and 1 for the four labels ticked
        // above.
        assertEquals("2|2|1|1", saved.getString("gender") + "|" + saved.getString("child_status") + "|" + saved.getString("marital_status") + "|" + saved.getString("car"));
        assertEquals("11", saved.getString("geoplace_id"));
        assertEquals("[\"12\"]", saved.getJSONArray("geoplaces").toString());
        assertEquals("[\"201\"]", saved.getJSONArray("categories").toString());
        assertEquals("2", saved.getString("education_id"));
        assertEquals("903", saved.getJSONArray("phoneNumbers").getJSONObject(0).getString("code"));

        returnTo(list);
        View row = row(list, "Кондитер");
        assertEquals("Сидорова Мария Петровна", text(row, R.id.applicantName));
        assertEquals("Видно всем", text(row, R.id.statusLabel));
        // Exactly two Metrica events, in order: the tap on add and the creation.
        assertEquals(Arrays.asList("clickAddNewResume", "eventResumeCreated"), YandexMetrica.reportedEvents);
    }

    /**
     * One save of an empty form shows every required-field check at once, each on its own field,
     * and keeps the form open. Choosing "Заполнить обязательные поля" in the dialog that follows
     * leaves it open as well.
     */
    @Test
    public void savingAnEmptyFormShowsEveryCheckOnItsFieldAndAsksWhatToDo() {
        ResumeFormActivity form = create(openMyResumes());
        form.findViewById(R.id.saveResume).performClick();
        settle();

        assertEquals("Выберите город работы", errorText(form, R.id.multiGeoPlaceSelectButton));
        assertEquals("Выберите профессиональную область", errorText(form, R.id.multiCategorySelectButton));
        assertEquals("Заполните желаемая зарплата", error(form, R.id.paySumTextEdit));
        assertEquals("Поле должность должно содержать не менее 5 символов", error(form, R.id.positionTextEdit));
        assertEquals("Поле профессиональные навыки должно содержать не менее 10 символов", error(form, R.id.skillsTextEdit));
        assertEquals("Заполните уровень образования", errorText(form, R.id.educationLevelSelectButton));
        assertEquals("Укажите пол", errorText(form, R.id.genderRadioGroup));
        assertEquals("Выберите Город проживания", errorText(form, R.id.geoPlaceSelectButton));
        // The phone error sits on the number EditText itself, not on a TextInputLayout, so it is
        // read directly.
        assertEquals("Укажите номер телефона", String.valueOf(((EditText) form.findViewById(R.id.editTextNumber)).getError()));
        assertEquals("Укажите дату рождения", error(form, R.id.birthdayTextEdit));
        assertFalse(form.isFinishing());

        pickInDialog("Заполнить обязательные поля");
        assertFalse(form.isFinishing());
    }

    /**
     * The checks run on each text change, not only on save. Three letters fall below the minimum
     * of 5, 256 go past the maximum of 255, and six clear the error. A pay of "0" counts as empty.
     */
    @Test
    public void typedValuesAreCheckedAsTheyAreTyped() {
        ResumeFormActivity form = create(openMyResumes());
        type(form, R.id.positionTextEdit, "Кас");
        assertEquals("Поле должность должно содержать не менее 5 символов", error(form, R.id.positionTextEdit));
        // new char[256] holds 256 zero chars, and replace turns each into 'я', one letter over the
        // limit.
        type(form, R.id.positionTextEdit, new String(new char[256]).replace('\0', 'я'));
        assertEquals("Поле должность должно содержать не более 255 символов", error(form, R.id.positionTextEdit));
        type(form, R.id.positionTextEdit, "Кассир");
        assertEquals("", error(form, R.id.positionTextEdit));
        type(form, R.id.paySumTextEdit, "0");
        assertEquals("Заполните желаемая зарплата", error(form, R.id.paySumTextEdit));
    }

    /**
     * A draft saved from the back dialog closes the form and drops app.currentEditResumeModel. The
     * server stores it as 104, and its row shows "Не заполнено".
     */
    @Test
    public void backWithChangesSavesADraftThatIsKept() throws Exception {
        ResumeListActivity list = openMyResumes();
        ResumeFormActivity form = create(list);
        type(form, R.id.positionTextEdit, "Кассир");
        form.onBackPressed();
        pickInDialog("Сохранить как черновик");

        assertTrue(form.isFinishing());
        assertNull(app.currentEditResumeModel);
        assertEquals("Кассир", stored(104).getString("position"));
        returnTo(list);
        assertEquals("Не заполнено", text(row(list, "Кассир"), R.id.statusLabel));
    }

    /**
     * Leaving without saving keeps the stored pay at 70000 and adds no resume, so the server still
     * holds 3.
     */
    @Test
    public void backWithoutSavingKeepsNothing() throws Exception {
        ResumeFormActivity form = edit(openMyResumes(), "Водитель-экспедитор");
        type(form, R.id.paySumTextEdit, "80000");
        form.onBackPressed();
        pickInDialog("Выйти без сохранения");

        assertTrue(form.isFinishing());
        assertEquals("70000", stored(102).getString("pay_sum"));
        assertEquals(3, server.resumes().length());
    }

    /**
     * "Сохранить резюме" updates resume 102 in place, so the count stays 3, and the reloaded list
     * carries the new pay.
     */
    @Test
    public void anEditedResumeIsSavedFromTheBackDialog() throws Exception {
        ResumeListActivity list = openMyResumes();
        ResumeFormActivity form = edit(list, "Водитель-экспедитор");
        type(form, R.id.paySumTextEdit, "80000");
        form.onBackPressed();
        pickInDialog("Сохранить резюме");

        assertTrue(form.isFinishing());
        assertEquals("80000", stored(102).getString("pay_sum"));
        assertEquals(3, server.resumes().length());
        returnTo(list);
        assertEquals("80000", app.resumes.get("102").getString("pay_sum"));
    }

    /**
     * A save made with no network waits in app.offlineResumes instead of reaching the server. It
     * comes back after the in-memory queue is emptied and launch() runs, and it is sent, then
     * dropped from the queue, once a connectivity broadcast reports the network again.
     */
    @Test
    public void aResumeSavedOfflineIsKeptAcrossARestartAndSentWhenTheNetworkReturns() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = saveOfflineWithPay("90000");
        assertEquals("70000", stored(102).getString("pay_sum"));

        app.offlineResumes.clear();
        launch();
        assertEquals("90000", app.offlineResumes.get("102").getString("pay_sum"));

        // Restoring the NetworkInfo kept by saveOfflineWithPay and broadcasting
        // CONNECTIVITY_ACTION is what sets off the resend.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals("90000", stored(102).getString("pay_sum"));
        assertTrue(app.offlineResumes.isEmpty());
    }

    /**
     * A refused resend leaves the server's pay at 70000 and keeps the edit queued both in memory
     * and in local storage under "offlineResumes".
     */
    @Test
    public void anOfflineResumeTheServerRefusesStaysQueued() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = saveOfflineWithPay("90000");

        server.reset(); // the server no longer knows the session, so the resend is refused
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals("70000", stored(102).getString("pay_sum"));
        assertEquals("90000", app.offlineResumes.get("102").getString("pay_sum"));
        assertTrue(Util.getStringFromLocalStorage("offlineResumes", app).contains("90000"));
    }

    /**
     * Two connectivity broadcasts before any reply must still send the queued new resume just
     * once: the server ends with 4 resumes, and the app holds one "Товаровед".
     */
    @Test
    public void aNewResumeSavedOfflineIsSentOnceWhenTheNetworkReturnsTwiceBeforeTheReply() throws Exception {
        ResumeListActivity list = openMyResumes();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The network goes before the form opens, so the new draft is queued instead of posted.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        ResumeFormActivity form = create(list);
        type(form, R.id.positionTextEdit, "Товаровед");
        form.onBackPressed();
        pickInDialog("Сохранить как черновик");

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Both broadcasts are sent before settle(), so the second arrives while the first send is
        // still waiting for its reply.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals(4, server.resumes().length());
        assertEquals("Товаровед", stored(104).getString("position"));
        assertEquals(1, app.resumes.values().stream().filter(resume -> resume.optString("position").equals("Товаровед")).count());
        assertTrue(app.offlineResumes.isEmpty());
    }

    /** Edits the driver's resume and saves it with the network gone; gives the network to bring back. */
    private NetworkInfo saveOfflineWithPay(String pay) throws Exception {
        // The pay is typed while the network is still up, and then the network goes. settle()
        // after the broadcast lets the app see that it is offline before the save click.
        ResumeFormActivity form = edit(openMyResumes(), "Водитель-экспедитор");
        type(form, R.id.paySumTextEdit, pay);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current NetworkInfo is kept before it is nulled, so the caller can restore the same
        // one.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        form.findViewById(R.id.saveResume).performClick();
        settle();
        return network;
    }

    /**
     * A later birthday is taken as picked; the month counts from 0, so 2 gives "03".
     */
    @Test
    public void aBirthdayCanBeMovedLaterButNotToUnderFourteenYears() throws Exception {
        ResumeFormActivity form = edit(openMyResumes(), "Повар");
        pickDate(form, R.id.birthdayTextEdit, 1992, 2, 1);
        assertEquals("1992-03-01", app.currentEditResumeModel.getString("birthday"));

        int year = Calendar.getInstance().get(Calendar.YEAR);
        // A date ten years back is pulled back to fourteen years, so the stored birthday starts
        // with the year that is 14 before the current one.
        pickDate(form, R.id.birthdayTextEdit, year - 10, 0, 1);
        assertTrue(app.currentEditResumeModel.getString("birthday").startsWith((year - 14) + "-"));
    }
}
