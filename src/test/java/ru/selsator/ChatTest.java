/*
 * Robolectric tests of the chat screens: the list of the user's dialogs and a single chat. Both
 * are fed by a fake server whose stored JSON the tests edit directly through server.dialogs()
 * before opening a screen or refreshing one. The helpers open a chat the way a list row does
 * (memberId and dialogId extras), build message JSON, add employer messages to dialog 301, and
 * read rows through the list adapter. drag replays a finger gesture as timed touch events. The
 * checks cover paging by thirty, pull-to-refresh, message order, read marks, sending, reading from
 * disk without network, and whether a long chat keeps following the newest message. The "ru"
 * qualifier gives Russian plural forms, as in "2 диалога" and "35 диалогов".
 */
package ru.selsator;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs: my chats (DialogsListActivity) and a chat with an employer (DialogActivity, EndlessChatListView). */
@Config(qualifiers = "ru")
public class ChatTest extends AppTestCase {

    /**
     * Company of dialog 301, the first stored dialog; the chat screen shows it as its title.
     */
    private static final String COMPANY_1 = "ООО «Вкусный двор»";

    @Test
    public void myChatsListDialogsAndOpenOne() {
        DialogsListActivity dialogs = openMyChats("test@example.com", "secret1");
        assertEquals(Arrays.asList(COMPANY_1, "АО «ТрансЛогистик»"), texts(dialogs, R.id.dialogsList, R.id.companyName));
        assertEquals(Arrays.asList("Повар горячего цеха", "Водитель-экспедитор"), texts(dialogs, R.id.dialogsList, R.id.vacancyName));
        assertEquals("2 диалога", text(dialogs, R.id.toolbarSubTitle));
        ListView list = dialogs.findViewById(R.id.dialogsList);
        View rejected = list.getAdapter().getView(1, null, list).findViewById(R.id.dialogsListItemWrapper);
        // Row 1 is a dialog the employer rejected, and its wrapper must have the light red
        // background #FFE5E5.
        assertEquals(Color.parseColor("#FFE5E5"), ((ColorDrawable) rejected.getBackground()).getColor());

        // Row 0 opens dialog 301; index 3 is its fourth message.
        DialogActivity chat = openRow(dialogs, 0);
        assertEquals(COMPANY_1, text(chat, R.id.toolbarTitle));
        assertEquals("Приглашаем вас на собеседование в четверг в 11:00 по адресу ул. Тверская, 7.",
                texts(chat, R.id.dialog, R.id.messageText).get(3));
    }

    @Test
    public void noChatsShowTheEmptyText() {
        DialogsListActivity dialogs = openMyChats("petrova@example.com", "qwerty5");
        assertEquals(View.VISIBLE, dialogs.findViewById(R.id.emptyLayout).getVisibility());
        assertEquals(app.getString(R.string.you_have_no_active_dialogs), text(dialogs, R.id.textView));
    }

    /** A row of the first page still opens with its title once the second page has come. */
    @Test
    public void chatsComeThirtyAPageAndPullToRefreshStartsOver() throws Exception {
        JSONArray stored = server.dialogs();
        // Each pass copies the second stored dialog under id 400+i with a single message 5000+i.
        // The 33 copies plus the two stored dialogs make 35.
        for (int i = 0; i < 33; i++) {
            // Going through toString and new JSONObject makes a separate copy, so putting the new
            // id and messages leaves the source dialog unchanged.
            stored.put(new JSONObject(stored.getJSONObject(1).toString()).put("id", 400 + i).put("messages", new JSONArray()
                    .put(message(5000 + i, false, "Вакансия ещё открыта"))));
        }
        DialogsListActivity dialogs = openMyChats("test@example.com", "secret1");
        ListView list = dialogs.findViewById(R.id.dialogsList);
        assertEquals(30, list.getCount());
        // Selecting the last row of the first page asks for the next one; after settle the
        // remaining 5 arrive, and 30 + 5 = 35.
        list.setSelection(29);
        settle();
        assertEquals(35, list.getCount());
        assertEquals("35 диалогов", text(dialogs, R.id.toolbarSubTitle));

        // After the copies were added, row 0 shows the second stored company, not COMPANY_1 as in
        // the first test.
        assertEquals("АО «ТрансЛогистик»", text(openRow(dialogs, 0), R.id.toolbarTitle));

        // A copy of dialog 0 under id 500 brings the store to 36. A refresh starts again from page
        // one, so the list holds 30 while the subtitle shows the total of 36.
        stored.put(new JSONObject(stored.getJSONObject(0).toString()).put("id", 500));
        dialogs.onRefresh();
        settle();
        assertEquals(30, list.getCount());
        assertEquals("36 диалогов", text(dialogs, R.id.toolbarSubTitle));
    }

