package com.github.aakira.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Stand-in for the expandable-layout library (no registry here serves it): a vertical LinearLayout,
 * collapsed at first, that toggle() opens and closes, telling its listener.
 */
public class ExpandableLinearLayout extends LinearLayout {

    private ExpandableLayoutListener listener;
    private boolean expanded = false;

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setVisibility(GONE);
    }

    public void setListener(ExpandableLayoutListener listener) {
        this.listener = listener;
    }

    public void toggle() {
        if (listener != null) {
            listener.onAnimationStart();
            if (expanded) listener.onPreClose(); else listener.onPreOpen();
        }
        expanded = !expanded;
        setVisibility(expanded ? VISIBLE : GONE);
        if (listener != null) {
            if (expanded) listener.onOpened(); else listener.onClosed();
            listener.onAnimationEnd();
        }
    }
}
