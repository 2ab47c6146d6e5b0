/*
 * Binds one company-view row from a JSON object. fillLayout finds child views by id inside this
 * layout, tints the wrapper light green when "isNew" is true and white otherwise, and copies three
 * string fields into their text views. A missing key becomes empty text, so each text view that is
 * present gets overwritten.
 */
package ru.selsator;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.View;

import org.json.JSONObject;

public class SelfFilledCompanyViewLinearLayout extends LinearLayoutCompat {
    public SelfFilledCompanyViewLinearLayout(Context context) {
        super(context);
    }

    public SelfFilledCompanyViewLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelfFilledCompanyViewLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void fillLayout(JSONObject data) {
        View thisView = findViewById(R.id.companyViewItemWrapper);
        // Both branches set a color, so a reused row that was new before goes back to white when
        // its next item is not new.
        if (data.optBoolean("isNew", false)) {
            thisView.setBackgroundColor(Color.parseColor("#d6ffcc"));
        } else {
            thisView.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        AppCompatTextView viewDate = (AppCompatTextView) findViewById(R.id.viewDate);
        if (viewDate != null) {
            viewDate.setText(data.optString("viewDate", ""));
        }
        AppCompatTextView companyName = (AppCompatTextView) findViewById(R.id.companyName);
        if (companyName != null) {
            companyName.setText(data.optString("companyName", ""));
        }
        AppCompatTextView resumePosition = (AppCompatTextView) findViewById(R.id.resumePosition);
        if (resumePosition != null) {
            resumePosition.setText(data.optString("resumePosition", ""));
        }
    }
}
