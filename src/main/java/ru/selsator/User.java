/*
 * Holds the signed-in user's data as the JSON object itself, with helpers that read and write its
 * keys: favorite vacancy ids, resumes, access and refresh tokens, and token expiry. Toggling a
 * favorite changes the local list and starts an AsyncToggleFavorite request for the same id. Both
 * setResumes overloads also pass the stored array to BaseApplication. logout sends a logout
 * request with the current token, then empties the object and resets the application's user state
 * and local storage.
 */
package ru.selsator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class User extends JSONObject {
    BaseApplication baseApplication;

    /**
     * Starts as an empty JSON object.
     */
    User(BaseApplication _baseApplication) {
        baseApplication = _baseApplication;
    }

    User(String _json, BaseApplication _baseApplication) throws JSONException {
        super(_json);
        baseApplication = _baseApplication;
    }

    /**
     * When an element is not an Integer, the cast fails, is logged, and leaves null in that slot.
     */
    Integer[] getFavorites() {
        JSONArray favorites = optJSONArray("favorites");

        if (favorites!= null && favorites.length() > 0) {
            Integer[] arr = new Integer[favorites.length()];
            for (int i = 0; i < favorites.length(); i++)
                try {
                    arr[i] = (Integer) favorites.get(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            return arr;
        } else {
            // A missing or empty "favorites" key gives an empty array, never null.
            return new Integer[]{};
        }
    }

    User setFavorites(Integer[] favorites) {
        try {
            JSONArray favoritesArray = new JSONArray();
            for (Integer favoritesItem : favorites) {
                favoritesArray.put(favoritesItem);
            }
            super.put("favorites", favoritesArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * For example, with favorites [5, 7], toggling 7 leaves [5] and returns false, and toggling 9
     * gives [9, 5, 7] and returns true.
     */
    boolean toggleFavoriteVacancy(Integer _vacancyId) {

        Integer[] favorites = getFavorites();
        LinkedList<Integer> favoritesList = new LinkedList<>(Arrays.asList(favorites));
        boolean wasFavorite;

        if (wasFavorite = favoritesList.contains(_vacancyId)) {
            // _vacancyId is an Integer, so remove(Object) removes by value, not by index.
            favoritesList.remove(_vacancyId);
        } else {
            if (_vacancyId > 0)
                favoritesList.addFirst(_vacancyId);
        }

        // The request is started before the local list is saved, and it is sent whether the id was
        // added or removed.
        new AsyncToggleFavorite(baseApplication, _vacancyId).execute();

        setFavorites(favoritesList.toArray(new Integer[favoritesList.size()]));

        return !wasFavorite;
    }

    User setResumes(JSONObject[] resumes) {
        try {
            JSONArray resumesArray = new JSONArray();
            for (JSONObject resumesItem : resumes) {
                resumesArray.put(resumesItem);
            }
            super.put("resumes", resumesArray);

            // Reads the array back from the key just written, so BaseApplication receives the same
            // array this object holds.
            baseApplication.setResumes(optJSONArray("resumes"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    User setResumes(JSONArray resumes)
    {
        try {
            super.put("resumes", resumes);

            baseApplication.setResumes(optJSONArray("resumes"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    boolean getFavoriteVacancyState(Integer _vacancyId) {
        Integer[] favorites = getFavorites();
        LinkedList<Integer> favoritesList = new LinkedList<>(Arrays.asList(favorites));

        return favoritesList.contains(_vacancyId);
    }

    public boolean isAuth() {
        return !optString("accessToken", "").isEmpty();
    }

    /**
     * Treated as expired when "tokenExpire" is missing, null or unreadable as a long, or when it
     * is at or before the current time.
     */
    public boolean isTokenExpired(){
        try {
            if (!isNull("tokenExpire")) {
                return getLong("tokenExpire") <= System.currentTimeMillis();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return true;
    }

    User setTokenExpired(long _expiresIn)
    {
        try {
            // _expiresIn is in seconds; for example, 3600 stores the current time plus 3,600,000
            // milliseconds.
            super.put("tokenExpire", System.currentTimeMillis() + _expiresIn * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    void setAccessToken(String _accessToken)
    {
        try {
            super.put("accessToken", _accessToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setRefreshToken(String _refreshToken)
    {
        try {
            super.put("refreshToken", _refreshToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void logout() {
        HashMap<String, String> postData = new HashMap<>();
        // The token is read into postData before the keys below are cleared, so the request still
        // carries it; the response is ignored.
        postData.put("access_token", optString("accessToken", ""));
        postData.put("app_id", baseApplication.appToken);

        AsyncJSONObjectLoader asyncJsonLoader = new AsyncJSONObjectLoader(baseApplication.getString(R.string.baseUrl) + "/rest/user/logout/", baseApplication, postData, new AsyncJSONObjectLoader.JSONObjectListener() {
            @Override
            public void onLoadJSONObject(JSONObject _jsonObject) {

            }
        });
        asyncJsonLoader.execute();

        // Removing through the iterator clears every key from this same object, so anyone holding
        // a reference to it sees it empty.
        Iterator<String> iter = keys();
        while (iter.hasNext()) {
            iter.next();
            iter.remove();
        }

        baseApplication.resumes.clear();
        baseApplication.advancedSearch = new SearchFilter();
        baseApplication.setCallsHistory(null);
        Util.putStringInLocalStorage("user", "{}", baseApplication);
        Util.putStringInLocalStorage("Statistic", "", baseApplication);
    }
}
