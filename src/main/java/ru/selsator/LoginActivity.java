/*
 * Login screen that checks the e-mail and password on the device, sends them with
 * AsyncUserLoginTask and acts on the JSON reply. attemptLogin is reached from the password field's
 * editor action and from the sign-in button; loginTask is set while a request runs and cleared in
 * both listener callbacks, which is what lets a later tap send again. A reply with both tokens
 * stores them, starts app registration and hands over to FirstRunActivity; a "401" error marks the
 * password field; anything else shows an alert.
 */
package ru.selsator;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Login form: e-mail and password go to /rest/user/login. On success the tokens are stored and the
 * user goes to FirstRunActivity, which opens returnActivityClass (with returnBundle) or MainActivity.
 */
public class LoginActivity extends BaseActivity {
    /**
     * Non-null while a login request is in flight, so repeated taps send only one request.
     */
    private AsyncUserLoginTask loginTask = null;

    /**
     * Both fields are found in onCreate and read again by attemptLogin on every attempt.
     */
    private AppCompatEditText emailView;
    private AppCompatEditText passwordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The left-menu button comes from the base layout and may be absent, hence the null check
        // before it is highlighted as the current screen.
        View loginLeftMenuButton = findViewById(R.id.loginLeftMenuButton);
        if (loginLeftMenuButton != null)
            loginLeftMenuButton.setBackgroundResource(R.color.colorOrange);

        // inflate with a non-null parent attaches the form and returns that parent, so loginLayout
        // is contentFrame itself and the lookups below search within it.
        View loginLayout = layoutInflater.inflate(R.layout.activity_login, contentFrame);

        emailView = (AppCompatEditText) loginLayout.findViewById(R.id.email);
        passwordView = (AppCompatEditText) loginLayout.findViewById(R.id.password);

        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // R.id.login is the keyboard action the form sets for the password field; IME_NULL
                // is what a hardware Enter key sends. Either one starts a login and is consumed by
                // returning true; other actions keep their default handling.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        loginLayout.findViewById(R.id.email_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // Восстановление пароля: его кнопка "to_auth" возвращает сюда
        loginLayout.findViewById(R.id.sendPassButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The login screen is not finished, so it stays under the recovery screen and is
                // there again when that one closes.
                startActivity(new Intent(LoginActivity.this, SendPassActivity.class));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume, so it is shown again when the user comes back from
        // password recovery.
        if (toolbar != null) toolbar.initToolbar(getString(R.string.to_auth), 0);
    }

    @Override
    public void onBackPressed() {
        // Вход отменён: экран, ждавший входа (returnActivityClass), при следующем входе не открываем
        baseApplication.returnActivityClass = null;
        baseApplication.returnBundle = null;
        super.onBackPressed();
    }

    /**
     * Runs on the main thread, so the loginTask check and its assignment further down cannot
     * interleave; a second tap while a request is in flight does nothing.
     */
    private void attemptLogin() {
        if (loginTask != null) {
            return;
        }

        // Reset errors.
        emailView.setError(null);
        // Clearing old errors first means a field fixed since the last try no longer shows its
        // message.
        passwordView.setError(null);

        final String email = emailView.getText().toString();
        final String password = passwordView.getText().toString();

        // cancel and focusView gather every failed check, so all the errors are shown in one pass
        // and focus goes to a single field.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            passwordView.setError(getString(R.string.fill_required_field));
            focusView = passwordView;
            cancel = true;
        } else if (password.length() <= 4) {
            passwordView.setError(getString(R.string.more_4_symbols));
            focusView = passwordView;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            // The e-mail is checked after the password, so when both fields fail, focusView ends
            // up on the e-mail field, the higher one on the form.
            emailView.setError(getString(R.string.fill_required_field));
            focusView = emailView;
            cancel = true;
        } else if (!Util.isValidEmail(email)) {
            emailView.setError(getString(R.string.not_allowed_login_or_email));
            focusView = emailView;
            cancel = true;
        }

        if (cancel) {
            // focusView is set on every branch that sets cancel, so it cannot be null here.
            focusView.requestFocus();
            return;
        }

        // The dialog is dismissed in both onLogin and onCancel, so it never stays up after the
        // task ends.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.login_process));
        progressDialog.show();

        // AsyncUserLoginTask URL-encodes the values itself.
        loginTask = new AsyncUserLoginTask(email, password, "", baseApplication, new AsyncUserLoginTask.LoginListener() {
            @Override
            public void onLogin(JSONObject jsonObject) {
                // Clearing the task first re-enables attemptLogin on every outcome, including the
                // failures below.
                loginTask = null;
                progressDialog.dismiss();

                // Если все прошло успешно
                if (jsonObject.isNull("error") && !jsonObject.isNull("access_token") && !jsonObject.isNull("refresh_token")) {
                    baseApplication.user.setAccessToken(jsonObject.optString("access_token"));
                    baseApplication.user.setRefreshToken(jsonObject.optString("refresh_token"));
                    // Resets the locally stored "user" entry to an empty string, the same step
                    // AppTestCase.logIn takes after a login.
                    Util.putStringInLocalStorage("user", "", getBaseContext());
                    // The registration task is started and not waited for, so the next screen
                    // opens without its result.
                    new AsyncAppRegisterTask(baseApplication).execute();
                    // No extras: FirstRunActivity then opens returnActivityClass with returnBundle.
                    baseApplication.firstRun = true;
                    startActivity(new Intent(LoginActivity.this, FirstRunActivity.class));
                    // Finishing removes the form from the back stack, so Back on the next screen
                    // does not return to it.
                    finish();
                } else if (jsonObject.optString("error").equals("401")) {
                    passwordView.setError(getString(R.string.not_allowed_login_or_email));
                    passwordView.requestFocus();
                } else {
                    // Any other error, or no answer from the server.
                    AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
                    alert.setTitle(getString(R.string.to_auth));
                    alert.setMessage(getString(R.string.login_failed));
                    // A null listener on the button only dismisses the alert, leaving the form as
                    // it was for another try.
                    alert.setPositiveButton("Ok", null);
                    alert.show();
                }
            }

            @Override
            public void onCancel() {
                // A cancelled task gets neither tokens nor a message; the form just becomes usable
                // again.
                loginTask = null;
                progressDialog.dismiss();
            }
        });
        // The endpoint is the baseUrl string resource plus the login path, so pointing baseUrl
        // elsewhere (as the tests do) needs no change here.
        loginTask.execute(getString(R.string.baseUrl) + "/rest/user/login");
    }
}
