/*
 * Lists the phone numbers from the "phones" JSON argument, one row per entry with its optional
 * comment and, on newer devices, the last call date. Tapping a row's button opens the dialer, logs
 * analytics events and, when a vacancy id is given, saves a call-history entry. The work is spread
 * over the lifecycle: onCreate parses the arguments, onCreateView inflates the view and keeps the
 * inflater, onStart takes baseApplication, and onResume builds the rows.
 */
package ru.selsator;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.selsator.analytics.YandexAnalytics;

/*
This fragment shows a list of phones in block phone - comment
 */
@SuppressLint("InflateParams")
public class PhonesListFragment extends Fragment {

    LayoutInflater layoutInflater;
    /**
     * Stays null if the argument cannot be parsed, and then no rows are built.
     */
    private JSONArray phonesArray;
    /**
     * Used as the loop cursor and overwritten on every pass.
     */
    private JSONObject phone;
    View rootView;
    BaseApplication baseApplication;
    /**
     * "0" means no vacancy, and call history is skipped then.
     */
    String vacancyId = "0";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            String phones = args.getString("phones", "[]");
            try {
                phonesArray = new JSONArray(phones);
            } catch (Exception e) {
                e.printStackTrace();
            }

            vacancyId = args.getString("vacancyId", "0");

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Get an access to base application class
        baseApplication = ((BaseActivity) getActivity()).baseApplication;
    }


    @Override
    public void onResume() {
        super.onResume();

        LinearLayoutCompat phonesList = (LinearLayoutCompat) rootView.findViewById(R.id.resumeList);

        if (phonesArray != null && phonesArray.length() > 0) {
            // Resume can run several times, so old rows are removed before the list is rebuilt.
            phonesList.removeAllViews();
            for (int i = 0; i < phonesArray.length(); i++) {
                phone = phonesArray.optJSONObject(i);
                if (phone != null) {
                    // each button dials its own number
                    final JSONObject itemPhone = phone;
                    // Inflated with no parent, so layout parameters from the row's root are not
                    // applied.
                    View phoneItem = layoutInflater.inflate(R.layout.phones_list_item, null);
                    // Only the first row shows the top divider.
                    if (i == 0) {
                        View firstPhoneDivider = phoneItem.findViewById(R.id.firstPhoneDivider);
                        if (firstPhoneDivider != null) {
                            firstPhoneDivider.setVisibility(View.VISIBLE);
                        }
                    }

                    View phoneButton = phoneItem.findViewById(R.id.phoneButton);
                    TextView phoneText = (TextView) phoneItem.findViewById(R.id.phone);
                    TextView commentText = (TextView) phoneItem.findViewById(R.id.phoneComment);

                    if (phoneButton != null && phoneText != null) {
                        //show last call date on newer API levels
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            //get last call date
                            String callDate = Util.getLastCallDate(phone.optString("phone", ""), getContext());

                            if (!callDate.isEmpty()) {
                                AppCompatTextView phoneLastCall = (AppCompatTextView) phoneItem.findViewById(R.id.phoneLastCall);
                                phoneLastCall.setText(String.format("%s%s", getActivity().getString(R.string.you_call_number), callDate));
                                phoneLastCall.setVisibility(View.VISIBLE);
                            }
                        }

                        phoneText.setText(phone.optString("phone", ""));

                        // A row with no comment hides the comment view completely.
                        String comment = phone.optString("comment", "");
                        if (!comment.isEmpty()) {
                            commentText.setVisibility(View.VISIBLE);
                            commentText.setText(comment);
                        } else {
                            commentText.setVisibility(View.GONE);
                        }


                        phoneButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //sending event to Yandex Metrika
                                YandexAnalytics.sendEventCallPhone();

                                //add phone call history
                                if (!vacancyId.equals("0")) {
                                    try {
                                        baseApplication.addCallsHistoryItem(new JSONObject("{" +
                                                "\"id\":\"" + vacancyId + "\", " +
                                                "\"uTime\":\"" + Calendar.getInstance().getTimeInMillis() + "\"}"));
                                        Util.putStringInLocalStorage("callsHistory" + baseApplication.user.optString("id", "0"), (new JSONArray(baseApplication.callsHistory)).toString(), baseApplication);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                                Bundle params = new Bundle();
                                params.putString("vacancy_id", vacancyId);
                                firebaseAnalytics.logEvent("call_from_vacancy_view", params);

                                // ACTION_DIAL opens the dialer with the number filled in; it does
                                // not place the call.
                                String uri = "tel:" + itemPhone.optString("phone", "");
                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                intent.setData(Uri.parse(uri));
                                startActivity(intent);
                            }
                        });
                        phonesList.addView(phoneItem);
                    }

                }
            }
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_resume_list, container, false);
        // Kept for onResume, which inflates the rows later.
        layoutInflater = inflater;

        return rootView;
    }
}
