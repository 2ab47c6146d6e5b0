package ru.yandex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the map kit's map view, whose renderer can't be had: it draws no tiles, only a plain
 * background with a marker at the place, centred on it. Its touches go to the kit's gesture detector
 * ae, whose callbacks change its scale and offset: pinch zooms, pan moves, a two-finger tap zooms out.
 */
public class MapView extends View implements ag {

    public float scale = 1;
    public float offsetX;
    public float offsetY;
    // latitude and longitude of the marker, null without a place
    public double[] place;

    private float startScale;
    private final ae detector;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ae(context, this);
        paint.setColor(Color.RED);
    }

    public void setPlace(double latitude, double longitude) {
        place = new double[]{latitude, longitude};
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.a(event);
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(238, 235, 227));
        if (place != null) {
            canvas.drawCircle(getWidth() / 2f - offsetX, getHeight() / 2f - offsetY, 12 * scale, paint);
        }
    }

    @Override
    public void onUp(float x, float y) {
    }

    @Override
    public void onScroll(float dx, float dy, float x, float y) {
        offsetX += dx;
        offsetY += dy;
    }

    @Override
    public void onScaleBegin(float focusX, float focusY) {
        startScale = scale;
    }

    @Override
    public void onScale(float focusX, float focusY, float scaleFactor) {
        // the factor is relative to the span when scaling began
        scale = startScale * scaleFactor;
    }

    @Override
    public void onScaleEnd() {
    }

    @Override
    public void onSingleTapUp(float x, float y) {
    }

    @Override
    public void onTwoFingersSingleTap(float x, float y) {
        scale /= 2;
    }
}
