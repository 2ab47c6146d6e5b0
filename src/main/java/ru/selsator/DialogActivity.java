/*
 * Shows one chat dialog and sends messages into it. onCreate reads the member, dialog and
 * last-read ids from the intent, seeds the list from the messages cached in
 * baseApplication.messages for that dialog, and wires the send button. loadData requests
 * dialogUpdates with the newest cached message id, merges the returned messages into that shared
 * per-dialog TreeMap, stores the dialog's metadata, rebuilds the adapter and persists both maps.
 * It runs on resume, after a send, on pull-to-refresh, from the endless list and on each local
 * broadcast with action "ru.selsator" received between onStart and onStop.
 * baseApplication.currentDialogId names this dialog while it is shown and is cleared in onStop.
 */
package ru.selsator;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogActivity extends BaseActivity implements EndlessChatListView.EndlessListener, SwipeRefreshLayout.OnRefreshListener {

    EndlessChatListView lView;
    DialogAdapter adpt;
    /**
     * Makes the offline alert in loadData appear at most once per activity instance; later offline
     * loads pass silently.
     */
    boolean needCheckConnection = true;
    /**
     * loadData sets offset to the adapter's item count before each request, and onRefresh resets
     * all three counters to zero.
     */
    int offset = 0;
    int totalCount = 0;
    int lastPortion = 0;
    AsyncJSONObjectLoader sendMessageTask, dialogUpdate;
    SwipeRefreshLayout swipeRefreshLayout;
    View loadingLayout;
    /**
     * onCreate replaces each of these with its intent extra, or with "-2" when that extra is
     * missing or empty.
     */
    String memberId = "-3", dialogId = "-3", lastReadedMessageId = "-3";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View leftMenuButton = findViewById(R.id.dialogsListLeftMenuButton);
        if (leftMenuButton != null) {
            leftMenuButton.setBackgroundResource(R.color.colorOrange);
        }
        Intent intent = getIntent();
        // A launch that carries both google.sent_time and dialogId, on first run and without an
        // authenticated user, is forwarded to FirstRunActivity with action DIALOG_ACTIVITY and the
        // dialog id. This activity then finishes.
        if (    (intent.hasExtra("google.sent_time")) &&
                (intent.hasExtra("dialogId")) &&
                (baseApplication.firstRun) &&
                (!baseApplication.user.isAuth())
                ) {
            Intent firstRun = new Intent(this, FirstRunActivity.class);
            firstRun.setAction("DIALOG_ACTIVITY");
            firstRun.putExtra("dialogId", intent.getStringExtra("dialogId"));
            startActivity(firstRun);
            finish();
        }
        // Missing extras fall back to "-2", so memberId and dialogId are never null when the send
        // button or loadData build their requests.
        memberId = intent.getStringExtra("memberId");
        if ((memberId == null) || (memberId.isEmpty())) {
            memberId = "-2";
        }
        dialogId = intent.getStringExtra("dialogId");
        if ((dialogId == null) || (dialogId.isEmpty())) {
            dialogId = "-2";
        }
        lastReadedMessageId = intent.getStringExtra("lastReadedMessageId");
        if ((lastReadedMessageId == null) || (lastReadedMessageId.isEmpty())) {
            lastReadedMessageId = "-2";
        }
        // When inflate is given a non-null root it attaches the layout and returns that root, so
        // rootView is contentFrame and the lookups below search inside it.
        final View rootView = layoutInflater.inflate(R.layout.activity_dialog, contentFrame);
        // The loading view is inflated without a parent and is only attached to snackLayout when
        // loadData shows it.
        loadingLayout = layoutInflater.inflate(R.layout.loading_layout, null);
        loadingLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {

            }
        });
        // Starts from cached messages so the list is filled before the network answers. With no
        // cache for this dialog the adapter starts empty.
        ArrayList<TreeMap> arrayListTreeMap = new ArrayList<TreeMap>();
        if (
                (baseApplication.messages != null) &&
                (baseApplication.messages.containsKey(dialogId))
                ) {
            TreeMap<String, TreeMap> treeMap = (TreeMap<String, TreeMap>) baseApplication.messages.get(dialogId);
            if (treeMap.size() > 0) {
                arrayListTreeMap = Util.treeMapToArrayList(treeMap);
            }
        }
        lView = (EndlessChatListView) rootView.findViewById(R.id.dialog);
        adpt = new DialogAdapter(arrayListTreeMap, this);
        lView.setAdapter(adpt);
        lView.setListener(this);
        View sendButton = rootView.findViewById(R.id.sendButton);
        if (sendButton != null) {
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Offline sends are dropped before the text is read, so the typed message
                    // stays in the field.
                    if (Util.isOnline(DialogActivity.this, false) == false) {
                        return;
                    }
                    AppCompatEditText message = (AppCompatEditText) rootView.findViewById(R.id.editText);
                    // Nothing is sent when the edit field is missing or holds no text.
                    if (
                            (message != null) &&
                            (message.getText().length() > 0)
                            ){
                        String apiMethod = getString(R.string.baseUrl) + "/rest/chat/addMessage/0";
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("memberID", memberId);
                        params.put("message", message.getText().toString());
                        // A local copy is shown at once. isMyMessage "true" makes the adapter use
                        // the outgoing layout. createdUnixDate is in seconds: 1,500,000 ms becomes
                        // "1500".
                        TreeMap tempMessage = new TreeMap();
                        tempMessage.put("tag", "text");
                        tempMessage.put("isNew", "true");
                        tempMessage.put("isMyMessage", "true");
                        tempMessage.put("readDate", "");
                        tempMessage.put("createdUnixDate", Long.toString(Calendar.getInstance().getTimeInMillis() / 1000));
                        tempMessage.put("message", message.getText().toString());
                        tempMessage.put("temp", "true");
                        // The temporary message goes only into the adapter, not into
                        // baseApplication.messages. It stays visible until a loadData pass finds a
                        // non-empty cache and replaces the adapter contents.
                        adpt.add(tempMessage);
                        adpt.notifyDataSetChanged();
                        // The field is cleared only after its text has been copied into both
                        // params and tempMessage.
                        message.setText("");
                        Util.hideKeyboard(getWindow().getDecorView().getWindowToken(), DialogActivity.this);
                        // The server's reply is not inspected; any response simply triggers
                        // loadData, which brings in the stored copy of the message.
                        sendMessageTask = new AsyncJSONObjectLoader(apiMethod, baseApplication, params, new AsyncJSONObjectLoader.JSONObjectListener() {
                            @Override
                            public void onLoadJSONObject(JSONObject object) {
                                loadData();
                            }
                        });
                        sendMessageTask.execute();
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (toolbar != null) {
            // Flags 0 leaves only the back button visible. The cached dialog's company and vacancy
            // names then replace the default title and subtitle, and each setter redraws the
            // toolbar.
            toolbar.initToolbar(getString(R.string.my_dialogs), 0);
            if (baseApplication.dialogs.containsKey(dialogId)) {
                TreeMap dialogItem = (TreeMap) baseApplication.dialogs.get(dialogId);
                if ((dialogItem != null)&&(dialogItem.size() > 0)) {
                    if (dialogItem.containsKey("companyName")) {
                        toolbar.setTitle(dialogItem.get("companyName").toString());
                    }
                    if (dialogItem.containsKey("vacancyName")) {
                        toolbar.setSubTitle(dialogItem.get("vacancyName").toString());
                    }
                }
            }
        }
        // Runs on every resume, so returning to the screen always fetches updates for this dialog.
        loadData();
        baseApplication.currentDialogId = dialogId;
        if (
                (baseApplication.currentDialogsPushes != null) &&
                (baseApplication.currentDialogsPushes.containsKey(dialogId))
                ) {
            // Notification ids stored for this dialog are cancelled, so the system tray clears
            // once the dialog is open.
            JSONArray notificationIds = (JSONArray) baseApplication.currentDialogsPushes.get(dialogId);
            if ((notificationIds != null) && (notificationIds.length() > 0)) {
                // Each stored entry must be a numeric string, since a non-numeric one throws here.
                // An id of 0 is skipped; ids are String hashes, so many are below 0. The list is
                // removed only after the loop.
                for (int i = 0; i < notificationIds.length(); i++) {
                    int notificationKey = Integer.parseInt(notificationIds.optString(i, "0"));
                    if (notificationKey != 0) {
                        NotificationManager notificationManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(notificationKey);
                    }
                }
                // The entry is removed only when it held ids; an empty array stays in the map.
                baseApplication.currentDialogsPushes.remove(dialogId);
            }
        }
    }

    @Override
    public void disableScrollToBottom() {
        // Scrolls to new items only when the last item is already visible.
        lView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        // The list no longer anchors its content to the bottom edge.
        lView.setStackFromBottom(false);
    }

    @Override
    public void loadData() {
        try {
            if (Util.isOnline(this, true) == true) {
                // isLoading stays true until the dialogUpdates response arrives, where the
                // callback sets it back to false.
                lView.isLoading = true;
                offset = adpt.getCount();
                // The loading overlay is shown only when no pull-to-refresh is running, because
                // the swipe spinner already signals loading then. snackLayout is emptied first so
                // the overlay is its only child.
                if (
                        (!swipeRefreshLayout.isRefreshing()) &&
                        (snackLayout != null)
                        ) {
                    if (loadingLayout != null) {
                        snackLayout.removeAllViews();
                        loadingLayout.setVisibility(View.VISIBLE);
                        snackLayout.addView(loadingLayout);
                        snackLayout.setVisibility(View.VISIBLE);
                    }
                }
                HashMap<String, String> params = new HashMap<String, String>();
                // lastMessageId is sent only when this dialog has cached messages. After onRefresh
                // the cache is an empty map, so the request goes out without it.
                if (
                        (baseApplication.messages != null) &&
                        (baseApplication.messages.containsKey(dialogId))
                        ) {
                    TreeMap<String, TreeMap> messages = (TreeMap<String, TreeMap>) baseApplication.messages.get(dialogId);
                    if (!messages.isEmpty()) {
                        // Keys compare as numbers (MessageIdComparator), so lastKey is the
                        // newest id.
                        String dialogLastMessageId = messages.lastKey();
                        if ((dialogLastMessageId != null) && (!dialogLastMessageId.isEmpty())) {
                            params.put("lastMessageId", dialogLastMessageId);
                        }
                    }
                }
                // The dialog id goes into the URL path, so a missing extra produces a request for
                // "-2".
                String apiMethod = getString(R.string.baseUrl) + "/rest/chat/dialogUpdates/" + dialogId;
                dialogUpdate = new AsyncJSONObjectLoader(apiMethod, baseApplication, params, new AsyncJSONObjectLoader.JSONObjectListener() {
                    @Override
                    public void onLoadJSONObject(JSONObject object) {
                        lView.isLoading = false;
                        swipeRefreshLayout.setRefreshing(false);
                        if (loadingLayout != null) {
                            loadingLayout.setVisibility(View.GONE);
                        }
                        // This local int hides the String field of the same name and defaults to 0
                        // when the response lacks the key.
                        int lastReadedMessageId = object.optInt("lastReadedMessageId", 0);
                        // When "messages" is absent or null the merge is skipped, but the dialog
                        // metadata below is still stored.
                        if (object.isNull("messages") == false) {
                            JSONArray messages = object.optJSONArray("messages");
                            if (baseApplication.messages == null) {
                                baseApplication.messages = new TreeMap<>();
                            }
                            if (baseApplication.messages.containsKey(dialogId) == false) {
                                // A new per-dialog map uses MessageIdComparator, so later lastKey
                                // calls return the numerically largest id.
                                baseApplication.messages.put(dialogId, new TreeMap<String, TreeMap>(new MessageIdComparator()));
                            }
                            TreeMap<String, TreeMap> curDialogMessages = (TreeMap<String, TreeMap>) baseApplication.messages.get(dialogId);
                            if ((messages != null) && (messages.length() > 0)) {
                                for (int i = 0; i < messages.length(); i++) {
                                    TreeMap treeMap = Util.JSONObjectToTreeMap(messages.optJSONObject(i));
                                    // Ids not yet cached are marked isNew. Cached ids are
                                    // overwritten by the server copy, which carries no isNew. For
                                    // example, with cache {5, 6} and a response of {6, 7}, message
                                    // 6 is replaced without the flag and message 7 is added with
                                    // it.
                                    if (curDialogMessages.containsKey(messages.optJSONObject(i).optString("id")) == false) {
                                        treeMap.put("isNew", "true");
                                    }
                                    curDialogMessages.put(messages.optJSONObject(i).optString("id"), treeMap);
                                }
                                baseApplication.messages.put(dialogId, curDialogMessages);
                            }
                        }
                        // The messages array is removed first, so the dialogs entry, keyed by the
                        // response's own id, holds only dialog metadata.
                        object.remove("messages");
                        baseApplication.dialogs.put(object.optString("id"), Util.JSONObjectToTreeMap(object));
                        // A dialog opened from a push has no memberId extra; the dialog names it.
                        memberId = object.optString("memberId", memberId);
                        Util.markMessageAsRead(dialogId, Integer.toString(lastReadedMessageId), baseApplication);
                        TreeMap<String, TreeMap> messages = (TreeMap<String, TreeMap>) baseApplication.messages.get(dialogId);
                        // The adapter is rebuilt from the cache only when the cache is non-empty.
                        // Otherwise its current items, including temporary sent messages, stay as
                        // they are.
                        if ((messages != null) && (messages.size() > 0)) {
                            ArrayList<TreeMap> data = Util.treeMapToArrayList(messages);
                            adpt.clear();
                            adpt.addAll(data);
                        }
                        adpt.notifyDataSetChanged();
                        // Both maps are persisted under keys that carry the user id, or "0" when
                        // the user has none.
                        Util.storeTreeMap(baseApplication.dialogs, "dialogs:userID" + baseApplication.user.optString("id", "0"), getBaseContext());
                        Util.storeTreeMap(baseApplication.messages, "messages:userID" + baseApplication.user.optString("id", "0"), getBaseContext());
                    } //onLoadJSONObject
                });
                dialogUpdate.execute();
            } else if (needCheckConnection){
                needCheckConnection = false;
                Util.getAndShowAlert(getString(R.string.no_connetion_to_internet), getString(R.string.no_connection_to_internet_description), this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        // A refresh empties both the adapter and this dialog's cache, so the following loadData
        // fetches without lastMessageId. When offline, only the spinner is stopped.
        if (Util.isOnline(this, false) == true) {
            adpt.clear();
            if (baseApplication.messages == null) {
                baseApplication.messages = new TreeMap<>();
            }
            baseApplication.messages.put(dialogId, new TreeMap<String, TreeMap>(new MessageIdComparator()));
            adpt.notifyDataSetChanged();
            offset = 0;
            totalCount = 0;
            lastPortion = 0;
            swipeRefreshLayout.setRefreshing(true);
            loadData();
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered here and unregistered in onStop, so broadcasts trigger
        // reloads only while the activity is started.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ru.selsator");
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing currentDialogId on stop means this dialog is no longer marked as the one being
        // shown.
        baseApplication.currentDialogId = "";
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Any local broadcast with the "ru.selsator" action causes a full loadData, whatever extras
     * the intent carries.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadData();
        }
    };

}
