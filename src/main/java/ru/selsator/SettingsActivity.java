/*
 * Shows a settings screen with one switch that turns pushes for vacancies matching the user's
 * resume on or off. The switch starts from user.settings.pushes.vacanciesByResume, which is true
 * when absent. Each change writes the new value into the in-memory user object and posts the whole
 * settings object as JSON. The settings and pushes objects read in onCreate are the same ones the
 * switch listener later changes.
 */
package ru.selsator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends BaseActivity {

    private JSONObject settings;
    AsyncJSONObjectLoader setSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View settingsLeftMenuButton = findViewById(R.id.settingsLeftMenuButton);
        if (settingsLeftMenuButton != null) {
            // Highlights this screen's entry in the left menu.
            settingsLeftMenuButton.setBackgroundResource(R.color.colorOrange);
        }

        // A user who exists but is not authenticated is sent to MainActivity, but onCreate still
        // goes on to build this screen.
        if (baseApplication.user!=null && !baseApplication.user.isAuth()) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }

        View settingsLayout = layoutInflater.inflate(R.layout.settings_activity, contentFrame);

        // subscribe to push messages
        SwitchCompat pushSubscribeCheckBox = (SwitchCompat) settingsLayout.findViewById(R.id.pushSubscribeCheckBox);
        // Missing settings become an empty object, so the put calls below have a target.
        settings = baseApplication.user.optJSONObject("settings");
        if (settings == null) settings = new JSONObject();

        final JSONObject pushes;
        if (!settings.isNull("pushes")) pushes = settings.optJSONObject("pushes");
        else pushes = new JSONObject();

        boolean vacanciesByResume = pushes.optBoolean("vacanciesByResume", true);
        try {
            // Writes the default back, so a missing flag is stored as true in pushes.
            pushes.put("vacanciesByResume", vacanciesByResume);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pushSubscribeCheckBox.setChecked(vacanciesByResume);
        pushSubscribeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean checked) {

                String url = getString(R.string.baseUrl) + "/rest/user/settings/";

                final HashMap<String, String> params = new HashMap<String, String>();
                try {
                    // Changes pushes, settings and the user object in place before sending, so the
                    // local state has changed before the request starts.
                    pushes.put("vacanciesByResume", checked);
                    settings.put("pushes", pushes);
                    baseApplication.user.put("settings", settings);

                    params.put("settings", settings.toString());
                } catch (Exception e) {
                    // If building the parameters throws, no request is sent for this change.
                    return;
                }

                // The reply is not used. The field keeps only the most recently started loader.
                setSettings = new AsyncJSONObjectLoader(url, baseApplication, params, "POST", new AsyncJSONObjectLoader.JSONObjectListener() {
                    @Override
                    public void onLoadJSONObject(JSONObject jResponse) {
                    }
                });
                setSettings.execute();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (toolbar != null) {
            toolbar.initToolbar(getString(R.string.settings), 0);
        }
    }
}
