/*
 * Runs the sign-up screen: it collects an email, a password and a full name, asks the server
 * whether the email is free, checks the fields locally, then posts the registration. On success it
 * stores the returned tokens and opens FirstRunActivity. The editor actions and the register
 * button all lead to attemptRegistration. While the email is unconfirmed, that method hands off to
 * checkEmail with needLogin true, and the check's callback sets emailIsChecked and calls
 * attemptRegistration again. registerTask blocks a second registration while one is running, and
 * showProgress swaps the form and the spinner for the length of the request.
 */
package ru.selsator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

import ru.selsator.analytics.YandexAnalytics;

public class UserRegisterActivity extends BaseActivity {
    /**
     * Non-null only while a registration request is running: attemptRegistration returns at once
     * in that case, and the response callback sets it back to null.
     */
    private AsyncJSONObjectLoader registerTask = null;
    /**
     * Holds the running email check and is set back to null when the server answers.
     */
    private AsyncJSONObjectLoader checkEmailLoader;

    // UI references.
    private AppCompatEditText emailView;
    private AppCompatEditText passwordView;
    private AppCompatEditText fioView;

    private View registerFormView;
    private View progressView;
    private View registerLayout;
    /**
     * Becomes true only after the server answers status "0" for an email check, and false after
     * any other answer. attemptRegistration does no local validation until it is true.
     */
    private boolean emailIsChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates into the contentFrame provided by BaseActivity, so the findViewById lookups
        // below find views of this layout.
        registerLayout = layoutInflater.inflate(R.layout.activity_register, contentFrame);
        // Set up the registration form.
        emailView = (AppCompatEditText) findViewById(R.id.email);

        passwordView = (AppCompatEditText) findViewById(R.id.password);
        fioView = (AppCompatEditText) findViewById(R.id.fio);

