package ru.selsator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

/**
 * Message list of a chat. It starts stacked at the bottom and follows new messages. New messages
 * come in at the bottom, so EndlessListView's trigger near the end asks for them.
 */
public class EndlessChatListView extends EndlessListView {

    private EndlessListener listener;

    public EndlessChatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStackFromBottom(true);
        setTranscriptMode(TRANSCRIPT_MODE_ALWAYS_SCROLL);
    }

    public void setListener(EndlessListener listener) {
        super.setListener(listener);
        this.listener = listener;
    }

    /**
     * Every layout reports a scroll too, and a list kept at the bottom would then ask for one load
     * after another. So only the end of the user's own scrolling counts, below.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE) {
            return;
        }
        if (getLastVisiblePosition() < getCount() - 1) {
            listener.disableScrollToBottom();
        }
        super.onScroll(view, getFirstVisiblePosition(), getChildCount(), getCount());
    }

    /**
     * A new stacking lays the list out again from its edge, so the message the user scrolled to is
     * put back in place.
     */
    @Override
    public void setStackFromBottom(boolean stackFromBottom) {
        int position = getFirstVisiblePosition();
        View first = getChildAt(0);
        super.setStackFromBottom(stackFromBottom);
        if (first != null) {
            setSelectionFromTop(position, first.getTop() - getListPaddingTop());
        }
    }

    public interface EndlessListener extends EndlessListView.EndlessListener {
        void disableScrollToBottom();
    }
}
