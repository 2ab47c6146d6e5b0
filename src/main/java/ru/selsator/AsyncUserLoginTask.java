/*
 * Posts login credentials, the app's token and version code to the URL given as the first execute
 * argument, then passes the parsed JSON reply to a listener on the main thread.
 */
package ru.selsator;

import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class AsyncUserLoginTask extends AsyncTask<String, Void, JSONObject> {

	private final String mEmail;
	private final String mPassword;
	private final String mAuthKey;
	private final BaseApplication baseApplication;
	private LoginListener listener;

	interface LoginListener {
		void onLogin(JSONObject object);

		void onCancel();
	}
	AsyncUserLoginTask(String email, String password, String authKey, BaseApplication baseApplication, LoginListener listener) {
		mEmail = email;
		mPassword = password;
		mAuthKey = authKey;
		this.baseApplication = baseApplication;
		this.listener = listener;
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		// An exception while filling this map is only printed; the request still goes out with the
		// entries added so far.
		HashMap<String, String> map = new HashMap<String, String>();

		try {
			map.put("username", URLEncoder.encode(mEmail, "UTF-8"));
			map.put("password", URLEncoder.encode(mPassword, "UTF-8"));
			map.put("authKey", URLEncoder.encode(mAuthKey, "UTF-8"));

			PackageInfo pInfo = baseApplication.getPackageManager().
					getPackageInfo(baseApplication.getPackageName(), 0);
			String token = baseApplication.appToken;
			// A missing token is sent as an empty app_id.
			if (token == null || token.isEmpty()) {
				token = "";
			}
			map.put("app_id", token);
			map.put("app_type", "android");
			map.put("app_version", Integer.toString(pInfo.versionCode));

		} catch (Exception e) {
			e.printStackTrace();
		}

		String result = Util.getJSONStringFromUrl(params[0], "POST", map, baseApplication);
		JSONObject jObject;
		try {
			// An unparseable reply becomes an empty JSONObject, so onLogin always gets a non-null
			// object.
			jObject = new JSONObject(result);
		} catch (Exception e) {
			jObject = new JSONObject();
		}
		return jObject;
	}

	@Override
	protected void onPostExecute(final JSONObject resp) {
		listener.onLogin(resp);
	}

	@Override
	protected void onCancelled() {
		// Called instead of onPostExecute once the task is cancelled.
		listener.onCancel();
	}
}