    @Test
    public void chatShowsMessagesWithReadMarksAndSendsOne() throws Exception {
        DialogActivity chat = openChat301();
        ListView list = chat.findViewById(R.id.dialog);
        assertEquals(4, list.getCount());
        // Row 0 is my message, already read by the employer, so it shows the double tick.
        assertEquals(R.drawable.ic_done_all_24dp_orange, readIcon(list, 0));
        // Row 1 comes from the employer; its row has no read-mark view at all, so findViewById
        // returns null.
        assertEquals(null, list.getAdapter().getView(1, null, list).findViewById(R.id.sendReadIcon));

        type(chat, "Когда можно подойти?");
        chat.findViewById(R.id.sendButton).performClick();
        // The message is already in row 4 and the input is cleared before settle, that is, before
        // the server has answered.
        assertEquals("Когда можно подойти?", texts(chat, R.id.dialog, R.id.messageText).get(4));
        assertEquals("", text(chat, R.id.editText));
        settle();
        JSONArray stored = server.dialogs().getJSONObject(0).getJSONArray("messages");
        // The server stored it as the fifth message of dialog 301, and the list still has one row
        // for it, not two.
        assertEquals("Когда можно подойти?", stored.getJSONObject(4).getString("message"));
        assertEquals(5, list.getCount());
        // A single tick means the employer has not read it yet.
        assertEquals(R.drawable.ic_done_24dp_orange, readIcon(list, 4));

        // the employer's answer, read by me, leaves my message unread
        employerWrites(1, 2001);
        // The chat is refreshed twice, with settle after each, and the mark on message 4 must
        // still be a single tick after the second load.
        chat.onRefresh();
        settle();
        chat.onRefresh();
        settle();
        assertEquals(R.drawable.ic_done_24dp_orange, readIcon(list, 4));
    }

    /** Ids 998 and 999, then the server's next id 1007: the new message stays the newest. */
    @Test
    public void messagesKeepTheirOrderWhenIdsGrowADigit() throws Exception {
        JSONArray messages = server.dialogs().getJSONObject(1).getJSONArray("messages");
        // The two messages of dialog 302 get ids 998 and 999, so the next id the server hands out
        // has four digits.
        messages.getJSONObject(0).put("id", 998);
        messages.getJSONObject(1).put("id", 999);
        logIn("test@example.com", "secret1");
        // Dialog 302 belongs to member 5002; the pair matches the extras a list row would pass.
        DialogActivity chat = chat("5002", "302").get();
        type(chat, "Жаль");
        chat.findViewById(R.id.sendButton).performClick();
        settle();
        // Row 2 is the last one. If messages were ordered by id as text, "1007" would sort before
        // "998" and the new message would land first.
        assertEquals("Жаль", texts(chat, R.id.dialog, R.id.messageText).get(2));
    }

