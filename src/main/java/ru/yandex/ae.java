/*
 * Turns raw touch events into scroll, pinch-scale, single-tap and two-finger-tap calls on l. On
 * every event, a() records pointer counts and the positions of the first two pointers. When
 * k.onTouchEvent does not consume the event, a() also advances a small state machine. A first
 * finger starts scroll tracking, a second finger starts scaling against the distance at that
 * moment, and lifting the second finger returns to scrolling. onSingleTapUp and onFling read the
 * state that a() leaves behind.
 */
package ru.yandex;

import android.content.Context;
import android.view.MotionEvent;

public class ae extends af {

    // highest pointer count seen during the current gesture
    protected int d;
    // pointer count of the latest event
    protected int e;

    // positions of the first and second pointer
    protected float f;
    protected float g;
    protected float h;
    protected float i;

    // distance between the pointers when scaling began
    protected float j;
    // time when scaling began
    protected long c;

    // scaling in progress
    protected boolean a = false;
    // a two-finger tap is still possible
    protected boolean b = false;

    public ae(Context context, ag listener) {
        super(context, listener);
    }

    @Override
    public void a(MotionEvent event) {

        e = event.getPointerCount();

        // d only grows within a gesture and is set back to 1 on up or cancel, so a value of 2
        // means exactly two fingers touched during the gesture.
        if (e > d) {
            d = e;
        }

        // Positions are refreshed only while exactly two pointers are down, so after one lifts, f,
        // g, h and i keep the last two-finger positions that onSingleTapUp uses.
        if (d >= 2 && e == 2) {
            f = event.getX(0);
            g = event.getY(0);
            h = event.getX(1);
            i = event.getY(1);
        }

        if (l == null) {
            return;
        }

        if (!k.onTouchEvent(event)) {
            // The mask keeps only the action code and drops the pointer index.
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            switch (action) {

                case MotionEvent.ACTION_DOWN:
                    // When p and q are both 0, the start point counts as unset, so the next move
                    // records a position instead of scrolling.
                    p = q = 0;
                    n = true;
                    a = false;
                    m = true;
                    break;
                case MotionEvent.ACTION_UP:
                    l.onUp(event.getX(), event.getY());
                    n = false;
                    d = 1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (a) {
                        float spanX = this.f - this.h;
                        float spanY = this.g - this.i;
                        float span = (float) Math.sqrt(spanX * spanX + spanY * spanY);
                        float spanCenterX = (this.f + this.h)/2;
                        float spanCenterY = (this.g + this.i)/2;

                        // The factor is relative to the span when scaling began: fingers 100 px
                        // apart at the start and 150 px apart now give 1.5.
                        float scaleFactor = span/this.j;
                        l.onScale(spanCenterX, spanCenterY, scaleFactor);
                        o = false;

                        long nowTime = System.currentTimeMillis();
                        long deltaTime = nowTime - c;
                        // Once moves arrive more than 250 ms after scaling began, the gesture no
                        // longer counts as a two-finger tap.
                        if (deltaTime > 250) {
                            b = false;
                        }

                    } else if (n) {
                        // The first move only records the position. Each later move reports the
                        // negated step from the previous position, along with that previous
                        // position.
                        if (p == q && q == 0) {
                            p = event.getX();
                            q = event.getY();
                        } else {
                            float eX = event.getX();
                            float eY = event.getY();
                            float dx =  eX - p;
                            float dy =  eY - q;

                            l.onScroll(-dx, -dy, p, q);

                            p = eX;
                            q = eY;
                            o = true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (e == 2) {
                        float spanX = this.f - this.h;
                        float spanY = this.g - this.i;

                        this.j = (float) Math.sqrt(spanX * spanX + spanY * spanY);
                        // Fingers at the same point give a span of 0, which is replaced by 1 so
                        // the move branch never divides by zero.
                        if (this.j == 0) this.j = 1;

                        float spanCenterX = (this.f + this.h)/2;
                        float spanCenterY = (this.g + this.i)/2;

                        l.onScaleBegin(spanCenterX, spanCenterY);
                        a = true;
                        n = false;
                        m = false;
                        c = System.currentTimeMillis();
                        b = true;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Returns to single-finger scrolling; clearing p and q makes the next move
                    // record a fresh start rather than jump from the lifted finger's position.
                    if (e == 2){
                        a = false;
                        n = true;
                        p = q = 0;

                        l.onScaleEnd();
                    }
                    break;
            }
        }
        // Also reset here, because the switch is skipped when the event is consumed earlier. A
        // cancelled gesture ends as an up does, so the next tap does not count its pointers.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP || (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL) {
            d = 1;
        }

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Passes the fling on only while o is set; the scroll branch sets o and the scale branch
        // clears it. Otherwise the fling is reported as handled.
        if (o) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        if (l != null) {
            // A two-finger tap needs exactly two fingers in the gesture, one pointer in the latest
            // event seen by a(), and b still set. It is reported at the midpoint of the last
            // two-finger positions, so (100,200) and (300,400) give (200,300). d is set to 1
            // before it is reported.
            if (d == 2 && e == 1 && b) {

                d = 1;
                float spanCenterX = (this.f + this.h)/2;
                float spanCenterY = (this.g + this.i)/2;

                l.onTwoFingersSingleTap(spanCenterX, spanCenterY);
            } else if(d == 1) {
                float x = event.getX();
                float y = event.getY();

                l.onSingleTapUp(x, y);
            }
        }
        return true;
    }
}
