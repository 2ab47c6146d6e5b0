/*
 * Launch screen that fills shared state on BaseApplication: the online flag, a fresh writable
 * database, form options, the stored user, statuses and offline resumes. It then picks the
 * activity to open next. onResume runs these steps in order. tryNewIntent may take over a VIEW
 * link, either by starting the matching screen at once or by logging in with authLogin and authKey
 * from the link first. Every other path ends in initUser, which refreshes the user through the
 * server when online and then starts the chosen activity after a minimum splash time counted from
 * startTime. The progress bar moves through 30, 40 and 50, then to 100 just before the next
 * activity starts.
 */
package ru.selsator;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Стартовое Activity приложения.
 *
 * В зависимости от состояния приложения выполняет определённые действия перед определением Activity с которого начнётся работа
 * приложения.
 *
 * Например, инициализация данных пользователя из локального хранилища.
 */

public class FirstRunActivity extends AppCompatActivity {

    /**
     * Set in onCreate from getApplication(); it holds all state shared with the other activities.
     */
    BaseApplication baseApplication;
    /**
     * Set at each onResume; initUser measures the minimum splash delay from this moment.
     */
    long            startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_run);

        TextView textView = (TextView) findViewById(R.id.textView2);
        if (textView != null)
            textView.setText("2.7.7(77)");

        baseApplication = ((BaseApplication) getApplication());

        // Computed once here; initUser uses it to choose between the server refresh and the
        // offline path.
        baseApplication.isOnline = Util.isOnline(getApplicationContext(), true);

        // Kept on the application so the delayed callbacks in initUser can still reach the bar.
        baseApplication.progressBar = (ProgressBar) findViewById(R.id.progressBar);


        // Any open handle is closed first, so it is not left open when the new database replaces
        // it on the application.
        if (baseApplication.db != null && baseApplication.db.isOpen()) {
            baseApplication.db.close();
        }
        baseApplication.db = new SQLiteHelper(getBaseContext()).getWritableDatabase();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarting the clock on every resume means the splash minimum counts from the latest
        // resume, not from creation.
        startTime = Calendar.getInstance().getTimeInMillis();

        // Each start gets an empty advanced search filter.
        baseApplication.advancedSearch = new SearchFilter();

        baseApplication.progressBar.setProgress(30);

        baseApplication.initFormOptions();

        // When nothing is stored, the user object on the application is left untouched. When the
        // stored text fails to parse or load, a new User replaces it.
        String str = Util.getStringFromLocalStorage("user", getBaseContext());
        if (!str.isEmpty()) {
            try {
                baseApplication.setUser(new JSONObject(str));
                baseApplication.setResumes(baseApplication.user.optJSONArray("resumes"));
            } catch (Exception e) {
                baseApplication.user = new User(baseApplication);
            }
        }

        baseApplication.progressBar.setProgress(40);

        // The local reference keeps the original intent, even though tryNewIntent may later put an
        // empty intent in its place.
        Intent intent = getIntent();

        // Выходим, если Intent обработан как внешняя ссылка
        if (!tryNewIntent(intent))
            return;

        // Reached only when tryNewIntent left the start to this method.
        baseApplication.progressBar.setProgress(50);

        // Инициализация списка статусов
        str = Util.getStringFromLocalStorage("statuses", getBaseContext());

        // Statuses fall back to an empty object when storage has none or the text is not valid
        // JSON.
        if (!str.isEmpty())
            try {
                baseApplication.statuses = new JSONObject(str);
            } catch (Exception e) {
                baseApplication.statuses = new JSONObject();
            }
        else
            baseApplication.statuses = new JSONObject();

        // A parse error here is only logged; the offline resumes keep whatever value they already
        // had.
        String value = Util.getStringFromLocalStorage("offlineResumes", this);
        if (value != null && !value.trim().isEmpty()) {
            try {
                baseApplication.setOfflineResumes(new JSONArray(value));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The action name decides first: for example, "DIALOG_ACTIVITY" and
        // "UPDATE_READED_MESSAGES" both open DialogActivity, and an unknown action opens
        // MainActivity. With no action, the stored return target is used if one is set.
        final Class nextActivityClass;
        String action = intent.getAction();
        if (action != null && !action.isEmpty()) {
            switch (action) {
                case "VACANCY_SEARCH_ACTIVITY":
                    nextActivityClass = VacancySearchActivity.class;
                    break;
                case "DIALOG_ACTIVITY":
                case "UPDATE_READED_MESSAGES":
                    nextActivityClass = DialogActivity.class;
                    break;
                default: nextActivityClass = MainActivity.class;
            }
        } else if (baseApplication.returnActivityClass != null)
            nextActivityClass = baseApplication.returnActivityClass;
        else
            nextActivityClass = MainActivity.class;

        Intent baseIntent = new Intent(FirstRunActivity.this, nextActivityClass);                      //загружаем то что пришло

        // Going back to a stored return target uses NO_HISTORY. A normal start uses a new task and
        // clears the activities above it.
        if (baseApplication.returnActivityClass != null)
            baseIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        else
            baseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Extras from the launching intent take precedence; returnBundle is used only when that
        // intent carries none.
        if (intent.getExtras() != null)
            baseIntent.putExtras(intent.getExtras());

        else if (baseApplication.returnBundle != null)
            baseIntent.putExtras(baseApplication.returnBundle);

        // initUser starts the next activity later, after a network reply or a delay, so firstRun
        // is cleared before that activity opens.
        initUser(baseIntent);

        baseApplication.firstRun = false;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The return target and bundle are cleared here, so each is used for a single start only.
        baseApplication.returnActivityClass = null;
        baseApplication.returnBundle = null;
    }

    /**
     * Обрабатывает Intent при запуске приложения.
     * Для внешних ссылок на приложение (deeplinks) открывает соответствующее activity,
     * а при наличии в ссылке authLogin и authKey предварительно выполняет вход пользователя.
     *
     * @return false, если Intent обработан как внешняя ссылка
     */
    protected boolean tryNewIntent(Intent intent) {
        // Stored as the current intent before it is checked; the handled branches below later
        // replace it with an empty intent.
        setIntent(intent);

        String action = intent.getAction();
        String data = intent.getDataString();
        // needExit is reset and then serves as the "already handled" flag through the path checks
        // that follow.
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            baseApplication.needExit = false;
            Intent activityIntent = intent;

            String path = "";

            // An unparsable URI or an empty path gives up on the link, and the normal start goes
            // on.
            try {
                URI uri = new URI(data);
                path = uri.getRawPath();
            } catch (URISyntaxException e) {
                return true;
            }
            if (path.isEmpty())
                return true;

            // The login may hold lowercase letters, digits, '@', '.', '-' and '_', and the capture
            // stops at any other character. Because the loop keeps only the last find, a second
            // authLogin in the link wins.
            Pattern authLoginPattern = Pattern.compile("authLogin=([[a-z][0-9][@][.][\\-][_]]*)");
            Matcher authLoginMatcher = authLoginPattern.matcher(data);

            String login = "";
            while (authLoginMatcher.find())
                login = authLoginMatcher.group(1);

            // The key must be 32 lowercase hex characters. With a shorter run nothing matches, and
            // key stays empty.
            Pattern authKeyPattern = Pattern.compile("authKey=([[a-f][0-9]]{32})");
            Matcher authKeyMatcher = authKeyPattern.matcher(data);

            String key = "";
            while (authKeyMatcher.find())
                key = authKeyMatcher.group(1);

            // For example, "/vacancy/123" gives vacancyId "123" and VacancyActivity.
            // "/vacancy/favorites" also matches, because the digits may be empty, but the id stays
            // empty, needExit stays false, and the later checks can still replace the intent.
            if (path.matches("/vacancy/([[0-9]]*).*")) {

                Pattern vacancyIdPattern = Pattern.compile("/vacancy/([[0-9]]*).*");
                Matcher vacancyIdMatcher = vacancyIdPattern.matcher(path);

                String vacancyId = "";
                while (vacancyIdMatcher.find())
                    vacancyId = vacancyIdMatcher.group(1);

                activityIntent = new Intent(this, VacancyActivity.class);

                if (!vacancyId.isEmpty()) {
                    activityIntent.putExtra("vacancyId", vacancyId);
                    baseApplication.needExit = true;
                }
            }

            // Each check runs only while needExit is false, so the first match wins. The broad
            // "/vacancy.*" therefore has to come after the favorites check.
            if (!baseApplication.needExit && path.matches("/vacancy/favorites.*")) {
                activityIntent = new Intent(this, FavoritesActivity.class);
                activityIntent.putExtra("checkForItems", true);
                baseApplication.needExit = true;
            }

            if (!baseApplication.needExit && path.matches("/vacancy.*")) {
                activityIntent = new Intent(this, CategoryListActivity.class);
                baseApplication.needExit = true;
            }

            if (!baseApplication.needExit && path.matches("/cabinet/response.*")) {
                activityIntent = new Intent(this, ResponsesActivity.class);
                activityIntent.putExtra("checkForItems", true);
                baseApplication.needExit = true;
            }

            if (!baseApplication.needExit && path.matches("/cabinet/resume.*")) {
                activityIntent = new Intent(this, ResumeListActivity.class);
                baseApplication.needExit = true;
            }

            // When both credentials are present, the link counts as handled even if no path
            // matched; activityIntent is then still the incoming intent.
            if (!login.isEmpty() && !key.isEmpty())
                baseApplication.needExit = true;

            if (baseApplication.needExit) {
                // Without both credentials, the target starts at once. The empty intent set
                // afterwards stops a later resume from handling the same link again.
                if (login.isEmpty() || key.isEmpty()) {
                    activityIntent.putExtra("returnToMainActivity", true);
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(activityIntent);

                    setIntent(new Intent());

                    return false;
                }

                // A final copy is needed so the anonymous listener can capture the target intent.
                final Intent loginIntent = activityIntent;

                // Logs in with the link's login, an empty password and the key. The listener
                // continues the start in every outcome, including cancel.
                AsyncUserLoginTask loader = new AsyncUserLoginTask(login, "", key, baseApplication, new AsyncUserLoginTask.LoginListener() {
                    @Override
                    public void onLogin(JSONObject result) {

                        // A failed login goes on with the start as the user stands.
                        if (!result.isNull("error") || result.isNull("access_token") || result.isNull("refresh_token")) {
                            initUser(loginIntent);
                            return;
                        }

                        // The new tokens go onto the current user before initUser sends its
                        // refresh request.
                        baseApplication.user.setAccessToken(result.optString("access_token"));
                        baseApplication.user.setRefreshToken(result.optString("refresh_token"));
                        initUser(loginIntent);

                    }

                    @Override
                    public void onCancel() {
                        initUser(loginIntent);
                    }
                });
                loader.execute(baseApplication.getResources().getString(R.string.baseUrl)+"/rest/user/login");

                // Returning false makes onResume stop; the login callback continues the start
                // instead.
                return false;
            }
        }
        return true;
    }

    /**
     * Intents delivered to the already running instance are ignored, so getIntent keeps its
     * earlier value.
     */
    @Override
    public void onNewIntent(Intent intent) {

    }

    /**
     * The common last step of the start: it refreshes or loads the user state, then starts
     * baseIntent and finishes this activity.
     */
    void initUser(final Intent baseIntent) {

        if (baseApplication.isOnline) {
            HashMap<String, String> map = new HashMap<>();
            // The request always carries the refresh token, or an empty string when the user has
            // none.
            map.put("refresh_token", baseApplication.user.optString("refreshToken", ""));

            try {
                PackageInfo pInfo = baseApplication.getPackageManager().getPackageInfo(baseApplication.getPackageName(), 0);

                // app_id is sent as an empty string when there is no app token.
                if (!(baseApplication.appToken != null && !baseApplication.appToken.isEmpty()))
                    map.put("app_id", "");
                else
                    map.put("app_id", baseApplication.appToken);

                map.put("app_type", "android");
                // If the package lookup throws, app_id, app_type and app_version are all missing
                // from the request, and only refresh_token is sent.
                map.put("app_version", Integer.toString(pInfo.versionCode));
            } catch (PackageManager.NameNotFoundException e) {

            }

            AsyncJSONObjectLoader loader = new AsyncJSONObjectLoader(baseApplication.getResources().getString(R.string.baseUrl)+"/rest/user/refreshToken", baseApplication, map, new AsyncJSONObjectLoader.JSONObjectListener() {
                @Override
                public void onLoadJSONObject(JSONObject jsonObject) {

                    // A failed request gives an empty object: the stored user stays and the
                    // start goes on, as it does offline.
                    if (jsonObject == null || jsonObject.length() == 0) {
                        startActivity(baseIntent);
                        finish();
                        return;
                    }

                    // If any of the three keys is missing, the server no longer recognises the
                    // user. Any login is cleared, and MainActivity opens in place of baseIntent.
                    if (jsonObject.isNull("access_token") || jsonObject.isNull("refresh_token") || jsonObject.isNull("user")) {

                        // Если пользователь больше не авторизован в системе, очищаем данные авторизации
                        if (baseApplication.user.isAuth()) baseApplication.user.logout();

                        Intent intent1 = new Intent(baseApplication.getBaseContext(), MainActivity.class);
                        // The start goes through the application context, which Android accepts
                        // only together with FLAG_ACTIVITY_NEW_TASK.
                        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        baseApplication.getBaseContext().startActivity(intent1);
                        finish();

                    } else {

                        // The tokens are merged into the user object under camelCase keys. The
                        // object is then saved under "user", where onResume reads it on the next
                        // launch.
                        JSONObject userObject = jsonObject.optJSONObject("user");

                        if (userObject != null) {
                            try {
                                userObject.put("accessToken", jsonObject.optString("access_token", ""));
                                userObject.put("refreshToken", jsonObject.optString("refresh_token", ""));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            baseApplication.setUser(userObject);
                            baseApplication.setCallsHistory(null);
                            baseApplication.setResumes(baseApplication.user.optJSONArray("resumes"));
                            Util.putStringInLocalStorage("user", userObject.toString(), getBaseContext());
                        }

                        // The splash stays up for at least 1000 ms after startTime. A reply at 400
                        // ms posts the start with a 600 ms delay; a reply at 1500 ms starts at
                        // once.
                        final long finishTime = Calendar.getInstance().getTimeInMillis();
                        if ((finishTime - startTime) > 1000) {
                            baseApplication.progressBar.setProgress(100);

                            startActivity(baseIntent);
                            finish();
                        } else {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    baseApplication.progressBar.setProgress(100);

                                    startActivity(baseIntent);
                                    finish();

                                }
                            }, (1000 - (finishTime - startTime)));
                        }
                    }
                }
            });
            loader.execute();
        } else {

            // Offline, the elapsed time is taken before the search history is read, so the read
            // time does not count toward the delay.
            final long finishTime = Calendar.getInstance().getTimeInMillis();

            String str = Util.getStringFromLocalStorage("searchHistory", this);
            // The stored history is reversed in place after loading. Any failure replaces it with
            // an empty list.
            if (!str.isEmpty())
                try {
                    baseApplication.setSearchHistory(new JSONArray(str));
                    Collections.reverse(baseApplication.searchHistory);
                } catch (Exception e) {

                    baseApplication.searchHistory = new ArrayList<>();
                }

            // The offline minimum is 2000 ms: 300 ms elapsed gives a 1700 ms delay.
            if ((finishTime - startTime) > 2000) {
                baseApplication.progressBar.setProgress(100);

                startActivity(baseIntent);
                finish();
            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        baseApplication.progressBar.setProgress(100);

                        startActivity(baseIntent);
                        finish();

                    }
                }, (2000 - (finishTime - startTime)));
            }
            baseApplication.setCallsHistory(null);
        }

        // Инициализация диалогов
        baseApplication.dialogs = Util.readTreeMap("dialogs:userID" + baseApplication.user.optString("id", "0"), getBaseContext());
        baseApplication.messages = Util.readTreeMap("messages:userID" + baseApplication.user.optString("id", "0"), getBaseContext());

        // Инициализация резюме
        baseApplication.setResumes(baseApplication.user.optJSONArray("resumes"));
    }
}
