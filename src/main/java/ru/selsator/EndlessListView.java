/*
 * ListView that listens to its own scrolling and asks an EndlessListener for more rows as the user
 * nears the end. The listener owns isLoading and sets it while a request is pending, so further
 * scrolling does not repeat the call.
 */
package ru.selsator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class EndlessListView extends ListView implements AbsListView.OnScrollListener {

    boolean isLoading;
    View header, footer;
    private EndlessListener listener;

    public EndlessListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(this);
    }

    public EndlessListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public EndlessListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public void setListener (EndlessListener listener) {
        this.listener = listener;
    }

    /**
     * Fires when five or fewer rows lie beyond the visible ones: first 20, visible 10 and total 34
     * give 35 >= 34. totalItemCount includes headers and footers. A listener must be set before
     * the adapter has rows.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (getAdapter() == null) {
            return;
        }
        else if (getAdapter().getCount() == 0) {
            return;
        } else if (visibleItemCount + firstVisibleItem + 5 >= totalItemCount && !isLoading) {
            listener.loadData();
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    public interface EndlessListener {
        void loadData();
    }

    @Override
    public void addHeaderView (View v) {
        super.addHeaderView(v);
        // Keeps only the most recently added header.
        header = v;
    }

}