    @Test
    public void emptyMessageSendsNothing() throws Exception {
        DialogActivity chat = openChat301();
        // Nothing was typed, so the click must add no row and store no message: both stay at 4.
        chat.findViewById(R.id.sendButton).performClick();
        settle();
        assertEquals(4, server.dialogs().getJSONObject(0).getJSONArray("messages").length());
        assertEquals(4, ((ListView) chat.findViewById(R.id.dialog)).getCount());
    }

    @Test
    public void pullToRefreshAndReopeningShowWhatIsNew() throws Exception {
        logIn("test@example.com", "secret1");
        ActivityController<DialogActivity> controller = chat("5001", "301");
        DialogActivity chat = controller.get();
        // One new employer message, 2001; pull-to-refresh alone must bring it in as row 5.
        employerWrites(1, 2001);
        chat.onRefresh();
        settle();
        assertEquals(5, ((ListView) chat.findViewById(R.id.dialog)).getCount());

        controller.pause().stop();
        // Message 2002 is stored while the chat is stopped. Bringing the activity back must load
        // it without any onRefresh call.
        employerWrites(1, 2002);
        controller.restart().start().resume();
        settle();
        assertEquals(Arrays.asList("Сообщение 2001", "Сообщение 2002"), texts(chat, R.id.dialog, R.id.messageText).subList(4, 6));
    }

