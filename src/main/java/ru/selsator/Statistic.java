/*
 * A JSONObject with a string lookup that prints the stack trace and returns null whenever
 * getString throws, such as for a missing key.
 */
package ru.selsator;

import org.json.JSONException;
import org.json.JSONObject;

public class Statistic extends JSONObject {
    public Statistic(String json) throws JSONException {
        super(json);
    }

    public Statistic() {
    }

    public String getStatisticAttr(String statisticKey) {
        try {
            return getString(statisticKey);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
