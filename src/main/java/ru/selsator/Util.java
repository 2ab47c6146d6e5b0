/*
 * Static helpers for an Android app that convert date strings and timestamps for display, send
 * form-encoded HTTP requests and return the response text, show dialogs and the soft keyboard, and
 * convert between JSON and Java collections. Shared state lives in the BaseApplication passed in
 * or reached through the context: its SQLite db backs a key/value cache, and its messages, user,
 * formOptions and currentLang maps are read or changed in place. Some methods call each other:
 * getJSONStringFromUrl encodes its body with getQueryFromParams and reads the reply with
 * convertStreamToString. getLastCallDate formats through convertUnixDateTime, which depends on
 * getCalendarFromUnix. TreeMaps are saved to and loaded from private files through Java
 * serialization.
 */
package ru.selsator;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.provider.CallLog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields and every method is static, so it holds no state of its own between calls.
 */
class Util {
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            // readLine strips line terminators, so a multi-line body comes back joined into one
            // line with no separators.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            // On a read error the lines read so far are still returned.
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed here in every case, so callers must not read it again.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" string into "dd-MM-yyyy HH:mm", dropping the seconds; an
     * unparsable input returns null rather than throwing.
     */
    public static String convertMysqlDateTime(String dateTime) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
        String date = null;
        try {
            date = outputFormat.format(inputFormat.parse(dateTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Same pattern as convertMysqlDateTime: "yyyy-MM-dd" becomes "dd.MM.yyyy", and null is
     * returned on a parse failure.
     */
    static String convertMysqlDate(String dateTime) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        String date = null;
        try {
            date = outputFormat.format(inputFormat.parse(dateTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Inverse of convertMysqlDate: "dd.MM.yyyy" becomes "yyyy-MM-dd", or null if the input does
     * not parse.
     */
    static String convertToMysqlDate(String dateTime) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String date = null;
        try {
            date = outputFormat.format(inputFormat.parse(dateTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Formats a timestamp string relative to the current day: "<today>, kk:mm", "<yesterday>,
     * kk:mm", or "dd MMMM kk:mm" with the year added only when it differs from the current year.
     */
    static String convertUnixDateTime(String dateTime, Context context) {
        String dayPrefix = "";

        Calendar today = Calendar.getInstance();
        Calendar active = getCalendarFromUnix(dateTime);

        // Same calendar day needs both day-of-year and year to match, because day-of-year alone
        // repeats every year.
        if (today.get(Calendar.DAY_OF_YEAR) == active.get(Calendar.DAY_OF_YEAR) &&
                today.get(Calendar.YEAR) == active.get(Calendar.YEAR)) {
            dayPrefix = context.getString(R.string.today) + ", ";
        } else if ((today.get(Calendar.YEAR) - active.get(Calendar.YEAR) == 1 &&
                        today.get(Calendar.DAY_OF_YEAR) == 1 &&
                        active.get(Calendar.DAY_OF_YEAR) == active.getActualMaximum(Calendar.DAY_OF_YEAR))
                || (today.get(Calendar.DAY_OF_YEAR) - active.get(Calendar.DAY_OF_YEAR) == 1 &&
                today.get(Calendar.YEAR) == active.get(Calendar.YEAR))) {
            // The first branch covers a year boundary: today is day 1 and the timestamp is on the
            // last day of the previous year, using getActualMaximum so that a leap year's day 366
            // also counts. The second branch is the plain case within one year.
            dayPrefix = context.getString(R.string.yesterday) + ", ";
        }

        String dateFormat = "";

        if (dayPrefix.isEmpty()) {
            dateFormat = "dd MMMM ";
            if (today.get(Calendar.YEAR) != active.get(Calendar.YEAR)) {
                dateFormat += "yyyy ";
            }
        }

        // kk is the 1–24 hour field, so midnight prints as 24:00 rather than 00:00.
        dateFormat += "kk:mm";

        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());

        return dayPrefix + sdf.format(active.getTime());
    }

    /**
     * Returns "dd.MM.yyyy". A null or empty input falls back to the current date. For example, day
     * 5 and month index 2 give "05.03." followed by the year.
     */
    static String convertUnixDateToSimple(String dateTime) {
        Calendar active = Calendar.getInstance();
        if (dateTime != null && !dateTime.isEmpty()) {
            active = getCalendarFromUnix(dateTime);
        }

        int Y = active.get(Calendar.YEAR);
        int M = active.get(Calendar.MONTH);
        int D = active.get(Calendar.DAY_OF_MONTH);
        String strD = Integer.toString(D);
        strD = D >= 10 ? strD : "0" + strD;
        // Calendar.MONTH counts from 0, so one is added before padding.
        int month = M + 1;
        String strM = Integer.toString(month);
        strM = month >= 10 ? strM : "0" + strM;
        return String.format("%s.%s.%s",strD, strM, Integer.toString(Y));
    }

    /**
     * month is 0-based, as Calendar.set expects. Hour, minute, second and millisecond keep the
     * current time of day, so the result is not midnight.
     */
    static long convertDateToUnixDateTime(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        return calendar.getTimeInMillis();
    }

    /**
     * A non-numeric string yields the current time instead of an exception, so callers always get
     * a usable Calendar.
     */
    private static Calendar getCalendarFromUnix(String dateTime) {
        long timestampLong;
        try {
            timestampLong = Long.parseLong(dateTime);
        } catch(NumberFormatException nfe) {
            return Calendar.getInstance();
        }
        Calendar calendar = Calendar.getInstance();
        // short values are in seconds, longer ones already in milliseconds
        calendar.setTimeInMillis(dateTime.length() < 12 ? timestampLong * 1000 : timestampLong);
        return calendar;
    }

    /**
     * A null window token makes this a no-op.
     */
    public static void hideKeyboard(IBinder token, Context context){
        if (token != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(token, 0);
        }
    }

    static void showKeyboard(EditText editText, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard to toggle for the whole input method rather than focusing a
        // particular field.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Sends params as a form-encoded body and returns the raw response text. It returns an empty
     * string if the connection cannot be opened, the body cannot be read, or reading fails.
     */
    public static String getJSONStringFromUrl(String urlPath, String method, HashMap<String, String> params, BaseApplication baseApplication){
        if(method == null || method.isEmpty()) {
            method = "POST";
        }

        // GET, DELETE and PUT fall through to the POST break and are kept as given; any other
        // method name is replaced by POST.
        switch (method) {
            case "GET": {}
            case "DELETE": {}
            case "PUT": {}
            case "POST": {
                break;
            }
            default: {
                method = "POST";
                break;
            }
        }

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlPath);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod(method);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String result = "";

        if(urlConnection != null) {
            try {
                // Output is enabled for every method, so the encoded params are always written as
                // a request body, GET included.
                urlConnection.setDoOutput(true);
                // A chunk length of 0 lets HttpURLConnection pick its default chunk size, so the
                // body length need not be known in advance.
                urlConnection.setChunkedStreamingMode(0);
                OutputStream out = null;

                try {
                    out = urlConnection.getOutputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(out != null) {
                    try {
                        BufferedWriter writer = null;
                        // The language starts as the app's lang_id resource and is replaced by
                        // currentLang when that is set. It is then added as the lang_id param,
                        // which also changes the caller's map when one was passed.
                        String lang = baseApplication.getString(R.string.lang_id);

                        if(baseApplication.currentLang != null && !baseApplication.currentLang.isEmpty()) {
                            lang = baseApplication.currentLang;
                        }

                        if(lang != null && !lang.isEmpty()) {
                            if(params == null) {
                                params = new HashMap<>();
                            }
                            params.put("lang_id", lang);
                        }
                        writer = new BufferedWriter(
                                        new OutputStreamWriter(out, "UTF-8"));
                        writer.write(getQueryFromParams(params));
                        writer.flush();
                        writer.close();
                        out.close();

                        // Logging only: POST bodies are printed as pretty JSON, and other methods
                        // as a URL with the query appended.
                        if(method.equals("POST")) {
                            System.out.println("POST url: " + urlPath);
                            try {
                                System.out.println(new JSONObject(params).toString(4));
                            } catch (Exception ignored) {ignored.printStackTrace();}
                        } else {
                            System.out.println(urlPath + "?" + getQueryFromParams(params));
                        }

                    } catch (IOException e) {
                        System.out.println("bufferWriter: " + e.getMessage());
                    }
                }
                try {
                    // getInputStream throws for error status codes, and the catch below then
                    // leaves result as an empty string.
                    InputStream in = urlConnection.getInputStream();
                    String response = convertStreamToString(in);
                    if(!response.isEmpty()) {
                        // A body that starts with "{" or "[" but is not valid JSON makes this
                        // logging throw, so result is never set and the method returns an empty
                        // string.
                        if(response.startsWith("{")) {
                            System.out.println(new JSONObject(response).toString(4));
                        } else if(response.startsWith("[")) {
                            System.out.println(new JSONArray(response).toString(4));
                        }
                    } else {
                        System.out.println("Empty response" + urlConnection.getResponseCode());
                    }
                    result = response;
                } catch (Exception ignored) {}

            } finally {
                // Disconnect runs whether or not writing or reading succeeded, releasing the
                // connection.
                urlConnection.disconnect();
            }
        }
        return result;
    }

    /**
     * Builds "k1=v1&k2=v2" with UTF-8 URL encoding; for example {"a":"1 2"} gives "a=1+2". Pair
     * order follows HashMap iteration and is unspecified. Entries with an empty key are skipped.
     */
    private static String getQueryFromParams(HashMap<String, String> objects) {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        try {
            if(objects != null && !objects.isEmpty()) {
                for (String key : objects.keySet()) {
                    String value = objects.get(key);
                    if(!key.isEmpty()) {
                        // The separator is added only before the second and later included pairs,
                        // so a skipped empty key never leaves a stray "&".
                        if(first) {
                            first = false;
                        } else {
                            result.append("&");
                        }
                        result.append(URLEncoder.encode(key, "UTF-8"));
                        result.append("=");
                        // A null value makes encode throw. The catch below then returns only the
                        // pairs appended before it.
                        result.append(URLEncoder.encode(value, "UTF-8"));
                    }
                }
            }
        } catch (Exception e) {
            // Null or empty maps and encoding failures all end with whatever was built so far,
            // possibly an empty string.
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Shows a dialog whose single "Ok" button only dismisses it.
     */
    static void getAndShowAlert(String title, String message, Context context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Its button opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP, so if MainActivity is already in
     * the task, the activities above it are finished.
     */
    static void getAndShowReturnToMainAlert(String title, String message, Context context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(context.getString(R.string.redirect_to_main), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                dialog.cancel();
            }
        });
        // The dialog is created before show so that brandAlertDialog can reach its window and
        // recolour the title divider.
        AlertDialog alert = dialog.create();
        brandAlertDialog(alert);
        alert.show();
    }

    /**
     * Colours the platform "titleDivider" view orange. If the platform has no such id,
     * getIdentifier gives 0, the lookup finds nothing, and the resulting exception is caught so
     * the dialog still shows.
     */
    private static void brandAlertDialog(AlertDialog alert) {
        try {
            Resources res = alert.getContext().getResources();
            int dividerId = res.getIdentifier("titleDivider", "id", "android");
            Window window = alert.getWindow();
            View decorView = null;
            if (window != null) {
                try {
                    decorView = window.getDecorView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (decorView != null) {
                    View divider = decorView.findViewById(dividerId);
                    divider.setBackgroundColor(ContextCompat.getColor(alert.getContext(), R.color.colorOrange));
                    divider.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one key/value row into the "cache" table of the app database. It silently does
     * nothing when the application or its db is null.
     */
    public static void putStringInLocalStorage(String key, String value, Context context) {
        BaseApplication baseApplication = (BaseApplication) context.getApplicationContext();
        if(baseApplication == null || baseApplication.db == null) {
            return;
        }

        ContentValues vals = new ContentValues();
        vals.put("key", key);
        vals.put("value", value);
        // CONFLICT_REPLACE deletes any row that violates a constraint and inserts the new one,
        // instead of failing the insert.
        baseApplication.db.insertWithOnConflict("cache", "key, value", vals, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Reads the first "cache" row for key. It returns "" when the db is missing, no row matches,
     * or the stored value is empty, so callers cannot tell these cases apart.
     */
    static String getStringFromLocalStorage(String key, Context context) {
        BaseApplication baseApplication = (BaseApplication) context.getApplicationContext();
        if(baseApplication == null || baseApplication.db == null) {
            return "";
        }

        Cursor rs = baseApplication.db.query("cache", null, "key = ? ", new String[]{key}, null, null, null);
        if(rs.moveToFirst()) {
            String result = rs.getString(rs.getColumnIndex("value"));
            if(!result.isEmpty()) {
                // The cursor is closed on both the early return and the fall-through path.
                rs.close();
                return  result;
            }
        }
        rs.close();

        return "";
    }

    /**
     * A network that is still connecting counts as online. With internal false, an offline state
     * also shows the no-internet alert; with true, the check stays silent.
     */
    public static boolean isOnline(Context context, boolean internal) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean isOnline = networkInfo != null && networkInfo.isConnectedOrConnecting();
        if (!isOnline && !internal) {
            getAndShowAlert(context.getString(R.string.no_connetion_to_internet), context.getString(R.string.no_connection_to_internet_description), context);
        }
        return isOnline;
    }

    static String BitMapToString(Bitmap bitmap){
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 85 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG,85, baos);
        // Base64.DEFAULT inserts line breaks into the encoded text; StringToBitMap decodes it with
        // the same flag.
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    static Bitmap StringToBitMap(String encodedString){
        try{
            byte [] encodeByte=Base64.decode(encodedString, Base64.DEFAULT);
            // Returns null if the string is not valid Base64, and decodeByteArray also yields null
            // when the bytes are not an image.
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        }
        catch(Exception e){
            return null;
        }
    }

    /**
     * Sets the star icon from the user's current favourite state, then makes a tap on the icon's
     * parent view toggle that state.
     */
    static void setFavoriteButton(final AppCompatImageView favorite, final int vacancyId, final BaseApplication baseApplication) {
        if (baseApplication.user.getFavoriteVacancyState(vacancyId)) {
            favorite.setImageResource(R.drawable.ic_star_48dp_orange);
        } else {
            favorite.setImageResource(R.drawable.ic_star_outline_48dp);
        }

        View view = (View) favorite.getParent();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggleFavoriteVacancy returns the new state, which picks the icon shown.
                boolean isFavoriteVacancy = baseApplication.user.toggleFavoriteVacancy(vacancyId);
                if (isFavoriteVacancy) {
                    favorite.setImageResource(R.drawable.ic_star_48dp_orange);
                } else {
                    favorite.setImageResource(R.drawable.ic_star_outline_48dp);
                }
                // The whole user object is saved under the "user" cache key after every toggle, so
                // the change survives restarts.
                Util.putStringInLocalStorage("user", baseApplication.user.toString(), baseApplication);
            }
        });
    }

    /**
     * Null or empty input is rejected before the pattern runs.
     */
    static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    static Integer[] getUniqueArray(Integer[] array) {
        // LinkedHashSet keeps the first occurrence of each value in input order; for example [3,
        // 1, 3, 2] gives [3, 1, 2].
        Set<Integer> set = new LinkedHashSet<>(Arrays.asList(array));
        return set.toArray(new Integer[set.size()]);
    }

    /**
     * Returns a new array without the element at index; the input is left unchanged. An index out
     * of range gives an empty array, not a copy of the input.
     */
    static JSONArray removeFromJSONArray(int index, JSONArray objOld) {
        JSONArray objNew = new JSONArray();
        if(objOld == null) {
            return objNew;
        }
        if(index >= 0 && index < objOld.length()) {
            for (int i = 0; i < objOld.length(); i++) {
                if(i != index) {
                    objNew.put(objOld.opt(i));
                }
            }
        }
        return objNew;
    }

    static ArrayList<JSONObject> JSONArrayToArrayList(JSONArray array) {
        ArrayList<JSONObject> arrayList = new ArrayList<>();
        if (array == null) {
            return arrayList;
        }
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject yields null for entries that are not objects, so the list can contain
            // nulls at those positions.
            arrayList.add(array.optJSONObject(i));
        }
        return arrayList;
    }

    /**
     * Values come out in ascending key order, as TreeMap iterates.
     */
    static ArrayList<TreeMap> treeMapToArrayList(TreeMap<String, TreeMap> treeMap) {
        ArrayList<TreeMap> arrayList = new ArrayList<>();
        if (treeMap.size() == 0) {
            return arrayList;
        }
        for (Map.Entry<String, TreeMap> entry : treeMap.entrySet()) {
            arrayList.add(entry.getValue());
        }
        return arrayList;
    }

    /**
     * Walks the message keys in the map's (id) order and stops at the first key whose numeric
     * value exceeds messageId. Every visited message gets readDate "true" and isNew "false". Keys
     * and messageId must be numeric strings.
     */
    static int markMessageAsRead(String correspondentKey, String messageId, BaseApplication baseApplication){
        // The result counts only messages whose readDate key exists and is empty, that is,
        // messages that were unread before this call.
        int result = 0;
        // mark all messages up to messageId as read
        if(baseApplication.messages == null || !baseApplication.messages.containsKey(correspondentKey)){
            return result;
        }
        // messages maps each correspondent to a TreeMap of message id to that message's field map.
        TreeMap correspondentTreeMap = (TreeMap) baseApplication.messages.get(correspondentKey);
        if(correspondentTreeMap.size() == 0){
            return result;
        }
        Set<String> keys = correspondentTreeMap.keySet();
        for (String key : keys) {
            TreeMap correspondentMessages = (TreeMap) correspondentTreeMap.get(key);
            if(Integer.parseInt(key) > Integer.parseInt(messageId)){
                break;
            }
            if(correspondentMessages.containsKey("readDate") && ((String) correspondentMessages.get("readDate")).isEmpty()){
                result++;
            }
            correspondentMessages.put("readDate", "true");
            correspondentMessages.put("isNew", "false");
            // The field maps are changed in place. The put calls store the same objects back under
            // their keys.
            correspondentTreeMap.put(key, correspondentMessages);
        }
        baseApplication.messages.put(correspondentKey, correspondentTreeMap);
        return result;
    }

    /**
     * Turns an array of objects into a TreeMap keyed by each object's keyFieldName value, sorted
     * as strings. A later object with the same key replaces an earlier one, and objects without
     * the field share the key "".
     */
    public static TreeMap JSONArrayToTreeMap(JSONArray array, String keyFieldName) {
        TreeMap<String, TreeMap> treeMap = new TreeMap<>();
        if(array == null || keyFieldName == null || keyFieldName.isEmpty()) {
            return treeMap;
        }
        for (int i = 0; i < array.length(); i++) {
            treeMap.put(array.optJSONObject(i).optString(keyFieldName), JSONObjectToTreeMap(array.optJSONObject(i)));
        }
        return treeMap;
    }
    /**
     * Flattens one level: every value is stored through optString, so nested objects and arrays
     * become their JSON text. Keys end up sorted.
     */
    static TreeMap JSONObjectToTreeMap(JSONObject object) {
        TreeMap<String, String> treeMap = new TreeMap<>();
        if (object == null) {
            return treeMap;
        }
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            treeMap.put(key, object.optString(key));
        }
        return treeMap;
    }

    static void setStateImage(boolean state, View root) {
        AppCompatImageView image = root.findViewById(R.id.stateImage);
        if (state) {
            image.setImageResource(R.drawable.ic_done_24dp_orange);
            image.setVisibility(View.VISIBLE);
        } else{
            // INVISIBLE rather than GONE keeps the image's space in the layout, so the surrounding
            // views do not shift when the state changes.
            image.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Serialises the map into a private app file named treeMapName, replacing its earlier
     * contents. Keys and values must be Serializable or the write fails and is only logged.
     */
    static void storeTreeMap(TreeMap treeMap, String treeMapName, Context context) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = context.openFileOutput(treeMapName, Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            return;
        }
        ObjectOutputStream objectOutputStream = null;
        try {
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(treeMap);
            objectOutputStream.close();
            if(fileOutputStream != null) {
                fileOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Reads back what storeTreeMap wrote under the same name. A missing file, a read error or an
     * unknown class all give an empty TreeMap instead of an exception.
     */
    static TreeMap readTreeMap(String treeMapName, Context context) {
        TreeMap treeMap = new TreeMap();
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = context.openFileInput(treeMapName);
        } catch (FileNotFoundException e) {
            return treeMap;
        }
        ObjectInputStream objectInputStream = null;
        try {
            objectInputStream = new ObjectInputStream(fileInputStream);
            treeMap = (TreeMap) objectInputStream.readObject();
        } catch (IOException e) {
            return treeMap;
        } catch (ClassNotFoundException e) {
            return treeMap;
        }
        try {
            objectInputStream.close();
            if(fileInputStream != null) {
                fileInputStream.close();
            }
        } catch (IOException e) {
            return treeMap;
        }
        return treeMap;
    }
    /**
     * Returns the formatted time of the latest outgoing call to phone, or "" when phone is empty,
     * the call-log permission is not granted, or no such call exists.
     */
    static String getLastCallDate(String phone, Context context) {
        String result = "";
        if(phone == null || phone.isEmpty()) {
            return result;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        ContentResolver contentResolver = context.getContentResolver();
        // Rows are sorted by DATE descending, so the first match found is the most recent call.
        Cursor cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC");
        if(cursor != null) {
            int number = cursor.getColumnIndex(CallLog.Calls.NUMBER);
            int type = cursor.getColumnIndex(android.provider.CallLog.Calls.TYPE);
            while (cursor.moveToNext()) {
                String callNumber = cursor.getString(number);
                String countryCode = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
                int typeCall = Integer.parseInt(cursor.getString(type));
                // PhoneNumberUtils.compare matches numbers that are written differently, for
                // example with or without a country prefix. Only OUTGOING_TYPE rows count.
                if(PhoneNumberUtils.compare(callNumber, phone) && typeCall == CallLog.Calls.OUTGOING_TYPE) {
                    // DATE holds milliseconds with 13 digits, so getCalendarFromUnix uses it
                    // without scaling.
                    result = Util.convertUnixDateTime(cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE)), context);
                    break;
                }
            }
            cursor.close();
        }
        return result;
    }

    static JSONArray HashMapToJSONArray(HashMap<String, ResumeModel> hashMap) {
        JSONArray array = new JSONArray();
        Set<String> keys = hashMap.keySet();
        for (String key : keys) {
            // Element order follows HashMap iteration and is unspecified.
            array.put(hashMap.get(key));
        }
        return array;
    }

    public static HashSet<String> JSONArrayToHashSet(JSONArray array) {
        HashSet<String> hashSet = new HashSet<>();
        if (array == null) {
            return hashSet;
        }
        for (int i = 0; i < array.length(); i++) {
            // Entries are read with optString, so non-string elements become text, and duplicates
            // or order are lost.
            hashSet.add(array.optString(i));
        }
        return hashSet;
    }

    /**
     * Array order follows HashSet iteration and is unspecified. A null or empty set gives an empty
     * array.
     */
    static JSONArray hashSetToJSONArray(HashSet<String> hashSet) {
        JSONArray array = new JSONArray();
        if (hashSet == null || hashSet.size() == 0) {
            return array;
        }
        for (String key : hashSet) {
            array.put(key);
        }
        return array;
    }

    static Map.Entry<String, LinkedHashSet<String>> getMapPosition(LinkedHashMap<String, LinkedHashSet<String>> hierarchyMap, int index) {
        // Copies every entry into a list on each call to reach the index-th entry in insertion
        // order. An index out of range throws IndexOutOfBoundsException.
        return new ArrayList<>(hierarchyMap.entrySet()).get(index);
    }

    @SuppressWarnings("deprecation")
    static Spanned fromHtml(String html) {
        // From API 24 the two-argument call is used with compact mode; earlier versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html,Html.FROM_HTML_MODE_COMPACT);
        } else {
            return Html.fromHtml(html);
        }
    }

    @SuppressWarnings("ConstantConditions")
    static String getMonthYear(JSONObject item, BaseApplication baseApplication) {
        if(item == null || item.optString("month", "").isEmpty() ||
                item.optString("year", "").isEmpty() || baseApplication.formOptions == null ||
                !baseApplication.formOptions.containsKey("months") ||
                !baseApplication.formOptions.get("months").containsKey(item.optString("month"))) {
            // "..." stands in whenever the item, its month or year, or the months lookup for that
            // month is missing.
            return "...";
        }
        return baseApplication.formOptions.get("months").get(item.optString("month", "0")) + " " + item.optString("year", "");
    }

    /**
     * Linear search returning the index of the first element equal to value, or -1 when none
     * matches.
     */
    static int getPosition(String[] array, String value) {
        for (int i = 0; i < array.length; i++) {
            if(array[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reduces a search item to its additionalText and query for storing as history. The caller's
     * object loses its array, text and link keys even when an empty object is returned.
     */
    static JSONObject makeSearchHistory(JSONObject historyItem) {
        JSONObject history = new JSONObject();
        historyItem.remove("array");
        historyItem.remove("text");
        historyItem.remove("link");
        if (historyItem.optString("additionalText", "").isEmpty() || historyItem.isNull("query")) {
            // An empty JSONObject means the item is not worth keeping: no additionalText, or a
            // query that is missing or null.
            return new JSONObject();
        }
        try {
            JSONObject query = historyItem.optJSONObject("query");
            // A query that is not a JSON object also leaves history empty.
            if (query != null) {
                if (!query.isNull("public_time")) {
                    // public_time is cleared only when present and not JSON null. The query object
                    // itself is changed, and the caller's item holds the same instance.
                    query.put("public_time", "");
                }
                history.put("additionalText", historyItem.optString("additionalText", ""));
                history.put("query", query);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return history;
    }
}
