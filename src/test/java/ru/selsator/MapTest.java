/*
 * Checks the map screen reached from a vacancy's location row: the title, address and marker
 * coordinates it shows, and how the map view turns touch sequences into zoom and pan. openLocation
 * drives the path from VacancyActivity to MapActivity. touch builds the multi-pointer MotionEvents
 * that the gesture tests feed to the view. The view's public scale, offsetX and place fields are
 * then read directly.
 */
package ru.selsator;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.yandex.MapView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class MapTest extends AppTestCase {

    /**
     * Starts the vacancy screen with the given id and clicks its location row. Returns the
     * MapActivity that click launched, as next() picks it out of the vacancy.
     */
    private MapActivity openLocation(String vacancyId) {
        VacancyActivity vacancy = Robolectric.buildActivity(VacancyActivity.class,
                new Intent(app, VacancyActivity.class).putExtra("vacancyId", vacancyId)).setup().get();
        settle();
        vacancy.findViewById(R.id.locationWrapper).performClick();
        return next(vacancy, MapActivity.class);
    }

    /**
     * Sends one MotionEvent with a pointer for each x value, pointer ids counting up from 0, all
     * at y = 100, so only horizontal distances differ. For example, touch(v, ACTION_MOVE, 100,
     * 250) puts two fingers 150 px apart.
     */
    private static void touch(View view, int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void openingTheLocationShowsTheAddressAndThePlaceOnTheMap() {
        MapActivity map = openLocation("1");

        assertEquals("Повар горячего цеха", ((TextView) map.findViewById(R.id.toolbarTitle)).getText().toString());
        assertEquals("Москва, ул. Тверская, 7", ((TextView) map.findViewById(R.id.location)).getText().toString());
        MapView mapView = (MapView) map.findViewById(R.id.mapView);
        assertEquals(View.VISIBLE, mapView.getVisibility());
        // The coordinates are compared as a two-element array, each value within 1e-9.
        assertArrayEquals(new double[]{55.7601, 37.6087}, mapView.place, 1e-9);
    }

    @Test
    public void aVacancyWithoutCoordinatesShowsItsAddressWithoutAMarker() {
        MapActivity map = openLocation("3");

        assertEquals("Новосибирск, ул. Садовая, 4", ((TextView) map.findViewById(R.id.location)).getText().toString());
        // A vacancy without coordinates leaves place null while its address is still shown.
        assertNull(((MapView) map.findViewById(R.id.mapView)).place);
    }

    @Test
    public void pinchZoomsAndPanMovesTheMap() {
        MapView mapView = (MapView) openLocation("1").findViewById(R.id.mapView);
        // Shifts pointer index 1 into the action's index bits, so POINTER_DOWN | second and
        // POINTER_UP | second refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        touch(mapView, MotionEvent.ACTION_DOWN, 100);
        touch(mapView, MotionEvent.ACTION_POINTER_DOWN | second, 100, 200);
        // The gap between fingers grows from 200 - 100 = 100 to 250 - 100 = 150, and the asserted
        // scale 1.5 is that ratio.
        touch(mapView, MotionEvent.ACTION_MOVE, 100, 250);
        assertEquals(1.5f, mapView.scale, 1e-6);

        touch(mapView, MotionEvent.ACTION_POINTER_UP | second, 100, 250);
        // With one finger left, moving it from x 100 to 110 must shift offsetX by -10, opposite to
        // the finger's 10 px.
        touch(mapView, MotionEvent.ACTION_MOVE, 100);
        touch(mapView, MotionEvent.ACTION_MOVE, 110);
        assertEquals(-10f, mapView.offsetX, 1e-6);
    }

    @Test
    public void twoFingerTapZoomsOut() {
        MapView mapView = (MapView) openLocation("1").findViewById(R.id.mapView);
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        touch(mapView, MotionEvent.ACTION_DOWN, 100);
        touch(mapView, MotionEvent.ACTION_POINTER_DOWN | second, 100, 200);
        // The second finger lifts with no move in between, so the gap never changes, and this tap
        // without movement must halve scale to 0.5.
        touch(mapView, MotionEvent.ACTION_POINTER_UP | second, 100, 200);
        touch(mapView, MotionEvent.ACTION_UP, 100);
        assertEquals(0.5f, mapView.scale, 1e-6);
    }
}
