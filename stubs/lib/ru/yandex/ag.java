package ru.yandex;

/**
 * Stand-in for the map kit's gesture listener, which no registry serves; the calls ae makes.
 */
public interface ag {

    void onUp(float x, float y);

    void onScroll(float dx, float dy, float x, float y);

    void onScaleBegin(float focusX, float focusY);

    void onScale(float focusX, float focusY, float scaleFactor);

    void onScaleEnd();

    void onSingleTapUp(float x, float y);

    void onTwoFingersSingleTap(float x, float y);
}
