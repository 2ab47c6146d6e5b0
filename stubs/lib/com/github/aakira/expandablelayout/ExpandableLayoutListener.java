package com.github.aakira.expandablelayout;

/**
 * Stand-in for the expandable-layout library's listener (no registry here serves the library).
 */
public interface ExpandableLayoutListener {

    void onAnimationStart();

    void onAnimationEnd();

    void onPreOpen();

    void onPreClose();

    void onOpened();

    void onClosed();
}
