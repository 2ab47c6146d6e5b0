/*
 * Binds one row of the dialogs list from a JSON object. fillLayout tints the row wrapper by its
 * "tag" field, then sets the update time, company name and vacancy name. The optString defaults
 * make a missing field show as empty text instead of throwing.
 */
package ru.selsator;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.View;

import org.json.JSONObject;

public class SelfFilledDialogsListItemLinearLayout extends LinearLayoutCompat {
    public SelfFilledDialogsListItemLinearLayout(Context context) {
        super(context);
    }

    public SelfFilledDialogsListItemLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelfFilledDialogsListItemLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void fillLayout(JSONObject data) {
        View thisView = findViewById(R.id.dialogsListItemWrapper);
        String bgColor = "#FFFFFF";
        // Only "reject" and "passed" get a color. A missing or other tag falls back to white,
        // which also resets a reused row that had a tint.
        switch (data.optString("tag", "")) {
            case "reject":
                bgColor = "#FFE5E5";
                break;

            case "passed":
                bgColor = "#DDFFA2";
                break;
        }
        thisView.setBackgroundColor(Color.parseColor(bgColor));
        AppCompatTextView viewDate = (AppCompatTextView) findViewById(R.id.viewDate);
        if (viewDate != null) {
            viewDate.setText(data.optString("updateTime", ""));
        }
        AppCompatTextView companyName = (AppCompatTextView) findViewById(R.id.companyName);
        if (companyName != null) {
            companyName.setText(data.optString("companyName", ""));
        }
        AppCompatTextView vacancyName = (AppCompatTextView) findViewById(R.id.vacancyName);
        if (vacancyName != null) {
            vacancyName.setText(data.optString("vacancyName", ""));
        }
    }
}
