/*
 * Shows a password recovery form inside the base activity's content frame, checks the typed email
 * and posts it to the server's sendPass endpoint. attemptPasswordRecovery is the only path from
 * the button click: it validates the email, shows a progress dialog, starts an
 * AsyncJSONObjectLoader and, in its callback, turns the JSON reply into an alert. The canAttempt
 * flag is shared by the click and the callback, so a new request can't start while one is running;
 * it is set back to true after a validation error or once the reply has been shown.
 */
package ru.selsator;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class SendPassActivity extends BaseActivity {

    /**
     * Email input. Its error is cleared at the start of each attempt and set again when validation
     * fails.
     */
    private AppCompatEditText mEmailView;
    /**
     * False from the start of an attempt until validation fails or the server reply has been
     * handled, so repeated taps are ignored.
     */
    boolean canAttempt = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflates into the inherited contentFrame instead of calling setContentView, so the base
        // layout with its toolbar stays around the form.
        View sendLayoutPass = layoutInflater.inflate(R.layout.activity_send_pass, contentFrame);

        mEmailView = (AppCompatEditText) sendLayoutPass.findViewById(R.id.email);

        Button mEmailSignInButton = (Button) sendLayoutPass.findViewById(R.id.email_sign_in_button);
        // The click listener is attached only if the layout holds the button; without it the form
        // can't be submitted.
        if (mEmailSignInButton != null) {
            mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attemptPasswordRecovery();
                }
            });
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is set in onResume, so it is applied again each time the activity returns to
        // the foreground.
        if (toolbar != null) {
            toolbar.initToolbar(getString(R.string.password_recovery), 0);
        }
    }


    private void attemptPasswordRecovery() {
        // A tap while a request is still running returns here and does nothing.
        if (!canAttempt) return;
        canAttempt = false;
        // Reset errors.
        mEmailView.setError(null);

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();


        boolean cancel = false;
        View focusView = null;

        // Check for a valid email.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.fill_required_field));
            focusView = mEmailView;
            cancel = true;
        } else if (!Util.isValidEmail(email)) {
            mEmailView.setError(getString(R.string.not_allowed_login_or_email));
            focusView = mEmailView;
            cancel = true;
        }


        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
            // No request was started, so no callback will reset the flag; it is reset here to
            // allow another try.
            canAttempt = true;
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the password recovery request.

            String url = getString(R.string.baseUrl) + "/rest/user/sendPass";

            // The login is URL-encoded before it goes into the map. If encoding throws, the map
            // stays empty and the request is still sent without a login.
            HashMap<String, String> sendParams = new HashMap<String, String>();
            try {
                sendParams.put("login", URLEncoder.encode(email, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Declared final so the callback can dismiss it when the reply arrives.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.send_email_process));
            progressDialog.show();

            AsyncJSONObjectLoader post = new AsyncJSONObjectLoader(url, baseApplication, sendParams, new AsyncJSONObjectLoader.JSONObjectListener() {
                @Override
                public void onLoadJSONObject(JSONObject jResponse) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(SendPassActivity.this);
                    String title;
                    String message;

                    // There are three outcomes. Status "success" shows a confirmation whose button
                    // goes back. Any other status shows the server's message, or an empty one,
                    // with an Ok button. A missing or null status shows a generic server error
                    // with no button.
                    if (!jResponse.isNull("status")) {
                        if (jResponse.optString("status").equals("success")) {
                            title = getString(R.string.success);
                            message = getString(R.string.email_sent_to_your_email);
                            alert.setPositiveButton(R.string.to_auth, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // Closes the dialog and runs the back action, leaving this
                                    // screen.
                                    onBackPressed();
                                }
                            });
                        } else {
                            title = getString(R.string.attention);
                            message = jResponse.optString("message", "");
                            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                        }
                    } else {
                        title = getString(R.string.server_bad_getaway);
                        message = getString(R.string.try_later);
                    }
                    alert.setTitle(title);
                    alert.setMessage(message);
                    alert.show();

                    // The spinner is dismissed and attempts are allowed again only here, after the
                    // alert is shown.
                    progressDialog.dismiss();
                    canAttempt = true;
                }
            });
            // Runs the request asynchronously. The method returns at once, and the result arrives
            // through onLoadJSONObject.
            post.execute();
        }
    }

}
