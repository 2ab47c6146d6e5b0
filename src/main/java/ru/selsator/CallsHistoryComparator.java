/*
 * Orders calls history entries newest first by uTime; a missing uTime counts as 0, so that entry
 * sorts last.
 */
package ru.selsator;

import java.util.Comparator;

import org.json.JSONObject;

public class CallsHistoryComparator implements Comparator<JSONObject> {
    @Override
    public int compare(JSONObject item1, JSONObject item2) {
        if (item1.optLong("uTime", 0l) < item2.optLong("uTime", 0l)) {
            return 1;
        } else if (item1.optLong("uTime", 0l) > item2.optLong("uTime", 0l)) {
            return -1;
        }
        return 0;
    }
}
