/*
 * Converts org.json trees into plain Java collections. toMap and toList call each other so that
 * every nested JSONObject becomes a HashMap and every nested JSONArray becomes an ArrayList, and
 * other values are left as org.json returns them.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {

    // Don't allow new instances
    private JsonUtils() { }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        // This is a HashMap, so the result does not keep the object's key order.
        Map<String, Object> map = Maps.newHashMap();

        Iterator keysItr = object.keys();
        while (keysItr.hasNext()) {
            // keys() returns a raw Iterator, so each key has to be cast to String.
            String key = (String) keysItr.next();
            Object value = object.get(key);

            if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
                map.put(key, value);
            } else if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
                map.put(key, value);
            } else if (value.equals(JSONObject.NULL)) {
                // JSONObject.NULL is stored as a real Java null under its key.
                map.put(key, null);
            } else {
                map.put(key, value);
            }
        }
        return map;
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = Lists.newArrayList();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            } else if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }
            list.add(value);
        }
        return list;
    }
}
