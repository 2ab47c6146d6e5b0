package ru.selsator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class EndlessChatListView extends ListView {

    boolean isLoading;
    private EndlessListener listener;

    public EndlessChatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(EndlessListener listener) {
        this.listener = listener;
    }

    public interface EndlessListener {
        void loadData();
        void disableScrollToBottom();
    }
}