        // The IME action R.id.login, or IME_NULL for the enter key, submits the form from the
        // password field.
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptRegistration();
                    return true;
                }
                return false;
            }
        });

        // Что сделать после ввода емейла
        emailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Passes needLogin false, so a free email only moves focus to the password field
                // and does not submit the form.
                if ((id == R.id.checkEmail || id == EditorInfo.IME_NULL) && textView != null) {
                    checkEmail(textView.getText().toString(), false);
                    return true;
                } else
                    return false;
            }
        });

        // Что сделать после ввода ФИО
        fioView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptRegistration();
                    return true;
                }
                return false;
            }
        });

        // The null check lets the layout omit the button without a crash.
        AppCompatButton registerButton = (AppCompatButton) findViewById(R.id.registerButton);
        if (registerButton != null) {
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    YandexAnalytics.sendClickRegistration();
                    attemptRegistration();
                }
            });
        }

        registerFormView = findViewById(R.id.registerForm);
        progressView = findViewById(R.id.register_progress);

    }

    @Override
    public void onResume() {
        super.onResume();
        if (toolbar != null) toolbar.initToolbar(getString(R.string.register), 0);
    }

    /**
     * An email that fails the local format check gets an error mark and no request is sent.
     * Otherwise the encoded address goes to checkEmail as "addr". The callback clears the error
     * and, on status "0", sets emailIsChecked and either continues registration (needLogin) or
     * focuses the password. Any other answer marks the email as taken.
     */
    private void checkEmail(final String email, final boolean needLogin) {

        if (!Util.isValidEmail(email)) {
            emailView.setError(getString(R.string.wrong_email));
        } else {

            //формируем параметры запроса
            HashMap<String, String> jsonParams = new HashMap<>();
            // If encoding throws, the exception is only logged and the request is still sent
            // without "addr".
            try {
                jsonParams.put("addr", URLEncoder.encode(email, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            checkEmailLoader = new AsyncJSONObjectLoader(getString(R.string.baseUrl) + "/rest/user/checkEmail", baseApplication, jsonParams, new AsyncJSONObjectLoader.JSONObjectListener() {
                @Override
                public void onLoadJSONObject(JSONObject jsonObject) {
                    emailView.setError(null);
                    checkEmailLoader = null;
                    // With a missing status, optString returns the "" default, which fails the
                    // equals("0") test, so the answer counts as "email taken".
                    if (!jsonObject.optString("status", "").isEmpty() && jsonObject.optString("status", "").equals("0")) {
                        emailIsChecked = true;
                        if (needLogin) {
                            attemptRegistration();
                        } else {
                            passwordView.requestFocus();
                        }
                    } else {
                        emailIsChecked = false;
                        emailView.setError("Такой email уже используется");
                    }
                }
            });
            checkEmailLoader.execute();
        }

    }

    /**
     * Order of gates: a request already in flight ends the call; then an unconfirmed email starts
     * a server check and ends the call; only then are the local checks done and the request sent.
     * Any exception is caught at the end and only logged.
     */
    private void attemptRegistration() {
        try {
            if (registerTask != null) {
                return;
            }

            // Reset errors.
            emailView.setError(null);
            passwordView.setError(null);

            // Store values at the time of the registration attempt.
            final String email = emailView.getText().toString();
            final String password = passwordView.getText().toString();
            final String fio = fioView.getText().toString();

            // The server check calls this method again with needLogin true, so the values read
            // above are read afresh on that second pass.
            if (!emailIsChecked) {
                checkEmail(email, true);
                return;
            }

            // Each failing check overwrites focusView, so focus goes to the last failing field in
            // the order password, email, name. With all three empty, the name field gets focus.
            boolean cancel = false;
            View focusView = null;

            // Check for a valid password.
            if (TextUtils.isEmpty(password)) {
                passwordView.setError(getString(R.string.fill_required_field));
                focusView = passwordView;
                cancel = true;
            } else if (!isPasswordValid(password)) {
                passwordView.setError(getString(R.string.more_4_symbols));
                focusView = passwordView;
                cancel = true;
            }

            // Check for a valid email address.
            if (TextUtils.isEmpty(email)) {
                emailView.setError(getString(R.string.fill_required_field));
                focusView = emailView;
                cancel = true;
            } else if (!Util.isValidEmail(email)) {
                emailView.setError(getString(R.string.not_allowed_login_or_email));
                focusView = emailView;
                cancel = true;
            }

            // Check the name field: at least two words
            if (TextUtils.isEmpty(fio)) {
                fioView.setError(getString(R.string.fill_required_field));
                focusView = fioView;
                cancel = true;
            } else {
                // Splitting on runs of whitespace turns "Ivan  Petrov" into two parts, which
                // passes, while "Ivan" gives one part and fails.
                String[] fioArray = fio.split("\\s+");
                if (fioArray.length < 2) {
                    fioView.setError(getString(R.string.enter_name));
                    focusView = fioView;
                    cancel = true;
                }

            }

            // Every branch that sets cancel also sets focusView, so focusView is non-null here.
            if (cancel) {
                // There was an error; don't attempt registration and focus the
                // last form field with an error.
                focusView.requestFocus();
            } else {
                // Show a progress spinner, and kick off a background task to
                // perform the user registration attempt.
                showProgress(true);

                //формируем параметры запроса
                HashMap<String, String> jsonParams = new HashMap<>();
                // If encoding throws, the exception is only logged and the request goes out
                // without the missing entries.
                try {
                    jsonParams.put("email", URLEncoder.encode(email, "UTF-8"));
                    jsonParams.put("password", URLEncoder.encode(password, "UTF-8"));
                    jsonParams.put("fio", URLEncoder.encode(fio, "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // registerTask is assigned before execute, so further taps during the request
                // return early at the top of attemptRegistration.
                registerTask = new AsyncJSONObjectLoader(getString(R.string.baseUrl) + "/rest/user/registerApplicant", baseApplication, jsonParams, new AsyncJSONObjectLoader.JSONObjectListener() {
                    @Override
                    public void onLoadJSONObject(JSONObject jsonObject) {
                        // Cleared first so that a failed attempt can be retried.
                        registerTask = null;
                        showProgress(false);

                        // Если все прошло успешно
                        if (jsonObject.isNull("error") && !jsonObject.isNull("access_token") && !jsonObject.isNull("refresh_token")) {
                            YandexAnalytics.sendEventRegistration();
                            baseApplication.user.setAccessToken(jsonObject.optString("access_token"));
                            baseApplication.user.setRefreshToken(jsonObject.optString("refresh_token"));
                            Util.putStringInLocalStorage("user", "", getBaseContext());
                            new AsyncAppRegisterTask(baseApplication).execute();
                            // firstRun is set before FirstRunActivity starts, and finish removes
                            // this screen so that Back does not return to it.
                            baseApplication.firstRun = true;
                            Intent intent_start = new Intent(UserRegisterActivity.this, FirstRunActivity.class);
                            startActivity(intent_start);
                            finish();
                        } else if (!jsonObject.isNull("error")) {
                            // показываем ошибки регистрации
                            if (jsonObject.optString("error").equals("401")) {
                                passwordView.setError(getString(R.string.not_allowed_login_or_email));
                                passwordView.requestFocus();
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(UserRegisterActivity.this);
                                builder.setTitle(getString(R.string.register));
                                builder.setMessage(getString(R.string.register_failed));
                                builder.setPositiveButton(getString(R.string.redirect_to_main),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Intent intentMain = new Intent(UserRegisterActivity.this, MainActivity.class);
                                                // FLAG_ACTIVITY_CLEAR_TOP closes the activities
                                                // above MainActivity when it is already in the task.
                                                intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intentMain);
                                                dialog.cancel();
                                            }
                                        });
                                builder.setNegativeButton(getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                builder.create();
                                builder.show();
                            }
                        }


                    }
                });
                registerTask.execute();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The limit is strictly greater than 4, so a password needs at least 5 characters.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }

    /**
     * Shows the progress UI and hides the registration form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // The visibility is switched at once and again in onAnimationEnd, so the final state
            // holds even after the fade.
            registerFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            registerFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    registerFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            // The spinner is made visible first so that its fade from the current alpha toward 1
            // can be seen.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            // Without the animator APIs the two views swap visibility at once.
            registerFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

}
