/*
 * Renders one chat message bubble from a map of strings. fillLayout picks a tint from the "tag"
 * and "isNew" entries, then chooses an outgoing or incoming bubble drawable with a margin on the
 * opposite side. It tints that drawable with the same color and fills the read icon, the date and
 * the message text. All values are strings, so flags are read with Boolean.parseBoolean and the
 * date goes through Util.convertUnixDateTime.
 */
package ru.selsator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.TreeMap;

public class SelfFilledDialogMessageLinearLayout extends LinearLayoutCompat {
    public SelfFilledDialogMessageLinearLayout(Context context) {
        super(context);
    }

    public SelfFilledDialogMessageLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelfFilledDialogMessageLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void fillLayout(TreeMap<String, String> data) {
        View thisView = findViewById(R.id.bubbleCloud);
        String bgColor = "#FFFFFF";
        // The map must hold "tag", because switching on a null String throws NullPointerException;
        // tags other than the three listed stay white.
        switch (data.get("tag")) {
            case "resume":
                bgColor = "#e9f7d2";
                break;

            case "reject":
                bgColor = "#FFE5E5";
                break;

            case "passed":
                bgColor = "#DDFFA2";
                break;
        }
        // A new message overrides the tag color: tag "reject" with isNew "true" ends up "#f1fbe0",
        // not "#FFE5E5".
        if (data.containsKey("isNew") && Boolean.parseBoolean(data.get("isNew"))) {
            bgColor = "#f1fbe0";
        }
        // This plain color is replaced further down by the tinted drawable, and bgColor is reused
        // as that drawable's filter color.
        thisView.setBackgroundColor(Color.parseColor(bgColor));

        Drawable background;
        RelativeLayout.LayoutParams bubbleParams = (RelativeLayout.LayoutParams) thisView.getLayoutParams();
        // parseBoolean(null) returns false, so a missing "isMyMessage" counts as incoming. Own
        // messages get a 48-pixel left margin, incoming ones a 48-pixel right margin.
        if (Boolean.parseBoolean(data.get("isMyMessage"))) {
            background = ContextCompat.getDrawable(getContext(), R.drawable.bubble_out);
            bubbleParams.leftMargin = 48;
            bubbleParams.rightMargin = 0;
        } else {
            background = ContextCompat.getDrawable(getContext(), R.drawable.bubble_in);
            bubbleParams.leftMargin = 0;
            bubbleParams.rightMargin = 48;
        }
        thisView.setLayoutParams(bubbleParams);

        // SRC_ATOP paints the color only where the drawable already has pixels, so the bubble
        // keeps its shape.
        background.setColorFilter(Color.parseColor(bgColor), PorterDuff.Mode.SRC_ATOP);

        // setBackground exists from API 16; older releases need the deprecated
        // setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            thisView.setBackground(background);
        } else {
            thisView.setBackgroundDrawable(background);
        }

        AppCompatImageView sendReadIcon = (AppCompatImageView) findViewById(R.id.sendReadIcon);
        // The icon changes only when "readDate" is present and not empty; otherwise it keeps the
        // image it already had.
        if (sendReadIcon != null && data.containsKey("readDate")) {
            if (!data.get("readDate").isEmpty()) {
                sendReadIcon.setImageResource(R.drawable.ic_done_all_24dp_orange);
            }
        }

        AppCompatTextView viewDate = (AppCompatTextView) findViewById(R.id.viewDate);
        if (viewDate != null) {
            viewDate.setText(Util.convertUnixDateTime(data.get("createdUnixDate"), this.getContext()));
        }

        AppCompatTextView messageText = (AppCompatTextView) findViewById(R.id.messageText);
        if (messageText != null) {
            messageText.setText(Util.fromHtml(data.get("message")));
        }
    }
}
