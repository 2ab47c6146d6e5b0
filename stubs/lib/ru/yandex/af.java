package ru.yandex;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Stand-in for the map kit's base gesture detector, which no registry serves; written from ae's use
 * of it. k detects taps and flings with this as its listener, l gets the map gestures.
 */
public class af extends GestureDetector.SimpleOnGestureListener {

    protected GestureDetector k;
    protected ag l;
    protected boolean m;
    protected boolean n;
    protected boolean o;
    protected float p;
    protected float q;

    public af(Context context, ag listener) {
        k = new GestureDetector(context, this) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Only one-pointer events reach it: the platform detector cancels a tap when a
                // second pointer lands, which would lose ae's two-finger tap.
                return event.getPointerCount() == 1 && super.onTouchEvent(event);
            }
        };
        l = listener;
    }

    public void a(MotionEvent event) {
        k.onTouchEvent(event);
    }
}
