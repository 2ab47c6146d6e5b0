/*
 * Performs an HTTP request off the main thread, parses the reply as a JSON object and hands it to
 * a listener on the main thread. Each constructor sets the URL, the application and the listener;
 * the longer ones also set the parameter map and request type, which otherwise default to an empty
 * map and "POST". Being offline, an empty reply or any exception all produce an empty JSONObject,
 * so listeners never receive null.
 */
package ru.selsator;

import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONObject;

public class AsyncJSONObjectLoader extends AsyncTask<String, Void, JSONObject> {
	BaseApplication baseApplication;
	JSONObjectListener listener;
	String fullUrl;
	private String requestType = "POST";
	/**
	 * The request parameters. A map passed to a constructor is the caller's own object and gets
	 * the access token added to it.
	 */
	HashMap<String, String> map = new HashMap<>();

	// при создании объекта надо указать ему url, с которого он должен получить ответ, и обработчик, которому нужно передавать ответ
	public AsyncJSONObjectLoader(String fullUrl, BaseApplication baseApplication, HashMap<String, String> map, String requestType, JSONObjectListener listener) {
		this.fullUrl = fullUrl;
		this.baseApplication = baseApplication;
		this.listener = listener;
		this.map = map;
		this.requestType = requestType;
	}

	public AsyncJSONObjectLoader(String fullUrl, BaseApplication baseApplication, HashMap<String, String> map, JSONObjectListener listener) {
		this.fullUrl = fullUrl;
		this.baseApplication = baseApplication;
		this.listener = listener;
		this.map = map;
	}

	public AsyncJSONObjectLoader(String fullUrl, BaseApplication baseApplication, JSONObjectListener listener) {
		this.fullUrl = fullUrl;
		this.baseApplication = baseApplication;
		this.listener = listener;
	}

	/**
	 * Called on the main thread with the parsed object. Without a listener the result is dropped.
	 */
	protected void onPostExecute(JSONObject resultJson) {
		if (listener != null) {
			if (resultJson == null) {
				resultJson = new JSONObject();
			}
			listener.onLoadJSONObject(resultJson);
		}
	}

	protected JSONObject doInBackground(String... params) {
		JSONObject result = new JSONObject();
		try {
			if (Util.isOnline(baseApplication, false)) {
				// Only the token line is conditional; the request below runs for signed-in and
				// anonymous users alike.
				if (baseApplication.user.isAuth()) map.put("access_token", baseApplication.user.optString("accessToken"));
					String sResult = Util.getJSONStringFromUrl(fullUrl, requestType, map, baseApplication);
					if (sResult != null && !sResult.isEmpty()) {
						// Replies that are not a JSON object throw, and the empty catch keeps the
						// empty object.
						result = new JSONObject(sResult);
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	public interface JSONObjectListener {
		void onLoadJSONObject(JSONObject data);
	}
}
