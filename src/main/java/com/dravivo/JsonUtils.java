/*
 * Converts org.json trees into plain Java maps and lists, recursing into nested objects and arrays
 * so the result holds no JSONObject or JSONArray.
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

    private JsonUtils() {}

    public static Map<String, Object> toMap(JSONObject object) throws JSONException
    {
        final Map<String, Object> map = Maps.newHashMap();

        // The HashMap result keeps no key order, whatever order the iterator gives.
        final Iterator<String> keys = object.keys();

        while(keys.hasNext()) {
            final String key = keys.next();
            final Object value = object.get(key);

            if ( value instanceof JSONObject) {
                map.put(key, toMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.put(key, toList((JSONArray) value));
            } else if (value.equals(JSONObject.NULL)) {
                map.put(key, null);
            } else {
                map.put(key, value);
            }
        }
        return map;
    }

    public static List<Object> toList(JSONArray array) throws JSONException
    {
        final List<Object> list = Lists.newArrayList();

        for (int i = 0; i < array.length(); i++) {
            final Object value = array.get(i);

            if ( value instanceof JSONObject) {
                list.add(toMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                list.add(toList((JSONArray) value));
            } else {
                list.add(value);
            }
        }
        return list;
    }
}
