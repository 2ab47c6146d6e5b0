/*
 * Binds one resume card and wires its buttons. fillLayout stores the model and its id in fields
 * and reads the shared status table from the application of the hosting BaseActivity. It then
 * fills the avatar, position, name, counters and click handlers. fillStatus draws the current
 * visibility status and sets up the expandable drop-down and the status picker. The listeners read
 * resumeId, statuses, vbrCounter and the counter views when they fire, so fillLayout must run
 * first, and the view's context must be a BaseActivity because it is cast to one throughout.
 */
package ru.selsator;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.github.aakira.expandablelayout.ExpandableLayoutListener;
import com.github.aakira.expandablelayout.ExpandableLinearLayout;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfFilledResumeListItemLinearLayout extends LinearLayoutCompat {

    /**
     * Id of the bound resume, read by the click listeners at click time; it stays "0" until
     * fillLayout runs.
     */
    String resumeId = "0";
    /**
     * Selectable statuses keyed by the value that is saved as "show_type". Each entry is a status
     * object of the kind fillStatus draws.
     */
    JSONObject statuses;
    /**
     * Vacancy count from the model. The drop-down listener reads it on close to decide whether the
     * top badge comes back.
     */
    int vbrCounter = 0;
    /**
     * The same count is shown twice; the top badge is only visible while the drop-down is closed.
     */
    TextView vbrCounterLayout;
    TextView vbrCounterTopLayout;
    ResumeModel resume;

    public SelfFilledResumeListItemLinearLayout(Context context) {
        super(context);
    }

    public SelfFilledResumeListItemLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelfFilledResumeListItemLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void fillLayout(ResumeModel data) {
        resume = data;
        resumeId = data.optString("id", "0");
        // fillStatus runs only when the application has statuses loaded; otherwise the status area
        // keeps what it showed before.
        statuses = ((BaseActivity) getContext()).baseApplication.statuses;
        if (statuses != null) {
            fillStatus(data.optJSONObject("currentShowSwitchLabel"));
        }

        String avatarUrl = data.optString("avatarUrl", "");

        DownloadableImageView avatar = (DownloadableImageView)findViewById(R.id.applicantAvatar);
        View imageDownloadProgressBar = findViewById(R.id.imageDownloadProgressBar);
        // A relative avatar path is joined to the baseUrl string resource. An empty path shows the
        // launcher icon and hides the progress bar.
        if (!avatarUrl.isEmpty()) {
            imageDownloadProgressBar.setVisibility(VISIBLE);
            avatar.downloadImage(getContext().getString(R.string.baseUrl) + avatarUrl);
        } else {
            avatar.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            imageDownloadProgressBar.setVisibility(GONE);
        }

        TextView resumePosition = (TextView)findViewById(R.id.resumePosition);
        String position = data.optString("position", "");
        // An empty position marks a draft, so the draft label is shown instead.
        resumePosition.setText(position.isEmpty() ? getContext().getString(R.string.draft) : position);

        TextView applicantName = (TextView)findViewById(R.id.applicantName);
        applicantName.setText(data.optString("name", ""));

        TextView actionTimeString = (TextView)findViewById(R.id.actionTimeString);

        vbrCounter = data.optInt("vbrCounter", 0);

        vbrCounterLayout = (TextView)findViewById(R.id.vacanciesByResumeCounter);
        vbrCounterTopLayout = (TextView)findViewById(R.id.vacanciesByResumeCounterTop);
        // "%,d" groups digits in the default locale, so 12345 shows as "12,345" in English. With
        // no vacancies the inner badge goes INVISIBLE and keeps its space, while the top badge
        // goes GONE and frees it.
        if (vbrCounter > 0) {
            vbrCounterLayout.setText(String.format(Locale.getDefault(), "%,d", vbrCounter));
            vbrCounterTopLayout.setText(String.format(Locale.getDefault(), "%,d", vbrCounter));
            vbrCounterTopLayout.setVisibility(View.VISIBLE);
            vbrCounterLayout.setVisibility(View.VISIBLE);
        } else {
            vbrCounterLayout.setVisibility(View.INVISIBLE);
            vbrCounterTopLayout.setVisibility(View.GONE);
        }
        View vacanciesByResumeButton = findViewById(R.id.vacanciesByResumeButton);
        JSONObject vbrFilter = data.optJSONObject("vbrFilter");
        // The search button gets a handler only when the model has a vbrFilter with a non-empty
        // searchQuery. The search screen receives just the resume id.
        if (vacanciesByResumeButton != null && vbrFilter != null && !vbrFilter.optString("searchQuery", "").isEmpty()) {
            vacanciesByResumeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent vacancySearchIntent = new Intent(getContext(), VacancySearchActivity.class);
                    vacancySearchIntent.putExtra("resumeId", resumeId);
                    getContext().startActivity(vacancySearchIntent);
                }
            });
        }

        View editButton = findViewById(R.id.editButton);
        if (editButton != null) {
            editButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The keyboard is hidden before the edit form opens.
                    Util.hideKeyboard(((Activity)getContext()).getWindow().getDecorView().getWindowToken(), getContext());

                    Intent showResumeEdit = new Intent(getContext(), ResumeFormActivity.class);
                    showResumeEdit.putExtra("resumeId", resumeId);
                    getContext().startActivity(showResumeEdit);
                }
            });
        }

        final View updateTimeButton = findViewById(R.id.updateTimeButton);
        final View optionalWrapper = findViewById(R.id.optionalWrapper);
        updateTimeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The task is given the resume id and the application. Its callback writes the
                // returned time into this row's text view.
                new AsyncUpdateResumeDateTask(resumeId, ((BaseActivity) getContext()).baseApplication, new AsyncUpdateResumeDateTask.DateTimeListener() {
                    @Override
                    public void onLoadDateTime(String dateTime) {
                        // The time view is looked up inside updateTimeButton, so it must be a
                        // child of that button.
                        TextView actionTimeView = (TextView) updateTimeButton.findViewById(R.id.actionTimeString);
                        actionTimeView.setText(dateTime);
                        // The list is refilled from the cached resumes, so the cache gets the date too.
                        ResumeModel cached = ((BaseActivity) getContext()).baseApplication.resumes.get(resumeId);
                        if (cached != null) {
                            try {
                                cached.put("actionTimeString", dateTime);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).execute();
            }
        });

        actionTimeString.setText(data.optString("actionTimeString", ""));
        // Any "is_created" value other than "0" shows the update button and the optional block; a
        // missing key counts as "0".
        if (!data.optString("is_created", "0").equals("0")) {
            optionalWrapper.setVisibility(VISIBLE);
            updateTimeButton.setVisibility(VISIBLE);
        } else {
            optionalWrapper.setVisibility(GONE);
            updateTimeButton.setVisibility(GONE);
        }

        applicantName.setText(data.optString("name", ""));
    }

    /**
     * Draws one status object and wires the drop-down. It is called from fillLayout and again when
     * the user picks a status. setOnClickListener replaces the wrapper's earlier listener instead
     * of adding one.
     */
    public void fillStatus(JSONObject status) {
        // A null status leaves the card unchanged.
        if (status == null) {
            return;
        }
        final View wrapper = findViewById(R.id.resumeListItemWrapper);
        final ExpandableLinearLayout dropDown = (ExpandableLinearLayout)findViewById(R.id.dropDownList);
        wrapper.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dropDown.toggle();
            }
        });
        // The top counter hides while the list opens and comes back on close only when the count
        // is positive. While open, the wrapper takes focus; once closed, it can no longer be
        // focused.
        dropDown.setListener(new ExpandableLayoutListener() {
            @Override
            public void onAnimationStart() {

            }

            @Override
            public void onAnimationEnd() {

            }

            @Override
            public void onPreOpen() {
                // On the first run this listener is set before fillLayout assigns
                // vbrCounterTopLayout, but it only fires on a toggle, and by then the field is
                // set.
                vbrCounterTopLayout.setVisibility(GONE);
            }

            @Override
            public void onPreClose() {
                if (vbrCounter > 0) {
                    vbrCounterTopLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onOpened() {
                wrapper.setFocusable(true);
                wrapper.setFocusableInTouchMode(true);
                wrapper.requestFocus();
            }

            @Override
            public void onClosed() {
                wrapper.setFocusable(false);
                wrapper.setFocusableInTouchMode(false);
            }
        });

        AppCompatTextView statusLabel = (AppCompatTextView)findViewById(R.id.statusLabel);
        statusLabel.setText(status.optString("label", ""));

        TextView statusDescription = (TextView)findViewById(R.id.statusDescription);
        statusDescription.setText(Util.fromHtml(status.optString("description", "")));

        final View statusButton = findViewById(R.id.statusButton);

        // Any icon other than "icon-unlock" shows the visibility-off drawable.
        int icon = R.drawable.ic_visibility_off_24dp;
        switch (status.optString("icon", "")) {
            case "icon-unlock":
                icon = R.drawable.ic_visibility_24dp;
                break;

            default:
                break;
        }


        // A colorClass outside these four leaves the wrapper background and the label color as
        // they were.
        switch (status.optString("colorClass", "")) {
            case "red-":
                wrapper.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.status_background_red));
                statusLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.status_red));
                break;

            case "green-":
                wrapper.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.status_background_green));
                statusLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.status_green));
                break;

            case "blue-":
                wrapper.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.status_background_blue));
                statusLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.status_blue));
                break;

            case "orange-":
                wrapper.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.status_background_orange));
                statusLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.status_orange));
                break;
        }

        AppCompatImageView statusIcon = (AppCompatImageView)findViewById(R.id.statusIcon);
        statusIcon.setImageResource(icon);

        // Only statuses with "option" true show the chevron and open the picker on tap.
        if (status.optBoolean("option", false)) {
            AppCompatImageView statusChevron = (AppCompatImageView)findViewById(R.id.statusChevron);
            statusChevron.setVisibility(View.VISIBLE);

            statusButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (statuses == null) {
                        return;
                    }
                    // Labels and keys are filled in parallel, in the table's iteration order, so
                    // the tapped index maps back to its key. A value that is not an object is
                    // skipped.
                    CharSequence[] items = new CharSequence[statuses.length()];
                    final String[] keys = new String[statuses.length()];
                    int index = 0;

                    for(Iterator<String> iter = statuses.keys(); iter.hasNext();) {
                        String key = iter.next();
                        try {
                            items[index] = statuses.getJSONObject(key).optString("label");
                            keys[index] = key;
                            index++;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getContext().getString(R.string.choose_status))
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // An empty id means there is no cached resume to update.
                                    if (resumeId.isEmpty()) {
                                        return;
                                    }
                                    // Picking an item redraws the status at once, stores the key
                                    // as "show_type" on the cached model, and asks the activity to
                                    // save it.
                                    fillStatus(statuses.optJSONObject(keys[which]));
                                    ResumeModel resumeModel = ((BaseActivity) getContext()).baseApplication.resumes.get(resumeId);
                                    try {
                                        resumeModel.put("show_type", keys[which]);

                                        ((BaseActivity) getContext()).trySaveResume(resumeModel);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    builder.create().show();
                }
            });
        }
    }
}
