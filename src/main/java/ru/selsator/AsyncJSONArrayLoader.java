/*
 * Performs an HTTP request off the main thread, parses the reply as a JSON array and hands it to a
 * listener on the main thread. Each constructor sets the URL, the application and the listener;
 * the longer ones also set the parameter map and request type, which otherwise default to an empty
 * map and "POST". Being offline, an empty reply or any exception all deliver an empty array, so
 * listeners never receive null.
 */
package ru.selsator;

import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONArray;

public class AsyncJSONArrayLoader extends AsyncTask<String, Void, JSONArray> {
	BaseApplication baseApplication;
	JSONArrayListener listener;
	String fullUrl;
	String requestType = "POST";
	/**
	 * The parameter map is sent with the request. A map passed to a constructor is the caller's
	 * own object, and the access token is put into it.
	 */
	HashMap<String, String> map = new HashMap<>();

	// при создании объекта надо указать ему url, с которого он должен получить ответ, и обработчик, которому нужно передавать ответ
	public AsyncJSONArrayLoader(String fullUrl, BaseApplication baseApplication, HashMap<String, String> map, String requestType, JSONArrayListener listener) {
		this.fullUrl = fullUrl;
		this.baseApplication = baseApplication;
		this.listener = listener;
		this.map = map;
		this.requestType = requestType;
	}

	public AsyncJSONArrayLoader(String fullUrl, BaseApplication baseApplication, HashMap<String, String> map, JSONArrayListener listener) {
		this.fullUrl = fullUrl;
		this.baseApplication = baseApplication;
		this.listener = listener;
		this.map = map;
	}

	public AsyncJSONArrayLoader(String fullUrl, BaseApplication baseApplication, JSONArrayListener listener) {
		this.fullUrl = fullUrl;
		this.baseApplication = baseApplication;
		this.listener = listener;
	}

	/**
	 * Runs on the main thread after doInBackground. Nothing is delivered when no listener was
	 * given.
	 */
	protected void onPostExecute(JSONArray resultJson) {
		if (listener != null) {
			if (resultJson == null) {
				resultJson = new JSONArray();
			}
			listener.onLoadJSONArray(resultJson);
		}
	}

	protected JSONArray doInBackground(String... params) {
		JSONArray result = new JSONArray();
		try {
			if (Util.isOnline(baseApplication, false)) {
				// Signed-in users get "access_token" added to the request parameters for every
				// call.
				if (baseApplication.user.isAuth()) map.put("access_token", baseApplication.user.optString("accessToken"));
				String sResult = Util.getJSONStringFromUrl(fullUrl, requestType, map, baseApplication);
				if (sResult != null && !sResult.isEmpty()) {
					// A reply that is not valid JSON array text throws, and the catch leaves
					// result as the empty array.
					result = new JSONArray(sResult);
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	public interface JSONArrayListener {
		void onLoadJSONArray(JSONArray data);
	}
}
