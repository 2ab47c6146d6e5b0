/*
 * Asks the server to bump a resume's date in the background and reports the outcome as a string on
 * the main thread. The listener gets the server's message, or the "today" string when the message
 * is missing, if the reply status is "success". It gets "" for an empty resume id or any other
 * status, and null when the request or parsing throws.
 */
package ru.selsator;

import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONObject;

// асинхронное обновление даты резюме
class AsyncUpdateResumeDateTask extends AsyncTask<String, Void, String> { // Task принимает массив строк, возвращает String
	// обработчик результата, который надо переопределить там, где будет использоваться данный класс
	interface DateTimeListener {
		void onLoadDateTime(String result);
	}

	private DateTimeListener listener;

	private String resumeId = "";
	private BaseApplication baseApplication;

	protected String doInBackground(String... params) {
		if (resumeId != null && resumeId.length() > 0) {
			HashMap<String, String> postParams = new HashMap<>();
			try {
				if (baseApplication.user.isAuth()) postParams.put("access_token", baseApplication.user.getString("accessToken"));
				String sResult = Util.getJSONStringFromUrl(baseApplication.getResources().getString(R.string.baseUrl) + "/rest/resume/bump/" + resumeId, "GET", postParams, baseApplication);
				// A null reply makes this constructor throw, which the catch turns into a null
				// result.
				JSONObject dateTimeJson = new JSONObject(sResult);
				if (dateTimeJson.optString("status").equals("success")) {
					// optString falls back to the localized "today" text only when the "message"
					// key is absent from a successful reply.
					return dateTimeJson.optString("message", baseApplication.getString(R.string.today));
				}
			} catch (Exception e) {
				return null;
			}
		}
		return "";
	}

	/**
	 * The listener may be null; onPostExecute then drops the result.
	 */
	AsyncUpdateResumeDateTask(String resumeId, BaseApplication baseApplication, DateTimeListener dateTimeListener) {
		this.resumeId = resumeId;
		this.baseApplication = baseApplication;
		listener = dateTimeListener;
	}

	@Override
	protected void onPostExecute(String result) {
		if (listener != null) listener.onLoadDateTime(result);
	}


}