    /** After a restart without network the chat comes from the files; sending keeps the text. */
    @Test
    public void offlineChatShowsWhatIsCachedOnDiskAndTheAlert() throws Exception {
        // The first open loads dialog 301 over the network; finishing the chat leaves only what
        // the app keeps beyond the activity.
        openChat301().finish();
        // Fresh empty maps drop the dialogs and messages held in memory, so whatever the chat
        // shows next can only come from disk.
        app.dialogs = new TreeMap();
        app.messages = new TreeMap();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();
        DialogActivity chat = chat("5001", "301").get();
        assertEquals(COMPANY_1, text(chat, R.id.toolbarTitle));
        assertEquals(4, ((ListView) chat.findViewById(R.id.dialog)).getCount());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.no_connection_to_internet_description),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The positive button closes the alert so the send below can be tried.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        type(chat, "Здравствуйте");
        chat.findViewById(R.id.sendButton).performClick();
        settle();
        // The failed send keeps the typed text and shows a dialog again, and the server still has
        // only the 4 stored messages.
        assertEquals("Здравствуйте", text(chat, R.id.editText));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(4, server.dialogs().getJSONObject(0).getJSONArray("messages").length());
    }

    @Test
    public void longChatOpensAtNewestAndStopsFollowingWhenScrolledUp() throws Exception {
        // 30 employer messages, 2001 to 2030, on top of the 4 stored ones make 34 rows.
        employerWrites(30, 2001);
        ListView list = openChat301().findViewById(R.id.dialog);
        assertEquals(34, list.getCount());
        // The chat opens at the newest row, 33. The first visible row is above 0, so not all rows
        // fit on screen.
        assertEquals(33, list.getLastVisiblePosition());
        assertTrue(list.getFirstVisiblePosition() > 0);

        // A 200-pixel drag downward, towards older messages, with the finger resting before it
        // lifts, so there is no fling.
        drag(list, 200, false);
        assertTrue(list.getLastVisiblePosition() < 33);
        assertTrue(list.getFirstVisiblePosition() > 25);
        // Normal transcript mode and no stacking from the bottom are what the test takes as the
        // list no longer pinned to the newest row.
        assertEquals(AbsListView.TRANSCRIPT_MODE_NORMAL, list.getTranscriptMode());
        assertFalse(list.isStackFromBottom());
    }

    @Test
    public void scrollingBackToNewestLoadsAgain() throws Exception {
        employerWrites(30, 2001);
        ListView list = openChat301().findViewById(R.id.dialog);
        drag(list, 200, false);
        // Message 3001 arrives while the user is scrolled up; the fling back towards the newest
        // row must load it.
        employerWrites(1, 3001);
        drag(list, -300, true);
        assertEquals(35, list.getCount());
        // 35 rows, with the last one, index 34, visible: the list reached the new message.
        assertEquals(34, list.getLastVisiblePosition());
    }

    private DialogsListActivity openMyChats(String email, String password) {
        // Logs the user in first; the drawer's chats entry then opens DialogsListActivity.
        MainActivity main = logIn(email, password);
        main.findViewById(R.id.dialogsListLeftMenuButton).performClick();
        return next(main, DialogsListActivity.class);
    }

    /** A tap on row i of the dialogs list, then the chat it opens. */
    private static DialogActivity openRow(DialogsListActivity dialogs, int i) {
        ListView list = dialogs.findViewById(R.id.dialogsList);
        // ListView children hold only the laid-out rows, so adapter position i maps to child i
        // minus the first visible position.
        list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
        return next(dialogs, DialogActivity.class);
    }

    /** A chat opened as its row in the dialogs list opens it. */
    static ActivityController<DialogActivity> chat(String memberId, String dialogId) {
        // setup() takes the activity through create, start and resume, so the chat is on screen
        // before settle.
        ActivityController<DialogActivity> controller = Robolectric.buildActivity(DialogActivity.class, new Intent()
                .putExtra("memberId", memberId).putExtra("dialogId", dialogId)).setup();
        settle();
        return controller;
    }

    private DialogActivity openChat301() {
        logIn("test@example.com", "secret1");
        return chat("5001", "301").get();
    }

    static JSONObject message(int id, boolean mine, String text) throws Exception {
        // createdUnixDate is in seconds, so the current time in milliseconds is divided by 1000.
        return new JSONObject().put("id", id).put("tag", "text").put("mine", mine).put("readDate", "")
                .put("createdUnixDate", System.currentTimeMillis() / 1000).put("message", text);
    }

    /** Employer messages stored in dialog 301. */
    private void employerWrites(int count, int firstId) throws Exception {
        // Dialog 301 is the first stored dialog, index 0.
        JSONArray messages = server.dialogs().getJSONObject(0).getJSONArray("messages");
        // Ids run from firstId to firstId+count-1, each with the text "Сообщение <id>"; for
        // example, (1, 2001) adds "Сообщение 2001".
        for (int i = firstId; i < firstId + count; i++) {
            messages.put(message(i, false, "Сообщение " + i));
        }
    }

    private static void type(Activity activity, String text) {
        ((TextView) activity.findViewById(R.id.editText)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text each row of a list shows in the given view, as the list draws the rows. */
    static List<String> texts(Activity activity, int listId, int id) {
        ListView list = activity.findViewById(listId);
        List<String> texts = new ArrayList<>();
        // The loop runs over the adapter's count, not the list's children, so rows off screen are
        // read too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // No view is passed for reuse, so each row is built fresh from its own data.
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The drawable of the read mark on my message in row i. */
    static int readIcon(ListView list, int i) {
        ImageView icon = list.getAdapter().getView(i, null, list).findViewById(R.id.sendReadIcon);
        // getCreatedFromResId gives the resource the drawable came from, so it can be compared
        // with R.drawable constants.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /**
     * A finger drag over the list, a frame between moves: positive dy moves the content down, to
     * older messages. A fling lets go while moving; otherwise the finger rests before it lifts.
     */
    private static void drag(View view, float dy, boolean fling) {
        long down = SystemClock.uptimeMillis();
        // The gesture starts dy/2 above the centre and ends dy/2 below it; with dy 200 it runs
        // from centre-100 to centre+100.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f - dy / 2;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // 16 ms between moves is about one frame at 60 frames per second, and it advances the
            // main looper's clock with it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Move i puts the finger at i/10 of dy, so ten moves of 20 pixels each for dy 200.
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        if (!fling) {
            // A 500 ms rest and a move to the same point make the last speed zero, so the lift
            // does not fling.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
        // Settles so that any load started by the scroll finishes before the asserts.
        settle();
    }
}
