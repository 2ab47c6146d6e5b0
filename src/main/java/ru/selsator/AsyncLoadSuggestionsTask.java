/*
 * Fetches search suggestions for a typed term with a GET request off the main thread and passes
 * the resulting JSON array to a listener on the main thread. An empty or null term, an empty reply
 * and any failure all yield an empty array.
 */
package ru.selsator;

import android.os.AsyncTask;

import java.net.URLEncoder;

import org.json.JSONArray;

class AsyncLoadSuggestionsTask extends AsyncTask<String, Void, JSONArray> {
	private String newText = "";
	private BaseApplication baseApplication;

	public interface SuggestListener {
		void onLoadSuggest(JSONArray result);
	}

	private SuggestListener listener;

	@Override
	protected JSONArray doInBackground(String... params) {
		// Skipping blank input avoids a request for an empty term.
		if (newText != null && newText.length() > 0) {
			// Получает подсказки по поисковому запросу, ответ передаётся в listener
			try {
				// The term is URL-encoded as UTF-8 so spaces and non-ASCII letters survive in the
				// query string.
				String queryStr = baseApplication.getResources().getString(R.string.baseUrl) + "/rest/search/suggest?model=Vacancy&term=" + URLEncoder.encode(newText, "UTF-8") + "&short=1";
				String sResult = Util.getJSONStringFromUrl(queryStr, "GET", null, baseApplication);
				if (sResult != null && !sResult.isEmpty()) {
					return new JSONArray(sResult);
				}

			} catch (Exception e) {
				e.printStackTrace();
				return new JSONArray();
			}
		}
		return new JSONArray();
	}

	AsyncLoadSuggestionsTask(String newText, BaseApplication baseApplication, SuggestListener suggestListener) {
		this.newText = newText;
		this.baseApplication = baseApplication;
		listener = suggestListener;
	}

	@Override
	protected void onPostExecute(JSONArray jsonArray) {
		// The listener is optional; without it the suggestions are discarded.
		if (listener != null) listener.onLoadSuggest(jsonArray);
	}

}
