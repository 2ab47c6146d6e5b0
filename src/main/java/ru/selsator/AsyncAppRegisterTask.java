/*
 * Registers the app installation with the server in the background by posting the app token,
 * platform, version code and, when the user is signed in, their access token. The response is
 * ignored and nothing is reported back.
 */
package ru.selsator;

import android.os.AsyncTask;

import java.util.HashMap;

class AsyncAppRegisterTask extends AsyncTask<String, Void, Void> {
	BaseApplication baseApplication;

	@Override
	protected Void doInBackground(String... params) {
		// Offline devices skip the request entirely, so no registration attempt is made or
		// retried.
		if (!baseApplication.isOnline) return null;
		try {
			String appId = baseApplication.appToken;
			if (appId == null || appId.isEmpty()) {
				// A missing token is sent as an empty app_id rather than omitted.
				appId = "";
			}
			HashMap<String, String> postParams = new HashMap<>();
			if (baseApplication.user !=null && baseApplication.user.isAuth()) postParams.put("access_token", baseApplication.user.getString("accessToken"));
			postParams.put("app_id", appId );
			postParams.put("app_type", "android");
			// The version code comes from the package manager. A lookup failure here, like any
			// other failure, ends in the empty catch below.
			postParams.put("app_version", Integer.toString(baseApplication.getPackageManager().getPackageInfo(baseApplication.getPackageName(), 0).versionCode));
			Util.getJSONStringFromUrl(baseApplication.getString(R.string.baseUrl) + "/rest/user/registerApp", "POST", postParams, baseApplication);
		} catch (Exception e) {
		}
		return null;
	}

	AsyncAppRegisterTask(BaseApplication baseApplication) {
		this.baseApplication = baseApplication;
	}
}
