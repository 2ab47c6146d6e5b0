/*
 * Binds one vacancy row from a JSON object. fillLayout first branches on "isShow". Visible
 * vacancies get a horizontal strip of photo thumbnails and a yellow or white background by
 * "isExclusive"; hidden ones get the strip hidden, a grey background and a not-actual label in
 * place of the salary. Both paths then set the title, company and city, salary and time, and the
 * favorite icon goes through Util.setFavoriteButton with the numeric id and the application.
 */
package ru.selsator;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelfFilledVacancyLinearLayout extends LinearLayoutCompat {
    public SelfFilledVacancyLinearLayout(Context context) {
        super(context);
    }

    public SelfFilledVacancyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelfFilledVacancyLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void fillLayout(JSONObject data, BaseApplication baseApplication) {
        View vacancyListItemWrapper = findViewById(R.id.vacancyListItemWrapper);
        boolean isShow = data.optBoolean("isShow", false);
        if (isShow) {
            // add photos
            View photoGuideFrameScroller = findViewById(R.id.photoGuideFrameScroller);
            LinearLayoutCompat photoGuideFrame = null;
            if (photoGuideFrameScroller != null) {
                photoGuideFrame = (LinearLayoutCompat) photoGuideFrameScroller.findViewById(R.id.photoGuideFrame);
            }
            if (photoGuideFrame != null) {
                // Thumbnails from the previous binding are removed first, so reuse does not pile
                // them up.
                photoGuideFrame.removeAllViews();
                // "isPhotoShowed" may come as a number or as a boolean. optInt reads numbers and
                // numeric strings, and optBoolean reads true, so both are checked; the strip shows
                // only when there is also a non-empty "photos" array.
                if (((data.optInt("isPhotoShowed", 0) > 0) || (data.optBoolean("isPhotoShowed", false))) && !data.isNull("photos") && (data.optJSONArray("photos").length() > 0)) {
                    JSONArray photos = data.optJSONArray("photos");
                    for (int j = 0; j < photos.length(); j++) {
                        JSONObject photo = photos.optJSONObject(j);
                        // A photo is skipped when its "image" object is missing or has an empty
                        // name.
                        if ((photo != null) && (!photo.isNull("image"))
                                && (!photo.optJSONObject("image").optString("name", "").isEmpty())) {
                            LinearLayoutCompat photoImage = (LinearLayoutCompat) View.inflate(getContext(), R.layout.thumbs_vacancy_image, null);
                            if (photoImage != null) {
                                DownloadableImageView vacancyImage = (DownloadableImageView) photoImage.findViewById(R.id.vacancyImage);
                                // Each thumbnail is loaded by Picasso from the server's small
                                // thumbs folder, resized to 30 by 30 pixels and center-cropped.
                                Picasso.with(getContext()).load(getContext().getString(R.string.baseUrl) + "/images/uploads/thumbs/small/" + photo.optJSONObject("image").optString("name", "")).resize(30, 30).centerCrop().into(vacancyImage);

                                photoGuideFrame.addView(photoImage);
                            }
                        }
                    }
                    photoGuideFrameScroller.setVisibility(View.VISIBLE);
                } else {
                    photoGuideFrameScroller.setVisibility(View.GONE);
                }
            }

            // "isExclusive" is read as a string, and any value not starting with "0" counts as
            // exclusive. For example, "1" gives the yellow background, while "0" or a missing key
            // gives white.
            if (!data.optString("isExclusive", "0").startsWith("0")) {
                vacancyListItemWrapper.setBackgroundColor(Color.parseColor("#fff9c1"));
            } else {
                vacancyListItemWrapper.setBackgroundColor(Color.parseColor("#ffffff"));
            }
        } else {
            // A recycled row may still show the photos of the vacancy it showed before.
            View photoGuideFrameScroller = findViewById(R.id.photoGuideFrameScroller);
            if (photoGuideFrameScroller != null) photoGuideFrameScroller.setVisibility(View.GONE);
            vacancyListItemWrapper.setBackgroundColor(Color.parseColor("#eeeeee"));
        }

        TextView name = (TextView) findViewById(R.id.name);
        if (name != null) {
            // A row with "boldTitle" gets a bullet before its name, so "Driver" shows as "•
            // Driver".
            name.setText(String.format("%s%s", (data.optBoolean("boldTitle", false) ? "\u2022 " : ""), data.optString("name", "")));
        }

        TextView companyName = (TextView) findViewById(R.id.companyName);
        if (companyName != null) {
            String companyNameValue = data.optString("companyName", "");
            // The city is added after a slash only when present, as in "Company / City".
            if (!data.optString("companyCityName", "").isEmpty()) {
                companyNameValue += " / " + data.optString("companyCityName", "");
            }
            companyName.setText(companyNameValue);
        }

        TextView salary = (TextView) findViewById(R.id.salary);
        if (salary != null) {
            String salaryValue = data.optString("salaryHtml", "");
            // For hidden vacancies the not_actual string replaces the salary, and it also goes
            // through Util.fromHtml.
            if (!isShow) {
                salaryValue = getContext().getString(R.string.not_actual);
            }
            salary.setText(Util.fromHtml(salaryValue));
        }

        TextView publicTime = (TextView) findViewById(R.id.publicTime);
        String publicTimeValue = data.optString("publicDateTime", "");
        // A non-empty "responseUnixTime" takes the place of "publicDateTime" and is formatted by
        // Util.convertUnixDateTime.
        if (!data.optString("responseUnixTime", "").isEmpty()) {
            publicTimeValue = Util.convertUnixDateTime(data.optString("responseUnixTime", ""), this.getContext());
        }
        if (publicTime != null) {
            publicTime.setText(publicTimeValue);
        }

        AppCompatImageView vacancyButtonIcon = (AppCompatImageView) findViewById(R.id.favoriteButtonIcon);
        if (vacancyButtonIcon != null) {
            // A missing id becomes 0, and a non-numeric id makes Integer.parseInt throw
            // NumberFormatException.
            Util.setFavoriteButton(vacancyButtonIcon,
                    Integer.parseInt(data.optString("id","0")), baseApplication);
        }
    }
}
