/*
 * Sorts JSON objects by their integer "id" in ascending order; a missing or non-numeric id counts
 * as 0.
 */
package ru.selsator;

import java.util.Comparator;

import org.json.JSONObject;

class RecommendationComparator implements Comparator<JSONObject> {
    /**
     * Compares values instead of subtracting them, so it cannot overflow; for ids 3 and 7 it
     * returns -1.
     */
    public int compare(JSONObject left, JSONObject right) {
        if (left.optInt("id", 0) > right.optInt("id", 0)) {
            return 1;
        } else if (left.optInt("id", 0) < right.optInt("id", 0)) {
            return -1;
        } else {
            return 0;
        }
    }
}
