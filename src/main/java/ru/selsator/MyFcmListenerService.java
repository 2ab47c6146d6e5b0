/*
 * Handles incoming Firebase messages in two steps. A data payload with click_action
 * "UPDATE_READED_MESSAGES" sends the last read message id to the dialog that is open at the time,
 * using a local broadcast. A message with a notification part then builds a system notification
 * whose tap opens the activity picked by the click action; if the target dialog is already open, a
 * broadcast is sent instead. Both steps read BaseApplication.currentDialogId, and dialog
 * notifications are recorded in currentDialogsPushes.
 */
package ru.selsator;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;

import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

    /**
     * Created in onCreate; its broadcasts are delivered only inside this app process.
     */
    private LocalBroadcastManager mBroadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        Map<String, String> data;
        data = message.getData();

        // Defaults to opening FirstRunActivity and is replaced for the known click actions. It is
        // also reused as the broadcast intent with action "ru.selsator".
        Intent intent = new Intent(this, FirstRunActivity.class);
        BaseApplication baseApplication = (BaseApplication) getApplicationContext();

        /*
        * Messages have been read: if that dialog is currently open,
        * forward the last read message id to it via a local broadcast
        */
        if (data.containsKey("click_action")) {
            switch (data.get("click_action")) {

                case "UPDATE_READED_MESSAGES":
                    if (data.containsKey("dialogId")) {
                        String dialogId = data.get("dialogId");
                        // The update is forwarded only when the message is for the dialog that is
                        // open at the time; other dialogs are ignored.
                        if (dialogId != null && !dialogId.isEmpty() &&
                                baseApplication.currentDialogId.equals(dialogId)) {
                            intent.setAction("ru.selsator");
                            intent.putExtra("dialogId", dialogId);
                            if (data.containsKey("lastReadedMessageId")) {
                                // The payload key "lastReadedMessageId" is passed on under the
                                // extra name "lastMessageId".
                                intent.putExtra("lastMessageId", data.get("lastReadedMessageId"));
                            }
                            mBroadcaster.sendBroadcast(intent);
                        }
                    }
                    break;
            }
        }

        /*
        * Send push notification here
        * */
        if (message.getNotification() == null) {
            return;
        }

        RemoteMessage.Notification notify = message.getNotification();
        String clickAction = notify.getClickAction();

        if (clickAction != null) {
            // Notifications with the same click action share this id, so each new one replaces the
            // last; for example, every VACANCY_SEARCH_ACTIVITY push shows as one notification.
            int notificationId = clickAction.hashCode();


            boolean showNotify = true;
            switch (clickAction) {

                case "VACANCY_SEARCH_ACTIVITY":
                    // Without "resumeId" the intent stays pointed at FirstRunActivity.
                    if (data.containsKey("resumeId")) {
                        intent = new Intent(this, VacancySearchActivity.class);
                        intent.putExtra("resumeId", data.get("resumeId"));
                        intent.setAction("VACANCY_SEARCH_ACTIVITY");
                    }
                    break;

                case "DIALOG_ACTIVITY":
                    if (data.containsKey("dialogId")) {
                        String dialogId = data.get("dialogId");
                        if (dialogId != null && !dialogId.isEmpty()) {
                            // Gives each dialog its own id: every "DIALOG_ACTIVITY" push for
                            // dialog 42 hashes "DIALOG_ACTIVITY42" to the same value and replaces
                            // the previous one, while other dialogs keep theirs.
                            notificationId = ("DIALOG_ACTIVITY" + dialogId).hashCode();
                            intent = new Intent(this, DialogActivity.class);
                            intent.putExtra("dialogId", dialogId);
                            if (data.containsKey("lastReadedMessageId")) {
                                intent.putExtra("lastMessageId", data.get("lastReadedMessageId"));
                            }
                            //dialog is currently open
                            if (baseApplication.currentDialogId.equals(dialogId)) {
                                showNotify = false;
                                intent.setAction("ru.selsator");
                                mBroadcaster.sendBroadcast(intent);
                            } else {
                                intent.setAction("DIALOG_ACTIVITY");
                                // Kept for DialogActivity, which cancels them when the dialog opens.
                                JSONArray pushes = (JSONArray) baseApplication.currentDialogsPushes.get(dialogId);
                                // JSONArray.put returns the same array, so this stores either the
                                // existing list with the id added or a new one-element list.
                                baseApplication.currentDialogsPushes.put(dialogId, (pushes == null ? new JSONArray() : pushes).put(Integer.toString(notificationId)));
                            }
                        }
                    }
                    break;
            }

            if (showNotify) {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                // CLEAR_TOP removes activities above an existing instance of the target, so
                // tapping does not stack duplicates.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_ONE_SHOT lets this PendingIntent be sent only once; FLAG_UPDATE_CURRENT gives a
                // replaced notification the new extras. The request code is the notification id, so
                // intents differing only in extras (dialogs) are not merged.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                Notification notification = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_r66_mono)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                        .setGroup(clickAction)
                        .setContentTitle(notify.getTitle())
                        .setContentText(notify.getBody())
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .build();

                // Posting with an id that is already showing replaces that notification.
                notificationManager.notify(notificationId, notification);
            }
        }
    }
}
