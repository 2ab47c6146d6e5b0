/*
 * A JSONObject that holds vacancy search parameters and turns them into a URL query string. The
 * parsing constructor adds request "", perPage 30 and offset 0 when they are missing. The
 * Integer-array put stores arrays as JSON arrays. getQueryUri walks every key, skips paging and
 * bookkeeping keys, sends arrays as repeated key[]=value pairs, sends non-empty strings
 * URL-encoded, and drops other values.
 */
package ru.selsator;

import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFilter extends JSONObject {

    public SearchFilter(String source) throws JSONException {
        super(source);
        initSearchFilter();
    }

    /**
     * Unlike the parsing constructor, this one adds no defaults.
     */
    public SearchFilter() {
    }

    private void initSearchFilter() throws JSONException {
        // isNull is true both for a missing key and for an explicit JSON null, so either is
        // replaced by the default.
        if (isNull("request")) put("request", "");
        if (isNull("perPage")) put("perPage", 30);
        if (isNull("offset")) put("offset", 0);
    }

    public void put (String key, Integer[] array) {
        try {
            // The array passes through Util.getUniqueArray and is then copied element by element
            // into a JSONArray. Any exception is printed rather than thrown.
            array = Util.getUniqueArray(array);
            JSONArray jsonArray = new JSONArray();
            for (Integer i : array) {
                jsonArray.put(i);
            }
            put(key, jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For example, {"request":"java","region":[1,2],"offset":0} gives
     * "request=java&region[]=1&region[]=2". Order follows keys(). Array elements are appended as
     * their string form without encoding.
     */
    String getQueryUri() {
        Iterator<String> it = keys();
        String query = "";
        Object ob;

        while (it.hasNext()) {
            String key = it.next();
            if (   key.equals("totalCount")
                || key.equals("lastPortion")
                || key.equals("offset")
                || key.equals("perPage")
                || key.equals("searchQuery")
                ) continue;
            try {
                ob = this.get(key);
                // Integers are turned into strings so they reach the string branch; 0 becomes "0",
                // which is non-empty and is sent. Long, Double, Boolean and JSON null values match
                // no branch below and are left out.
                if (ob instanceof Integer) ob = Integer.toString((int) ob);

                if (ob == null) continue;
                else {
                    if (ob instanceof JSONArray) {
                        JSONArray jsonArray = (JSONArray) ob;
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int n = 0; n < jsonArray.length(); n++) {
                                query += key+"[]"+"="+jsonArray.optString(n, "")+"&";
                            }
                        }
                    } else {
                        if (ob instanceof String) {
                            if (!((String) ob).isEmpty()) {
                                // arrays stored as strings are expanded like JSON arrays; other
                                // text in brackets is sent as plain text
                                if (((String) ob).startsWith("[") && ((String) ob).endsWith("]")) {
                                    JSONArray jsonArray;
                                    try {
                                        jsonArray = new JSONArray((String) ob);
                                    } catch (JSONException e) {
                                        jsonArray = new JSONArray();
                                        query += key + "=" + URLEncoder.encode(ob.toString(), "UTF-8") + "&";
                                    }
                                    if (jsonArray.length() > 0) {
                                        for (int n = 0; n < jsonArray.length(); n++) {
                                            query += key+"[]"+"="+jsonArray.optString(n, "")+"&";
                                        }
                                    }
                                } else {
                                    query += key + "=" + URLEncoder.encode(ob.toString(), "UTF-8") + "&";
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Drops the trailing "&". A filter with nothing to send returns "".
        if (query.length() > 0) {
            query = query.substring(0, (query.length()-1));
        }
        return query;
    }
}
