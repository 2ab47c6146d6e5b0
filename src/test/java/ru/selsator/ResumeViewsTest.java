/*
 * Tests the screen that lists the companies which viewed the logged-in user's resumes. Each test
 * opens that screen through the drawer after logging in. Helpers read rows through the list
 * adapter, join their texts into one string and read a row's background colour. Most tests change
 * the fixture in server.views() before openViews() so that the screen loads the changed data. The
 * refresh test adds its view after the screen is open and then calls onRefresh().
 */
package ru.selsator;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Who viewed my resumes: CompanyViewsActivity from the drawer. */
public class ResumeViewsTest extends ResumeTestCase {

    /**
     * Each call logs in again and taps the drawer entry, so every test gets a new screen that
     * reads the server views as they are at that moment.
     */
    private CompanyViewsActivity openViews() {
        MainActivity main = logIn("test@example.com", "secret1");
        main.findViewById(R.id.companyViewsLeftMenuButton).performClick();
        return next(main, CompanyViewsActivity.class);
    }

    private static ListView list(CompanyViewsActivity views) {
        return views.findViewById(R.id.companyViews);
    }

    /** A row as the list draws it. */
    private static View row(CompanyViewsActivity views, int position) {
        // Passing a null convertView makes the adapter build a new row each time, so a row can be
        // read even if the ListView has not laid it out yet.
        return list(views).getAdapter().getView(position, null, list(views));
    }

    /** Company name and resume position of each row, joined with " | ". */
    private static String rows(CompanyViewsActivity views) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list(views).getCount(); i++) {
            // The separator goes only before rows after the first, so two rows give "A, P | B, Q".
            // row() is called twice here, which builds two separate views of the same position.
            texts.append(i > 0 ? " | " : "").append(text(row(views, i), R.id.companyName)).append(", ").append(text(row(views, i), R.id.resumePosition));
        }
        return texts.toString();
    }

    private static int background(View row) {
        // The cast holds only while the wrapper's background is a plain ColorDrawable; any other
        // drawable throws ClassCastException.
        return ((ColorDrawable) row.findViewById(R.id.companyViewItemWrapper).getBackground()).getColor();
    }

    @Test
    @Config(qualifiers = "ru")
    public void theCompaniesThatViewedMyResumesAreListedNewOnesMarked() {
        CompanyViewsActivity views = openViews();

        assertEquals("ООО «Вкусный двор», Повар | Клиника «Здоровье», Повар | Сеть магазинов «Продукты у дома», Повар"
                + " | АО «ТрансЛогистик», Водитель-экспедитор", rows(views));
        // The second row must carry the highlight colour and the third plain opaque white, which
        // is how a new view is told apart from an old one.
        assertEquals(0xffd6ffcc, background(row(views, 1)));
        assertEquals(0xffffffff, background(row(views, 2)));
        // The subtitle uses the Russian plural form, which is why the class-level ru qualifier is
        // set for this test.
        assertEquals("4 просмотра", text(views.findViewById(R.id.toolbar), R.id.toolbarSubTitle));
    }

    @Test
    public void aRowOpensItsCompany() {
        CompanyViewsActivity views = openViews();
        ListView list = list(views);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));

        // The company id travels as a String extra, not an int.
        assertEquals("6", next(views, CompanyActivity.class).getIntent().getStringExtra("companyId"));
    }

    @Test
    public void theDeleteButtonRemovesThatViewOnTheServerAndInTheList() throws Exception {
        // a second view of the same resume by the same company, 20 s earlier in the same minute
        long minute = server.views().getJSONObject(2).getLong("viewUnixTime") / 60 * 60;
        server.views().getJSONObject(2).put("viewUnixTime", minute + 30);
        server.views().put(new JSONObject().put("resumeId", 101).put("companyId", 4).put("viewUnixTime", minute + 10).put("isNew", false));
        // The screen opens only after both changes so that its first load already includes them.
        CompanyViewsActivity views = openViews();
        row(views, 3).findViewById(R.id.deleteViewButton).performClick();
        settle();

        // After the delete the server holds four entries, and the entry at index 2 must still
        // carry the minute + 30 timestamp.
        assertEquals(4, server.views().length());
        assertEquals(minute + 30, server.views().getJSONObject(2).getLong("viewUnixTime"));
        assertEquals("ООО «Вкусный двор», Повар | Клиника «Здоровье», Повар | Сеть магазинов «Продукты у дома», Повар"
                + " | АО «ТрансЛогистик», Водитель-экспедитор", rows(views));
    }

    @Test
    public void viewsBeyondThirtyAreLoadedOnScrolling() throws Exception {
        // 30 * 86400 = 2,592,000 seconds, which is thirty days back. Each of the 31 added views is
        // one hour older than the one before it.
        long longAgo = System.currentTimeMillis() / 1000 - 30 * 86400;
        for (int i = 0; i < 31; i++) {
            server.views().put(new JSONObject().put("resumeId", 102).put("companyId", 3).put("viewUnixTime", longAgo - i * 3600).put("isNew", false));
        }
        CompanyViewsActivity views = openViews();
        // With the 4 fixture views and the 31 added ones there are 35 in total, and the first page
        // shows 30 of them.
        assertEquals(30, list(views).getCount());

        // Selecting position 29, the last row loaded, is what triggers the request for the next
        // page.
        list(views).setSelection(29);
        settle();

        // 35 - 30 = 5 rows arrive on the second page.
        assertEquals(35, list(views).getCount());
    }

    @Test
    public void pullingToRefreshShowsNewViews() throws Exception {
        CompanyViewsActivity views = openViews();
        // The view is added after the screen loaded and is stamped with the current time, so only
        // the refresh can bring it in, and it has to come first.
        server.views().put(new JSONObject().put("resumeId", 102).put("companyId", 5).put("viewUnixTime", System.currentTimeMillis() / 1000).put("isNew", true));
        views.onRefresh();
        settle();

        assertEquals(5, list(views).getCount());
        assertTrue(rows(views).startsWith("ООО «СтройМонтаж», Водитель-экспедитор | ООО «Вкусный двор», Повар"));
    }

    @Test
    public void withNoViewsTheEmptyTextShows() throws Exception {
        MainActivity main = logIn("test@example.com", "secret1");
        while (server.views().length() > 0) server.views().remove(0);
        main.findViewById(R.id.companyViewsLeftMenuButton).performClick();
        CompanyViewsActivity views = next(main, CompanyViewsActivity.class);

        assertEquals(View.VISIBLE, views.findViewById(R.id.emptySearchLayout).getVisibility());
        assertEquals("Ваши резюме ещё не просматривали", text(views.findViewById(R.id.emptySearchLayout), R.id.textView));
    }
}
