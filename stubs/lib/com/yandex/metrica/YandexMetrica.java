package com.yandex.metrica;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AppMetrica analytics SDK, whose servers are not reachable here: it keeps and
 * logs each reported event.
 */
public class YandexMetrica {

    public static final List<String> reportedEvents = new ArrayList<>();

    public static void activate(Application application, YandexMetricaConfig config) {
    }

    public static void enableActivityAutoTracking(Application application) {
    }

    public static void reportEvent(String event) {
        reportedEvents.add(event);
        Log.i("YandexMetrica", event);
    }
}
