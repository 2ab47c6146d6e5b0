package ru.selsator;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import ru.yandex.MapView;

/**
 * Shows the work location of the vacancy passed in "vacancyString": its address, and the map with a
 * marker at the place when the vacancy's "map" holds coordinates as "latitude,longitude".
 */
public class MapActivity extends BaseActivity {
    private JSONObject vacancyJSON;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View mapLayout = layoutInflater.inflate(
            R.layout.activity_map,
            contentFrame
        );

        try {
            vacancyJSON = new JSONObject(getIntent().getStringExtra("vacancyString"));

            TextView location = (TextView) mapLayout.findViewById(R.id.location);
            location.setText(vacancyJSON.optString("work_location", ""));

            // "".split gives one empty part, so a vacancy without coordinates gets no marker.
            String[] coordinates = vacancyJSON.optString("map", "").split(",");

            if (coordinates.length == 2) {
                MapView mapView = (MapView) mapLayout.findViewById(R.id.mapView);
                mapView.setPlace(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (toolbar != null && vacancyJSON != null) {
            toolbar.initToolbar(vacancyJSON.optString("name", ""),
                    vacancyJSON.optString("companyName", ""),
                    0);
        }
    }
}
