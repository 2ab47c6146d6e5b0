/*
 * Verifies how incoming Firebase messages become notifications and what tapping them opens. push
 * hands a RemoteMessage built from key-value pairs to a new MyFcmListenerService. notifications()
 * reads back what was posted to the Robolectric NotificationManager, and opens() extracts the
 * intent behind a notification so the test can start that activity itself. The logged-in user, the
 * fake server's dialogs and any open DialogActivity decide whether a push posts, replaces, skips
 * or clears a notification.
 */
package ru.selsator;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: push notifications, delivered to MyFcmListenerService as Google's service would. */
public class PushTest extends AppTestCase {

    /**
     * keysAndValues alternate key and value, and an odd count throws
     * ArrayIndexOutOfBoundsException at the missing value. A null clickAction sends a data-only
     * message with no notification part, which lets the read-receipt test put click_action into
     * the data instead.
     */
    private void push(String clickAction, String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        RemoteMessage.Notification notification = clickAction == null ? null
                : new RemoteMessage.Notification("Уведомление", "Новое", clickAction);
        // Each push creates the service and calls it directly, with no Firebase delivery in
        // between.
        Robolectric.buildService(MyFcmListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage(data, notification));
        settle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** What a tap on the notification starts. */
    private static Intent opens(Notification notification) {
        // Reads the Intent stored in the notification's PendingIntent through its Robolectric
        // shadow.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void vacanciesForResumeOpenTheSearchForThatResume() {
        logIn("test@example.com", "secret1");
        push("VACANCY_SEARCH_ACTIVITY", "resumeId", "102");
        push("VACANCY_SEARCH_ACTIVITY", "resumeId", "101");
        // Two pushes for different resumes leave one notification: the second replaces the first.
        // What it opens is titled for resume 101, the last one pushed.
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Уведомление", shadowOf(notification).getContentTitle());
        Intent intent = opens(notification);
        assertEquals(VacancySearchActivity.class.getName(), intent.getComponent().getClassName());

        // The activity is started from the saved intent alone, so its extras must be enough to
        // show the search.
        VacancySearchActivity search = Robolectric.buildActivity(VacancySearchActivity.class, intent).setup().get();
        settle();
        assertEquals("Повар", VacancyTestCase.text(search, R.id.toolbarTitle));
        assertTrue(VacancyTestCase.names(search).contains("Повар горячего цеха"));
    }

    @Test
    public void newMessageOpensItsDialog() throws Exception {
        logIn("test@example.com", "secret1");
        push("DIALOG_ACTIVITY", "dialogId", "302", "lastReadedMessageId", "1002");
        Intent intent = opens(notifications().get(0));
        assertEquals(DialogActivity.class.getName(), intent.getComponent().getClassName());

        DialogActivity chat = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
        settle();
        // Dialog 302 holds two messages, so the reply sent here lands at index 2 of the server's
        // second dialog.
        assertEquals(2, ((ListView) chat.findViewById(R.id.dialog)).getCount());
        ((TextView) chat.findViewById(R.id.editText)).setText("Спасибо");
        chat.findViewById(R.id.sendButton).performClick();
        settle();
        assertEquals("Спасибо", server.dialogs().getJSONObject(1).getJSONArray("messages").getJSONObject(2).getString("message"));
    }

    @Test
    public void newMessagesOfTwoDialogsOpenEachItsOwn() {
        logIn("test@example.com", "secret1");
        push("DIALOG_ACTIVITY", "dialogId", "301");
        push("DIALOG_ACTIVITY", "dialogId", "302");
        Set<String> opened = new HashSet<>();
        for (Notification notification : notifications()) {
            opened.add(opens(notification).getStringExtra("dialogId"));
        }
        // The dialogs are compared as sets, so the order of notifications does not matter, but two
        // distinct dialogs must give two notifications.
        assertEquals(new HashSet<>(Arrays.asList("301", "302")), opened);
    }

    @Test
    public void newMessageInTheOpenDialogRefreshesIt() throws Exception {
        logIn("test@example.com", "secret1");
        DialogActivity chat = ChatTest.chat("5001", "301").get();
        // The server gets a new message before the push, so the refresh the push causes has a new
        // text to show at row index 4.
        server.dialogs().getJSONObject(0).getJSONArray("messages").put(ChatTest.message(2001, false, "Ждём вас"));
        push("DIALOG_ACTIVITY", "dialogId", "301");
        // No notification is posted for the dialog currently on screen.
        assertEquals(0, notifications().size());
        assertEquals("Ждём вас", ChatTest.texts(chat, R.id.dialog, R.id.messageText).get(4));
    }

    @Test
    public void readReceiptMarksMyMessageReadInTheOpenDialog() throws Exception {
        logIn("test@example.com", "secret1");
        server.dialogs().getJSONObject(0).getJSONArray("messages").put(ChatTest.message(2001, true, "Буду"));
        DialogActivity chat = ChatTest.chat("5001", "301").get();
        ListView list = chat.findViewById(R.id.dialog);
        assertEquals(R.drawable.ic_done_24dp_orange, ChatTest.readIcon(list, 4));
        // Marking the message read on the server changes nothing on screen by itself. Only the
        // data-only push below makes the open dialog switch to the double tick.
        server.dialogs().getJSONObject(0).getJSONArray("messages").getJSONObject(4).put("readDate", "2026-12-17 12:00:00");
        push(null, "click_action", "UPDATE_READED_MESSAGES", "dialogId", "301", "lastReadedMessageId", "2001");
        assertEquals(R.drawable.ic_done_all_24dp_orange, ChatTest.readIcon(list, 4));
    }

    /** Dialog 1301's notification id, a String hash, is below zero. */
    @Test
    public void openingADialogClearsItsNotification() throws Exception {
        // Appends a copy of the first dialog under id 1301 so the chat can open it.
        server.dialogs().put(new JSONObject(server.dialogs().getJSONObject(0).toString()).put("id", 1301));
        logIn("test@example.com", "secret1");
        push("DIALOG_ACTIVITY", "dialogId", "1301");
        ChatTest.chat("5001", "1301").get();
        // Opening the chat must remove its notification even with a negative id.
        assertEquals(0, notifications().size());
    }

    @Test
    public void otherPushOpensTheApp() {
        // There is no logIn here: a push with an unknown action still posts a notification, and
        // tapping it goes to FirstRunActivity.
        push("NEWS", "text", "Новости");
        assertEquals(FirstRunActivity.class.getName(), opens(notifications().get(0)).getComponent().getClassName());
    }

    @Test
    public void notificationOpenedBeforeStartAsGuestGoesThroughFirstRun() {
        // Builds the intent the way a tapped notification delivers it, with the action and a
        // google.sent_time extra, while no one is logged in.
        DialogActivity chat = Robolectric.buildActivity(DialogActivity.class, new Intent("DIALOG_ACTIVITY")
                .putExtra("dialogId", "301").putExtra("google.sent_time", 1L)).setup().get();
        Intent intent = shadowOf(chat).getNextStartedActivity();
        assertEquals(FirstRunActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("DIALOG_ACTIVITY", intent.getAction());
        assertEquals("301", intent.getStringExtra("dialogId"));
        // The dialog screen forwards the action and the dialogId extra to FirstRunActivity and
        // then finishes itself.
        assertTrue(chat.isFinishing());
    }
}
