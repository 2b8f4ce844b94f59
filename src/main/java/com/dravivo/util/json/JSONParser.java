/*
 * Recursively converts org.json objects and arrays into Guava-built HashMaps and ArrayLists.
 * Nested objects and arrays become nested maps and lists, and other values are copied over as they
 * are.
 */
package com.dravivo.util.json;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * handles conversion of JSONObjects to Map and Lists// it can not handle JSONObjects or JSONArrays that have data types
 * / objects in it that are not accepted by JSON.
 */
public final class JSONParser {
	private JSONParser() {

	}

	public static Map<String, Object> parseJSONObject(JSONObject jsonObject) throws JSONException {
		final Map<String, Object> map = Maps.newHashMap();

		final Iterator<?> iterator = jsonObject.keys();
		while (iterator.hasNext()) {
			// The cast holds because JSONObject keys are strings.
			String key = (String) iterator.next();
			final Object object = jsonObject.get(key);
			if (object instanceof JSONObject) {
				map.put(key, parseJSONObject((JSONObject) object));
			} else if (object instanceof JSONArray) {
				map.put(key, parseJSONArray((JSONArray) object));
			} else if (object.equals(JSONObject.NULL)) {
				map.put(key, null);
			} else {
				map.put(key, object);
			}
		}
		return map;
	}

	public static List<Object> parseJSONArray(JSONArray jsonArray) throws JSONException {
		final List<Object> list = Lists.newArrayList();

		for (int i = 0; i < jsonArray.length(); i++) {
			final Object object = jsonArray.get(i);
			if (object instanceof JSONObject) {
				list.add(parseJSONObject((JSONObject) object));
			} else if (object instanceof JSONArray) {
				list.add(parseJSONArray((JSONArray) object));
			} else {
				// Array elements that are neither objects nor arrays are added unchanged,
				// including JSONObject.NULL.
				list.add(object);
			}
		}
		return list;
	}
}
