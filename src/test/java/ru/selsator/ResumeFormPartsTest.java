/*
 * Robolectric tests for the parts of the resume form: the photo, the phone rows, the place
 * selectors and the option lists. Each test opens "my resumes" as the seeded user through the
 * ResumeTestCase helpers, opens a resume's form from its row, and taps views, dialogs and selector
 * screens. It then checks what the app holds in app.currentEditResumeModel or app.resumes, and
 * what the server stores through stored(id) once settle() has let the save finish. The photo tests
 * hand camera or gallery results back to the form with receiveResult and read the saved picture
 * from the server at the app's baseUrl.
 */
package ru.selsator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The parts of the resume form: photo, phones, places and the option lists. */
public class ResumeFormPartsTest extends ResumeTestCase {

    /**
     * A solid red ARGB_8888 bitmap of the given size; the tests read back only its width, such as
     * 40 in the camera test or 2400 in the gallery test.
     */
    private static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    /** The picture the server serves at the resume's avatarUrl. */
    private Bitmap avatar(int resumeId) throws Exception {
        // The address is the baseUrl string joined with the stored avatarUrl path.
        // try-with-resources closes the stream once it is decoded.
        try (InputStream in = new URL(app.getString(R.string.baseUrl) + stored(resumeId).getString("avatarUrl")).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * The picture an image view shows once Picasso, on its own threads, has loaded one. Picasso hands
     * its results to the screen 200 ms after loading them, so the wait moves Robolectric's clock on.
     */
    private static Bitmap loaded(ImageView view) throws InterruptedException {
        // Polls at most 50 times, sleeping 100 ms of real time each round, so about 5 seconds in
        // all. Each round also idles the main looper 200 ms of Robolectric time so that posted
        // deliveries run. If no bitmap has arrived by then, the cast or getBitmap below throws and
        // the test fails.
        for (int i = 0; i < 50 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * The camera path: tapping the avatar opens a choice dialog, and "Сделать фото" starts
     * ACTION_IMAGE_CAPTURE for a result. The 40×30 bitmap comes back in the "data" extra, the way
     * that intent returns a picture when no output Uri is given.
     */
    @Test
    public void aPhotoFromTheCameraIsSentAndTheListShowsTheServersAvatar() throws Exception {
        ResumeListActivity list = openMyResumes();
        ResumeFormActivity form = edit(list, "Повар");
        form.findViewById(R.id.avatarImage).performClick();
        pickInDialog("Сделать фото");
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // receiveResult delivers the intent to the form's onActivityResult, as the camera app's
        // reply would.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture(40, 30)));
        form.findViewById(R.id.saveResume).performClick();
        settle();

        // The server has replaced the seed's default avatar path, and the picture behind the new
        // path keeps the width of 40 that was sent.
        String url = stored(101).getString("avatarUrl");
        assertNotEquals("/images/avatars/resume-101.png", url);
        assertEquals(40, avatar(101).getWidth());
        // Returning to the list refreshes app.resumes with the new path. The row then loads that
        // picture through Picasso, and loaded() waits for it.
        returnTo(list);
        assertEquals(url, app.resumes.get("101").getString("avatarUrl"));
        assertEquals(40, loaded(row(list, "Повар").findViewById(R.id.applicantAvatar)).getWidth());
    }

    /**
     * The gallery path: ACTION_PICK returns a content Uri, and the form reads the image through
     * the content resolver.
     */
    @Test
    public void aPictureFromTheGalleryIsSentScaledDown() throws Exception {
        ResumeFormActivity form = edit(openMyResumes(), "Повар");
        form.findViewById(R.id.avatarImage).performClick();
        pickInDialog("Выбрать из галереи");
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture(2400, 1800).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The supplier makes a fresh stream over the PNG bytes on each call, so the Uri can be
        // opened more than once and still reads from the start.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        form.findViewById(R.id.saveResume).performClick();
        settle();

        // 2400 pixels were picked but the server holds 1200, so the form shrinks a large picture
        // before sending it.
        assertEquals(1200, avatar(101).getWidth());
    }

    /**
     * Filling the second phone row before the first must still give exactly two numbers, saved in
     * row order, in the draft 103.
     */
    @Test
    public void twoPhonesStayTwo() throws Exception {
        ResumeFormActivity form = edit(openMyResumes(), "Черновик");
        form.findViewById(R.id.add_phone_button).performClick();
        settle();
        phone(form, 1, "7", "905", "4445566");
        // The model's phoneNumbers array follows the row positions: with only row 1 filled, index
        // 0 is still null.
        assertTrue(app.currentEditResumeModel.getJSONArray("phoneNumbers").isNull(0));
        phone(form, 0, "7", "903", "1112233");
        // Going back with changes brings up the save dialog. pickInDialog settles, so the draft
        // has reached the server before stored(103) reads it.
        form.onBackPressed();
        pickInDialog("Сохранить как черновик");

        JSONObject saved = stored(103);
        assertEquals(2, saved.getJSONArray("phoneNumbers").length());
        assertEquals("1112233", saved.getJSONArray("phoneNumbers").getJSONObject(0).getString("number"));
        assertEquals("4445566", saved.getJSONArray("phoneNumbers").getJSONObject(1).getString("number"));
    }

    @Test
    public void phoneRowsAreEditedAndCleared() throws Exception {
        ResumeFormActivity form = edit(openMyResumes(), "Повар");
        form.findViewById(R.id.add_phone_button).performClick();
        settle();
        phone(form, 1, "7", "905", "4445566");
        ViewGroup rows = form.findViewById(R.id.phones);
        // Clearing row 0 hides it with GONE instead of removing it, so the second row is still
        // child 1 and is typed into again there.
        rows.getChildAt(0).findViewById(R.id.clearButton).performClick();
        assertEquals(View.GONE, rows.getChildAt(0).getVisibility());
        phone(form, 1, "7", "905", "4445577");
        // The cleared row drops out of the array. The remaining phone carries an empty id and the
        // last typed number, 4445577 in place of 4445566.
        assertEquals("[{\"id\":\"\",\"country\":\"7\",\"code\":\"905\",\"number\":\"4445577\"}]",
                app.currentEditResumeModel.getJSONArray("phoneNumbers").toString());

        // With every row cleared, the save check puts its error on that row's number field during
        // the click itself, so no settle is needed before reading it.
        rows.getChildAt(1).findViewById(R.id.clearButton).performClick();
        form.findViewById(R.id.saveResume).performClick();
        assertEquals("Укажите номер телефона", String.valueOf(((EditText) rows.getChildAt(1).findViewById(R.id.editTextNumber)).getError()));
    }

    /**
     * Runs every selector on the driver's resume. It checks the labels each button shows and the
     * ids the server stores for them.
     */
    @Test
    public void everyChoiceShowsOnItsButtonAndIsPosted() throws Exception {
        ResumeFormActivity form = edit(openMyResumes(), "Водитель-экспедитор");
        choose(open(form, R.id.geoPlaceSelectButton, ResumeSingleGeoPlaceSelectorActivity.class), form, "Москва", "ЮАО");
        choose(open(form, R.id.multiGeoPlaceSelectButton, ResumeMultiGeoPlaceSelectorActivity.class), form, "Санкт-Петербург", "Центральный район");
        pick(open(form, R.id.computerUseLevelSelectButton, ResumeUniversalSelectorActivity.class), "Продвинутый");
        pick(open(form, R.id.employmentLevelSelectButton, ResumeUniversalSelectorActivity.class), "Частичная занятость");
        pick(open(form, R.id.readyForTripSelectButton, ResumeUniversalSelectorActivity.class), "Иногда");
        // The licence and social-status lists take several ticks and are closed through
        // set_selector_button. The single-choice lists get only a tap before the next selector is
        // opened from the form.
        ResumeUniversalSelectorActivity licences = open(form, R.id.driverLicenseSelectButton, ResumeUniversalSelectorActivity.class);
        pick(licences, "D");
        licences.findViewById(R.id.set_selector_button).performClick();
        ResumeUniversalSelectorActivity social = open(form, R.id.socialStatusSelectButton, ResumeUniversalSelectorActivity.class);
        pick(social, "Студент", "Пенсионер");
        social.findViewById(R.id.set_selector_button).performClick();
        // A single returnTo at the end resumes the form, and only then are the button labels read.
        returnTo(form);

        assertEquals("ЮАО", shown(form, R.id.geoPlaceSelectButton));
        // The multi-place button lists each chosen name on its own line; trim() drops the
        // whitespace around them.
        assertEquals("Москва\nСанкт-Петербург\nЦентральный район", shown(form, R.id.multiGeoPlaceSelectButton).trim());
        assertEquals("Продвинутый", shown(form, R.id.computerUseLevelSelectButton));
        assertEquals("Частичная занятость", shown(form, R.id.employmentLevelSelectButton));
        assertEquals("Иногда", shown(form, R.id.readyForTripSelectButton));
        // The seed already holds B and C, so ticking D adds to them and the button joins all three
        // with commas.
        assertEquals("B, C, D", shown(form, R.id.driverLicenseSelectButton));
        assertEquals("Студент, Пенсионер", shown(form, R.id.socialStatusSelectButton));

        form.findViewById(R.id.saveResume).performClick();
        settle();
        JSONObject saved = stored(102);
        // The server gets ids rather than labels: 13 for the district picked in the single
        // selector and 1 and 21 for the multi-place picks. The arrays go through sorted() because
        // the app keeps them in a set.
        assertEquals("13", saved.getString("geoplace_id"));
        assertEquals("[\"1\",\"21\"]", sorted(saved.getJSONArray("geoplaces").toString()));
        assertEquals("4|2|3", saved.getString("computer_use_level") + "|" + saved.getString("employment_level") + "|" + saved.getString("read_for_trips"));
        assertEquals("[\"2\",\"3\",\"4\"]", sorted(saved.getJSONArray("driving_license").toString()));
        assertEquals("[\"1\",\"2\"]", sorted(saved.getJSONArray("social_status").toString()));
    }

    /**
     * Typing "Примор" into the search filters the tree. Tapping the matching district changes the
     * model's geoplaces to ids 1 and 23, read before any save.
     */
    @Test
    public void aSearchedPlaceShowsInItsOpenCity() throws Exception {
        ResumeFormActivity form = edit(openMyResumes(), "Водитель-экспедитор");
        ResumeMultiGeoPlaceSelectorActivity places = open(form, R.id.multiGeoPlaceSelectButton, ResumeMultiGeoPlaceSelectorActivity.class);
        ((SearchView) places.findViewById(R.id.searchView)).setQuery("Примор", false);
        choose(places, form, "Приморский район");

        assertEquals("[\"1\",\"23\"]", sorted(app.currentEditResumeModel.getJSONArray("geoplaces").toString()));
    }

    /**
     * The two kinds of choice exclude each other both ways. "Нет прав" replaces the seeded
     * licences with just "0", and a later "A" replaces "0" with just "1".
     */
    @Test
    public void noDrivingLicenceExcludesTheOthers() throws Exception {
        ResumeFormActivity form = edit(openMyResumes(), "Водитель-экспедитор");
        ResumeUniversalSelectorActivity licences = open(form, R.id.driverLicenseSelectButton, ResumeUniversalSelectorActivity.class);
        pick(licences, "Нет прав");
        assertEquals("[\"0\"]", app.currentEditResumeModel.getJSONArray("driving_license").toString());
        pick(licences, "A");
        assertEquals("[\"1\"]", app.currentEditResumeModel.getJSONArray("driving_license").toString());
    }

    /** The ids of a JSON array of strings, in order (the app keeps them in a set). */
    private static String sorted(String array) {
        // Strips the brackets and splits on commas, keeping the quotes on each id, then sorts as
        // strings. For example ["21","1"] becomes ["1","21"]; string order also puts "10" before
        // "2".
        String[] ids = array.replaceAll("[\\[\\]]", "").split(",");
        Arrays.sort(ids);
        return "[" + String.join(",", ids) + "]";
    }
}
