/*
 * Runs the screen for responding to a vacancy. It requires a logged-in user and reads the vacancy
 * JSON from the intent extra "vacancyString". It loads the user's resumes for that vacancy into a
 * spinner, then posts a response with the chosen resume, a comment and a subscription flag. The
 * spinner listener writes selectedResumeId and sendResponse reads it, with 0 meaning no choice.
 * onResume reuses vacancyId and vacancyJSON, which onCreate parsed.
 */
package ru.selsator;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.selsator.analytics.YandexAnalytics;

public class UserResponseActivity extends BaseActivity {

    private AppCompatEditText additionalInfo;
    private SwitchCompat subscribeCheckBox;
    /**
     * Stays "0" until the vacancy JSON supplies an "id"; onResume parses it as an int.
     */
    private String vacancyId = "0";
    /**
     * Stays 0 until the spinner reports a selection; sendResponse sends nothing while it is 0.
     */
    private int selectedResumeId;
    private View responseLayout;
    private JSONObject vacancyJSON;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Если юзер неавторизован, закрываем активити
        if (!baseApplication.user.isAuth()) {
            Intent intent = new Intent(UserResponseActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }

        responseLayout = layoutInflater.inflate(R.layout.activity_user_response, contentFrame);

        final ScrollView scrollView = responseLayout.findViewById(R.id.scrollView);
        additionalInfo = responseLayout.findViewById(R.id.additionalInfo);
        if (additionalInfo != null)
            additionalInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The scroll to the bottom runs 500 ms after the tap, on the UI thread.
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    }, 500L);
                }
            });
        subscribeCheckBox = responseLayout.findViewById(R.id.subscribeCheckBox);

        Intent intent = getIntent();

        try {
            // Any exception while parsing or wiring is caught at the end, and the screen, which
            // would have no vacancy and no working buttons, is closed.
            String vacancyString = intent.getStringExtra("vacancyString");
            vacancyJSON = new JSONObject(vacancyString);
            vacancyId = vacancyJSON.optString("id", "0");

            // Requests the user's resumes for this vacancy, with the vacancy id in the path and no
            // parameter map.
            new AsyncJSONObjectLoader(baseApplication.getString(R.string.baseUrl) + "/rest/user/responseResumes/" + vacancyId,
                    baseApplication, new AsyncJSONObjectLoader.JSONObjectListener() {
                @Override
                public void onLoadJSONObject(JSONObject jsonObject) {

                    // Nothing changes unless both "access_token" and "resumes" are present. In
                    // that case the progress bar also stays visible.
                    if (!jsonObject.isNull("access_token") && !jsonObject.isNull("resumes")) {
                        JSONArray jArray = jsonObject.optJSONArray("resumes");
                        AppCompatTextView errorTextView = responseLayout.findViewById(R.id.main_resume_title);
                        if (errorTextView == null) return;
                        if (jArray != null && jArray.length() > 0) {
                            // Slots whose array element is not an object stay null.
                            JSONObject jsons[] = new JSONObject[jArray.length()];
                            for (int i = 0; i < jArray.length(); i++) {
                                if (jArray.optJSONObject(i) != null) jsons[i] = jArray.optJSONObject(i);
                            }
                            if (responseLayout == null) return;
                            errorTextView.setVisibility(View.VISIBLE);
                            ProgressBar progressBar = responseLayout.findViewById(R.id.responsesProgressBar);
                            if (progressBar == null) return;
                            progressBar.setVisibility(View.GONE);
                            if (jsons.length > 0) {
                                String [] resumeLabels;
                                resumeLabels = new String [jsons.length];
                                int i=0;
                                // Kept parallel to resumeLabels: spinner position i maps to
                                // resume_id.get(i). For example, [{"id":"17","position":"Driver"}]
                                // gives the label "Driver" and the id "17".
                                ArrayList<String> resume_id = new ArrayList<>(jsons.length);
                                for (JSONObject json : jsons) {
                                    resumeLabels[i] = json.optString("position", "");
                                    resume_id.add(json.optString("id", ""));
                                    i++;
                                }

                                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(UserResponseActivity.this, android.R.layout.simple_spinner_item, resumeLabels);
                                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                // Спинер с выбором резюме
                                AppCompatSpinner spinner = findViewById(R.id.spinner);
                                if (spinner != null) {
                                    spinner.setAdapter(arrayAdapter);
                                    spinner.setPrompt(getString(R.string.choose_resume));
                                    spinner.setSelection(0);
                                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {  // срабатывает при выборе резюме в спинере
                                            // Converts the id string at the chosen position, e.g.
                                            // "17" to 17. sendResponse posts this value as
                                            // resumeId.
                                            selectedResumeId = Integer.parseInt(resume_id.get(position));
                                        }

                                        // If no item selected
                                        @Override
                                        public void onNothingSelected(AdapterView<?> arg0) {
                                        }
                                    });
                                }
                            } else {
                                errorTextView.setText(R.string.you_cant_response_for_this_vacancy);
                            }
                        } else {
                            // An empty or non-array "resumes" shows the can't-respond message in
                            // place of the spinner title.
                            errorTextView.setText(R.string.you_cant_response_for_this_vacancy);
                        }
                    }
                }
            }).execute();

            AppCompatButton respondButton = responseLayout.findViewById(R.id.responseButton);
            respondButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendResponse();
                }
            });

            AppCompatTextView cancelButton = responseLayout.findViewById(R.id.responseCancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel behaves like the Back key.
                    onBackPressed();
                }
            });
        } catch (Exception e) {e.printStackTrace(); finish();}
    }

    //отправка отклика
    public void sendResponse() {
        // Posts the response with the selected resume, the comment and the subscription choice.
        // The activity closes only when the server reports success. Nothing is sent before a
        // resume is selected.
        if (selectedResumeId == 0) return;
        String url = getString(R.string.baseUrl) + "/rest/vacancy/response";
        HashMap<String, String> jsonParams = new HashMap<>();
        // The token is read from the user object under "accessToken", with "" if it is absent.
        jsonParams.put("access_token", baseApplication.user.optString("accessToken", ""));
        jsonParams.put("vacancyId", vacancyId);
        jsonParams.put("resumeId", Integer.toString(selectedResumeId));
        try {
            // Only the free-text comment is URL-encoded; if encoding fails, an empty comment is
            // sent.
            jsonParams.put("Response[comment]", URLEncoder.encode(additionalInfo.getText().toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            jsonParams.put("Response[comment]", "");
        }
        jsonParams.put("Response[subscribe]", subscribeCheckBox.isChecked() ? "1" : "0");
        jsonParams.put("Response[confirm]", "1");
        jsonParams.put("Response[resume_type]", "resume");
        // The dialog is dismissed in the callback before either outcome is handled, so it never
        // stays over the alert.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Идет отправка резюме");
        progressDialog.show();
        new AsyncJSONObjectLoader(url, baseApplication, jsonParams, new AsyncJSONObjectLoader.JSONObjectListener() {
            @Override
            public void onLoadJSONObject(JSONObject jsonObject) {
                progressDialog.dismiss();
                // Only status "success" closes the screen; any other answer, including a missing
                // status, shows the alert.
                if (!jsonObject.isNull("status") && jsonObject.optString("status").equals("success")) {
                    YandexAnalytics.sendEventReply();
                    baseApplication.needScrollToTop = true; // Выставляем признак того, что нужно переместить список на верх
                    finish();
                } else {
                    Util.getAndShowAlert("Сервер не отвечает!",
                            "Попробуйте повторить попытку позже", UserResponseActivity.this);
                }
            }
        }).execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the footer favorite button on every resume using the numeric vacancy id, 0
        // when the JSON had no "id".
        Util.setFavoriteButton((AppCompatImageView) responseLayout.findViewById(R.id.favoriteFooterButton), Integer.parseInt(vacancyId), baseApplication);
        // The toolbar shows the response title together with the vacancy "name", or "" if it is
        // absent.
        if (toolbar != null)toolbar.initToolbar(getString(R.string.vacancy_response), vacancyJSON.optString("name",""), 0);
    }
}
