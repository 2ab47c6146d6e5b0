/*
 * Sends a fire-and-forget POST that toggles the favorite state of one vacancy on the server,
 * including the access token when the user is signed in. The response and any failure are ignored,
 * so callers get no confirmation of the new state.
 */
package ru.selsator;

import android.os.AsyncTask;

import java.util.HashMap;

class AsyncToggleFavorite extends AsyncTask<String, Void, Void> {
	BaseApplication baseApplication;
	private Integer vacancyId;

	AsyncToggleFavorite(BaseApplication baseApplication, Integer vacancyId) {
		this.baseApplication = baseApplication;
		this.vacancyId = vacancyId;
	}

	@Override
	protected Void doInBackground(String... params) {
		HashMap<String, String> postParams = new HashMap<>();
		try {
			if (baseApplication.user.isAuth()) {
				postParams.put("access_token", baseApplication.user.getString("accessToken"));
			}
			// без обработки ответа
			Util.getJSONStringFromUrl(baseApplication.getString(R.string.baseUrl) + "/rest/user/toggleFavorite/" + Integer.toString(vacancyId), "POST", postParams, baseApplication);
		} catch (Exception e) {
		}
		return null;
	}
}
