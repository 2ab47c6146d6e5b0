/*
 * Holds process-wide state for the app: onCreate sets up Firebase, the default font, the SQLite
 * database and analytics, and server JSON is passed to setters that fill in-memory maps and lists.
 * setFormOptions sends the geoplaces and categories arrays to the dictionary builders. The place
 * and category names used by the HTML summary getters come from those dictionaries, so they must
 * be loaded first. setUser stores the account fields and saves user, search history and statuses
 * to local storage. The search history and calls history lists are kept newest first, with one
 * entry per item.
 */
package ru.selsator;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ProgressBar;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.selsator.analytics.YandexAnalytics;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class BaseApplication extends Application {
    public static final String TAG = "qqq:baseApplication";
    public static final String CHANGE_USER = "CHANGE_USER";
    String currentLang;
    String appToken;
    /**
     * Built with this application as its context; setUser fills its fields, and its JSON text is
     * saved under the "user" key.
     */
    User user = new User(this); // пользователь
    SQLiteDatabase db;

    boolean needScrollToTop = false; // нужно ли поднять экран вверх
    boolean needExit = false; // нужно выйти из приложения

    SearchFilter advancedSearch = new SearchFilter(); // расширенный поиск

    JSONObject defaultCurrency = new JSONObject(); // валюта по умолчанию

    HashMap<String, ResumeModel> resumes = new HashMap<>(); // мои резюме

    ResumeModel currentEditResumeModel;
    // офлайн резюме
    HashMap<String, ResumeModel> offlineResumes = new HashMap<>(); // мои резюме
    HashSet<String> offlineResumesSending = new HashSet<>(); // офлайн резюме, чья отправка ещё ждёт ответа

    // для справочника городов
    LinkedHashMap<String, String> geoplaces = new LinkedHashMap<>(); // справочник ид-значение
    /**
     * Keys are parent ids in first-seen order, each mapped to the ids whose pid points at it. A
     * root with no children still gets an empty set, so getSelectedGeoplaces visits it.
     */
    LinkedHashMap<String, LinkedHashSet<String>> geoplacesTree = new LinkedHashMap<>(); // справочник pid - id

    // для справочника отраслей
    LinkedHashMap<String, String> categories = new LinkedHashMap<>(); // справочник ид-значение

    LinkedHashMap<String, LinkedHashSet<String>> categoriesTree = new LinkedHashMap<>(); // справочник pid - id
    /**
     * A subset of categoriesTree for parents flagged withoutExperience. setCategoriesDictionary
     * keeps it in step by adding a child only when its parent key is already present here.
     */
    LinkedHashMap<String, LinkedHashSet<String>> categoriesWithOutExperienceTree = new LinkedHashMap<>(); // справочник pid - id
    ArrayList<String> searchHistory = new ArrayList<>(); // история поиска

    // для истории звонков
    ArrayList<JSONObject> callsHistory = new ArrayList<>(); // история звонков

    // корневые отрасли, доступные для выбора
    HashSet<String> categoriesRootAvailable = new HashSet<>();

    // для дополнительных параметров на странице заполнения полей
    LinkedHashMap<String, LinkedHashMap<String, String>> formOptions = new LinkedHashMap<>();

    // для чатов
    String currentDialogId = "";
    TreeMap currentDialogsPushes = new TreeMap();
    TreeMap dialogs = new TreeMap();
    TreeMap messages = new TreeMap();

    ProgressBar progressBar;
    boolean isOnline = false;
    boolean firstRun = true;

    Bundle returnBundle;
    Class returnActivityClass;
    JSONObject statuses;

    // Скрытый телефон
    JSONObject emptyPhone = new JSONObject();

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase must be initialised before FirebaseInstanceId is queried below. The token can
        // be null if registration has not finished yet.
        FirebaseApp.initializeApp(this);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/Roboto-Regular.ttf").setFontAttrId(R.attr.fontPath).build());

        currentLang = getString(R.string.lang_id);
        appToken = FirebaseInstanceId.getInstance().getToken();
        SQLiteHelper sqlHelper = new SQLiteHelper(getBaseContext());
        // Application.onCreate runs before any activity, so the schema is created or upgraded
        // through SQLiteHelper before screens use db.
        db = sqlHelper.getWritableDatabase();

        // Инициализируем Яндекс Аналитику
        YandexAnalytics.initialize(this);
    }


    public void setResumes(JSONArray dataArray) {
        // Replaces the whole map. Entries whose id is missing or JSON null are dropped, a
        // duplicate id keeps the later entry, and an entry that fails to parse into a ResumeModel
        // is skipped silently.
        resumes.clear();
        if (dataArray != null && dataArray.length() > 0) {
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject resume = dataArray.optJSONObject(i);
                if (resume == null || resume.isNull("id")) continue;
                try {
                    resumes.put(resume.optString("id", "0"), new ResumeModel(resume.toString(), this));
                } catch (JSONException ignore) {
                }
            }
        }
    }

    /**
     * Returns a model for editing. A known resumeId is rebuilt from that resume's JSON text;
     * otherwise the result is a fresh model carrying only the id. Any JSONException falls through
     * to the same fresh model, so the result is never null.
     */
    public ResumeModel setCurrentEditResumeModel(String resumeId) {
        try {
            if (resumes != null && resumes.containsKey(resumeId) && resumes.get(resumeId) != null) {
                currentEditResumeModel = new ResumeModel(resumes.get(resumeId).toString(), this);
            } else {
                currentEditResumeModel = new ResumeModel(this);
                currentEditResumeModel.put("id", resumeId);
            }
        } catch (JSONException ignore) {
            currentEditResumeModel = null;
        }

        if (currentEditResumeModel == null) {
            currentEditResumeModel = new ResumeModel(this);
            try {
                currentEditResumeModel.put("id", resumeId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return currentEditResumeModel;
    }

    /**
     * Follows the same rules as setResumes, applied to the separate offline map.
     */
    public void setOfflineResumes(JSONArray dataArray) {
        offlineResumes.clear();
        if (dataArray != null && dataArray.length() > 0) {
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject resume = dataArray.optJSONObject(i);
                if (resume == null || resume.isNull("id")) continue;
                try {
                    offlineResumes.put(resume.optString("id", "0"), new ResumeModel(resume.toString(), this));
                } catch (JSONException ignore) {
                }
            }
        }
    }

    /**
     * Copies a fixed set of fields into user, with counters defaulting to 0 and missing strings to
     * empty, then saves user, search history and statuses locally. Returns true on success. A
     * JSONException while copying logs the user out and returns false; a null argument also
     * returns false.
     */
    boolean setUser(JSONObject userData) {
        if (userData != null) {
            try {
                user.put("accessToken", userData.optString("accessToken"));
                user.put("refreshToken", userData.optString("refreshToken"));
                user.put("name", userData.optString("name"));
                user.put("id", userData.optString("id"));
                user.put("companyViewsCount", userData.optInt("companyViewsCount", 0));
                user.put("companyNewViewsCount", userData.optInt("companyNewViewsCount", 0));
                user.put("avatar", userData.optString("avatar"));
                user.put("login", userData.optString("login"));
                user.put("responsesCount", userData.optInt("responsesCount", 0));
                user.put("settings", userData.optJSONObject("settings"));
                user.put("searchHistory", userData.optJSONArray("searchHistory"));
                // searchHistory is rebuilt from the same array that user keeps raw, so the list
                // copy is deduplicated and capped at ten while the user field keeps the server
                // copy.
                setSearchHistory(userData.optJSONArray("searchHistory"));
                user.setResumes(userData.optJSONArray("resumes"));
                statuses = userData.optJSONObject("statuses");

                JSONArray favorites = userData.optJSONArray("favorites");
                // Starts empty so that setFavorites always receives an array, even when favorites
                // is absent.
                Integer[] favoritesIntegers = new Integer[]{};
                if (favorites != null && favorites.length() > 0) {
                    favoritesIntegers = new Integer[favorites.length()];
                    for (int i = 0; i < favorites.length(); i++) {
                        favoritesIntegers[i] = (Integer) favorites.get(i);
                    }
                }
                user.setFavorites(favoritesIntegers);

                if (user != null) Util.putStringInLocalStorage("user", user.toString(), this);
                if (searchHistory != null)
                    Util.putStringInLocalStorage("searchHistory", searchHistory.toString(), this);
                if (statuses != null)
                    Util.putStringInLocalStorage("statuses", statuses.toString(), this);
                return true;
            } catch (JSONException ignore) {
                user.logout();
            }
        }
        return false;
    }

    /**
     * Merges into the existing maps without clearing them, so repeated loads add or overwrite
     * entries. Items with id "0" or no id are skipped, and a pid that is "0" or absent marks a
     * root. A child seen before its root creates the root's set, and the root keeps that set when
     * it arrives: [{id:5,pid:2},{id:2}] gives {2:[5]}.
     */
    public void setGeoplacesDictionary(JSONArray dataArray) {
        if (dataArray == null || dataArray.length() == 0) return;
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject item = dataArray.optJSONObject(i);
            String id = item.optString("id", "0");
            if (id.equals("0")) continue;
            geoplaces.put(id, item.optString("name"));
            String pid = item.optString("pid", "0");
            if (pid.equals("0")) {
                if (!geoplacesTree.containsKey(id)) geoplacesTree.put(id, new LinkedHashSet<String>());
            } else {
                LinkedHashSet<String> children = geoplacesTree.get(pid);
                if (children == null) children = new LinkedHashSet<>();
                children.add(id);
                geoplacesTree.put(pid, children);
            }
        }
    }

    /**
     * Builds an HTML summary of the selection grouped by parent key. A selected parent is shown
     * bold, and selected children follow after a <br> as small names joined by " / ". With tree
     * {2:[5,6]}, selection {5,6} gives "<b>N2</b><br><small>N5</small> / <small>N6</small>", while
     * selection {2} alone gives "<b>N2</b>". Groups are joined with <br>, and the result is empty
     * when nothing matches.
     */
    public String getSelectedGeoplaces(HashSet<String> selectedGeoplaces) {
        ArrayList<String> temp = new ArrayList<>();
        for (Map.Entry<String, LinkedHashSet<String>> ref : geoplacesTree.entrySet()) {
            String key = ref.getKey();
            LinkedHashSet<String> val = ref.getValue();
            String itemName = "";
            ArrayList<String> tempChild = new ArrayList<>();
            if (selectedGeoplaces.contains(key)) {
                itemName = "<b>" + getGeoplaceName(key) + "</b>";
            }
            boolean check = false;
            for (String item : val) {
                if (selectedGeoplaces.contains(item)) {
                    // check makes the parent header and its trailing <br> appear once, before the
                    // first selected child.
                    if (!check) {
                        check = true;
                        if (itemName.isEmpty())
                            itemName = "<b>" + getGeoplaceName(key) + "</b><br>";
                        else
                            itemName += "<br>";
                    }
                    tempChild.add("<small>" + getGeoplaceName(item) + "</small>");
                }
            }
            if (!itemName.isEmpty() || tempChild.size() > 0)
                temp.add(itemName + TextUtils.join(" / ", tempChild));
        }
        if (temp.size() > 0) return TextUtils.join("<br>", temp);
        return "";
    }

    /**
     * An unknown id maps to an empty string rather than null, so the HTML builders never insert
     * the text "null".
     */
    public String getGeoplaceName(String id) {
        return geoplaces.containsKey(id) ? geoplaces.get(id) : "";
    }


    /**
     * Merges into categories and categoriesTree in the same way as setGeoplacesDictionary. It also
     * records roots whose tag contains rootAvail, and mirrors parents tagged withoutExperience
     * into categoriesWithOutExperienceTree.
     */
    public void setCategoriesDictionary(JSONArray dataArray) {

        if (dataArray == null || dataArray.length() == 0) return;
        JSONObject item;

        int length = dataArray.length();
        for (int i = 0; i < length; i++) {

            item = dataArray.optJSONObject(i);
            // The tag is tested by substring, so one tag string can carry both withoutExperience
            // and rootAvail.
            boolean withoutExperience = !item.isNull("tag") && !item.optString("tag", "").isEmpty() && item.optString("tag").contains("withoutExperience");

            boolean rootAvailable = !item.isNull("tag") && !item.optString("tag", "").isEmpty() && item.optString("tag").contains("rootAvail");

            String id = item.optString("id", "0");
            if (id.equals("0")) continue;

            categories.put(id, item.optString("name"));

            String pid = item.optString("pid", "0");
            if (pid.equals("0")) {
                // Children that came before their root, or in an earlier merge, are kept.
                if (!categoriesTree.containsKey(id)) categoriesTree.put(id, new LinkedHashSet<String>());
                if (rootAvailable) categoriesRootAvailable.add(id);
                if (withoutExperience && !categoriesWithOutExperienceTree.containsKey(id)) {
                    // Copies only the children already known at this point; children that arrive
                    // later are added by the pid check in the else branch.
                    categoriesWithOutExperienceTree.put(id, new LinkedHashSet<String>(categoriesTree.get(id)));
                }
            } else {
                if (!categoriesTree.containsKey(pid)) {
                    categoriesTree.put(pid, new LinkedHashSet<String>());
                    // Here the child's own tag decides whether a parent not yet seen also enters
                    // the withoutExperience tree.
                    if (withoutExperience) {
                        categoriesWithOutExperienceTree.put(pid, new LinkedHashSet<String>());
                    }
                }

                categoriesTree.get(pid).add(id);

                if (categoriesWithOutExperienceTree.containsKey(pid)) {
                    categoriesWithOutExperienceTree.get(pid).add(id);
                }
            }
        }

    }

    /**
     * Differs from getSelectedGeoplaces: a parent with selected children shows only its header and
     * those children, and the parent is listed bold on its own only when none of its children are
     * selected. With tree {2:[5]}, selection {2,5} yields "<b>N2</b><br><small>N5</small>".
     */
    public String getSelectedCategories(HashSet<String> selectedCategories) {
        ArrayList<String> temp = new ArrayList<>();
        for (Map.Entry<String, LinkedHashSet<String>> ref : categoriesTree.entrySet()) {
            String key = ref.getKey();
            LinkedHashSet<String> val = ref.getValue();
            String itemName = "";
            ArrayList<String> tempChild = new ArrayList<>();
            boolean check = false;
            for (String item : val) {
                if (selectedCategories.contains(item)) {
                    if (!check) {
                        check = true;
                        itemName = "<b>" + getCategoryName(key) + "</b><br>";
                    }
                    tempChild.add("<small>" + getCategoryName(item) + "</small>");
                }
            }

            if (tempChild.size() > 0) {
                temp.add(itemName + TextUtils.join(" / ", tempChild));
            } else if (selectedCategories.contains(key)) {
                temp.add("<b>" + getCategoryName(key) + "</b>");
            }
        }
        if (temp.size() > 0) return TextUtils.join("<br>", temp);
        return "";
    }

    public String getCategoryName(String id) {
        return categories.containsKey(id) ? categories.get(id) : "";
    }

    // Дополнительные параметры для страниц заполнения форм
    public void initFormOptions() {
        // Uses the cached copy when it holds something other than "{}", or when the device is
        // offline; otherwise it fetches from the server and caches the result. Because && binds
        // tighter than ||, being offline alone selects the cached branch. A cache that cannot be
        // parsed gives empty options.
        String formOptionsString = Util.getStringFromLocalStorage("formOptions", getBaseContext());
        if (formOptionsString != null && !formOptionsString.trim().isEmpty() && !formOptionsString.equals("{}")
                || !Util.isOnline(getApplicationContext(), true)) {
            try {
                setFormOptions(new JSONObject(formOptionsString));
            } catch (JSONException e) {
                setFormOptions(new JSONObject());
            }
        } else {
            // The load is asynchronous, so formOptions stays as it was until onLoadJSONObject
            // runs. A null result leaves both memory and the cache unchanged.
            AsyncJSONObjectLoader jsonLoader = new AsyncJSONObjectLoader(
                    getString(R.string.baseUrl) + "/rest/list/getSelectorsOptions",
                    this,
                    new AsyncJSONObjectLoader.JSONObjectListener() {
                        @Override
                        public void onLoadJSONObject(JSONObject result) {
                            if (result != null) {
                                setFormOptions(result);
                                Util.putStringInLocalStorage("formOptions", result.toString(), getBaseContext());
                            }
                        }
                    }
            );
            jsonLoader.execute();
        }
    }

    /**
     * Replaces formOptions with a fresh map on each call, while the geoplace and category
     * dictionaries it feeds keep accumulating. Keys whose value is not an array are skipped.
     */
    public void setFormOptions(JSONObject formOp) {
        if (formOp != null) {
            formOptions = new LinkedHashMap<>();
            for (Iterator<String> i = formOp.keys(); i.hasNext(); ) {
                String key = i.next();
                JSONArray dataArray = formOp.optJSONArray(key);
                if (dataArray == null) continue;
                // geoplaces goes only to its dictionary. categories goes to its dictionary and
                // then continues below, so it also becomes a form option.
                if (key.equals("geoplaces")) {
                    setGeoplacesDictionary(dataArray);
                    continue;
                } else if (key.equals("categories")) {
                    setCategoriesDictionary(dataArray);
                }
                LinkedHashMap<String, String> keyOptions = new LinkedHashMap<>();
                for (int j = 0; j < dataArray.length(); j++) {
                    JSONObject val = dataArray.optJSONObject(j);
                    // Each key keeps the server's order. An option without an id is stored under
                    // "0", and a later item with the same id replaces the name but keeps the first
                    // position.
                    keyOptions.put(val.optString("id", "0"), val.optString("name", ""));
                }
                formOptions.put(key, keyOptions);
            }
        } else {
            formOptions = new LinkedHashMap<>();
        }
    }

    /**
     * Wraps one value as a one-element JSON array so it can share the multi-select path. A value
     * that breaks the JSON text, such as one containing a quote, gives an empty string.
     */
    public String getSelectedOption(String type, String selectedVal) {
        JSONArray selectedVals = null;
        try {
            selectedVals = new JSONArray("[\"" + selectedVal + "\"]");
        } catch (JSONException e) {
            return "";
        }
        return getMultiSelectedOption(type, selectedVals);
    }

    /**
     * Returns the names of the selected ids joined with ", ", in formOptions order rather than
     * selection order. With options {1:A,2:B,3:C}, selection ["3","1"] gives "A, C". An empty
     * type, an empty selection or an unknown type gives an empty string.
     */
    public String getMultiSelectedOption(String type, JSONArray selectedVals) {
        ArrayList<String> valOptions = new ArrayList<>();
        HashSet<String> selectedValsHashSet = Util.JSONArrayToHashSet(selectedVals);
        if (type != null && !type.isEmpty() && selectedValsHashSet != null && selectedValsHashSet.size() != 0 && formOptions != null && formOptions.containsKey(type)) {
            LinkedHashMap<String, String> opt = formOptions.get(type);
            if (opt != null && opt.size() > 0) {
                for (Map.Entry<String, String> ref : opt.entrySet()) {
                    String key = ref.getKey();
                    String itemName = ref.getValue();

                    if (selectedValsHashSet.contains(key)) {
                        valOptions.add(itemName);
                    }

                }
            }
            if (valOptions.size() > 0) return TextUtils.join(", ", valOptions);
        }
        return "";
    }

    /**
     * Returns two arrays matched by index: "values" holds the ids and "options" holds the names.
     * Both are empty for an unknown or empty type. With withEmptyOption, a "0" entry with a label
     * chosen by type comes first, so {1:A} becomes values ["0","1"] and options [label,"A"].
     */
    public HashMap<String, String[]> getOptions(String type, boolean withEmptyOption) {

        String[] values = null;
        String[] options = null;

        if (formOptions != null && formOptions.containsKey(type)) {
            LinkedHashMap<String, String> opt = formOptions.get(type);
            if (opt != null && opt.size() > 0) {

                if (withEmptyOption) {
                    LinkedHashMap<String, String> opt2 = new LinkedHashMap<>();
                    String emptyChoose = getString(R.string.empty_choose);
                    switch (type) {
                        case "months":
                            emptyChoose = getString(R.string.month);
                            break;
                        case "years":
                            emptyChoose = getString(R.string.year);
                            break;
                        case "company_sphere":
                            emptyChoose = getString(R.string.choose_company_sphere);
                            break;
                    }
                    opt2.put("0", emptyChoose);
                    // If the options already contain "0", putAll replaces the placeholder label,
                    // but the key stays in first position.
                    opt2.putAll(opt);
                    opt = new LinkedHashMap<>(opt2);
                }

                Set<String> keys = opt.keySet();
                if (keys.size() > 0)
                    values = keys.toArray(new String[keys.size()]);
                options = opt.values().toArray(new String[opt.size()]);
            }
        }

        if (null == values) {
            values = new String[0];
        }

        if (null == options) {
            options = new String[0];
        }

        HashMap<String, String[]> result = new HashMap<>();
        result.put("values", values);
        result.put("options", options);
        return result;
    }

    /**
     * Each item is pushed to the front in turn, so the list ends up in reverse input order. With
     * more than ten inputs, only the last ten remain.
     */
    public void setSearchHistory(JSONArray searchHistory) {
        this.searchHistory = new ArrayList<>();
        if (searchHistory != null) {
            int length = searchHistory.length();
            for (int i = 0; i < length; i++) {
                addSearchHistoryItem(searchHistory.optJSONObject(i));
            }
        }
    }

    /**
     * Stores the normalised item as JSON text at the front, first removing an equal copy so that a
     * repeated search moves to the top. The list is capped at ten by dropping the oldest entry.
     */
    void addSearchHistoryItem(JSONObject item) {
        if (item == null) return;
        item = Util.makeSearchHistory(item);
        if (item != null) {
            this.searchHistory.remove(item.toString());
            this.searchHistory.add(0, item.toString());
        }
        if (this.searchHistory.size() > 10) {
            this.searchHistory.remove(this.searchHistory.size() - 1);
        }
    }

    /**
     * Sorts the history newest first by uTime and copies the positive ids in that order.
     */
    public Integer[] getCallsHistoryIds() {
        if (callsHistory.size() == 0) return new Integer[]{};
        Integer[] integers = new Integer[callsHistory.size()];
        sortCallsHistory();
        int i = 0;
        for (JSONObject item : callsHistory) {
            int vacancyId = item.optInt("id", 0);
            if (vacancyId > 0) {
                integers[i] = vacancyId;
                i++;
            }
        }
        return integers;
    }

    /**
     * A null argument loads the list saved locally for the current user id; text that cannot be
     * read gives an empty list. The list is then rebuilt through addCallsHistoryItem, which keeps
     * one entry per id.
     */
    public void setCallsHistory(JSONArray callsHistory) {
        if (callsHistory == null) {
            callsHistory = new JSONArray();
            String callsHistoryString = Util.getStringFromLocalStorage("callsHistory" + user.optString("id", "0"), this);
            if (!callsHistoryString.isEmpty()) {
                try {
                    callsHistory = new JSONArray(callsHistoryString);
                } catch (Exception e) {
                    callsHistory = new JSONArray();
                }
            }
        }

        this.callsHistory = new ArrayList<>();
        int length = callsHistory.length();
        for (int i = 0; i < length; i++) {
            addCallsHistoryItem(callsHistory.optJSONObject(i));
        }
    }

    /**
     * Any entry with the same id is removed before the new one is inserted at the front, so
     * re-adding a vacancy moves it to the top instead of duplicating it.
     */
    void addCallsHistoryItem(JSONObject item) {
        if (item == null) return;
        removeFromCallsHistory(item.optString("id", "0"));
        this.callsHistory.add(0, item);
    }

    void sortCallsHistory() {
        Collections.sort(this.callsHistory, new CallsHistoryComparator());
    }

    void removeFromCallsHistory(String vacancyId) {
        // Matches are gathered first and removed afterwards, because removing inside this for-each
        // loop would throw ConcurrentModificationException.
        HashSet<JSONObject> temp = new HashSet<>();
        for (JSONObject item : this.callsHistory) {
            if (item.optString("id", "0").equals(vacancyId)) temp.add(item);
        }
        if (temp.size() > 0) callsHistory.removeAll(temp);
    }
}
