/*
 * Tests the vacancy screen, opened through openVacancy(id), which returns its controller. The
 * tests check the fields it shows and the not-actual state. They also cover the photo gallery, the
 * share chooser, the company page with its site and vacancies, the map link, and a reload that
 * fails offline. Each test works on a fixture vacancy picked by id for the case it needs.
 */
package ru.selsator;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A vacancy: view it, its photos, sharing, its company, its place. */
public class VacancyTest extends VacancyTestCase {

    @Test
    public void viewVacancy() {
        VacancyActivity vacancy = openVacancy(1).get();

        assertEquals("Повар горячего цеха", text(vacancy, R.id.name));
        assertEquals("от 55 000 до 70 000 руб.", text(vacancy, R.id.salary));
        assertEquals("ООО «Вкусный двор»", text(vacancy, R.id.companyName));
        assertTrue(text(vacancy, R.id.description).contains("приглашает повара горячего цеха"));
        assertTrue(text(vacancy, R.id.duties).contains("соблюдение стандартов компании"));
        assertTrue(text(vacancy, R.id.conditions).contains("официальное оформление"));
        assertEquals("Олег Кузнецов, начальник смены", text(vacancy, R.id.contact));
        assertEquals("+7 (812) 107-11-13", text(vacancy, R.id.phone));
        assertEquals("Москва, ул. Тверская, 7", text(vacancy, R.id.location));
        // Vacancy 1 has two photos, and each gets its own view in the frame.
        assertEquals(2, ((ViewGroup) vacancy.findViewById(R.id.photoGuideFrame)).getChildCount());
        assertEquals(View.VISIBLE, vacancy.findViewById(R.id.responseButton).getVisibility());
    }

    @Test
    public void vacancyNoLongerShownIsNotActual() {
        // Vacancy 71 is one that is no longer shown on the site.
        VacancyActivity vacancy = openVacancy(71).get();

        assertEquals("Инженер техподдержки", text(vacancy, R.id.name));
        assertEquals(app.getString(R.string.not_actual), text(vacancy, R.id.salary));
        // A vacancy that is not actual offers no response button.
        assertEquals(View.GONE, vacancy.findViewById(R.id.responseButton).getVisibility());
    }

    @Test
    public void photoOpensGalleryAtThatPhoto() {
        VacancyActivity vacancy = openVacancy(1).get();

        ((ViewGroup) vacancy.findViewById(R.id.photoGuideFrame)).getChildAt(1).performClick();
        SwipeGalleryActivity gallery = next(vacancy, SwipeGalleryActivity.class);

        ViewPager pager = gallery.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Зал", pageTitle(pager));
        pager.setCurrentItem(0);
        // settle() lets the pager finish switching before the title of the new page is read.
        settle();
        assertEquals("Кухня", pageTitle(pager));

        gallery.findViewById(R.id.closeButton).performClick();
        assertTrue(gallery.isFinishing());
    }

    private static String pageTitle(ViewPager pager) {
        // For a page that is already shown, instantiateItem returns its existing fragment, so this
        // reads the page on screen instead of building a new one.
        View page = ((ObjectFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
        return ((TextView) page.findViewById(R.id.imageTitle)).getText().toString();
    }

    @Test
    public void shareOffersChooserWithVacancyLink() {
        VacancyActivity vacancy = openVacancy(3).get();

        vacancy.findViewById(R.id.shareButton).performClick();

        Intent chooser = shadowOf(vacancy).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the vacancy's address on the site, built from baseUrl and the id.
        assertEquals(app.getString(R.string.baseUrl) + "/vacancy/3", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void companyShowsItsDescriptionSiteAndVacancies() {
        VacancyActivity vacancy = openVacancy(1).get();

        vacancy.findViewById(R.id.companyNameButton).performClick();
        CompanyActivity company = next(vacancy, CompanyActivity.class);
        assertEquals("Сеть кафе домашней кухни. Двенадцать заведений в Москве и Санкт-Петербурге.",
                text(company, R.id.companyDescription));

        company.findViewById(R.id.companyUrl).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The site opens only after the user confirms in the dialog.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Intent browser = shadowOf(company).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://vkusny-dvor.example.ru", browser.getDataString());

        company.findViewById(R.id.companyVacanciesButton).performClick();
        CompanyVacanciesActivity vacancies = next(company, CompanyVacanciesActivity.class);
        assertTrue(names(vacancies).contains("Повар горячего цеха"));
        assertTrue(names(vacancies).contains("Су-шеф"));
        // The company page lists all 13 of the company's vacancies.
        assertEquals(13, names(vacancies).size());
    }

    @Test
    public void anonymousVacancyHasNoCompanyPage() {
        VacancyActivity vacancy = openVacancy(17).get();

        vacancy.findViewById(R.id.companyNameButton).performClick();

        // Vacancy 17 is anonymous, so tapping its company name starts nothing.
        assertNull(shadowOf(vacancy).getNextStartedActivity());
    }

    @Test
    public void workLocationOpensMap() throws Exception {
        VacancyActivity vacancy = openVacancy(1).get();

        vacancy.findViewById(R.id.locationWrapper).performClick();

        Intent map = shadowOf(vacancy).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // The map gets the whole vacancy as a JSON string, and its id must match.
        assertEquals(1, new JSONObject(map.getStringExtra("vacancyString")).getInt("id"));
        // Vacancy 5 has no place to show, so its location row is hidden.
        assertEquals(View.GONE, openVacancy(5).get().findViewById(R.id.locationWrapper).getVisibility());
    }

    @Test
    public void vacancyReloadFailingOfflineKeepsItsData() {
        ActivityController<VacancyActivity> controller = openVacancy(1);
        VacancyActivity vacancy = controller.get();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Resuming starts a reload of the vacancy while there is no network.
        controller.pause().resume();
        settle();

        // The reload has failed, yet the progress bar stays visible and the data already shown is
        // kept.
        assertEquals(View.VISIBLE, vacancy.findViewById(R.id.progressBar).getVisibility());
        assertEquals("Повар горячего цеха", text(vacancy, R.id.name));
        assertEquals("от 55 000 до 70 000 руб.", text(vacancy, R.id.salary));
    }
}
