package com.ixtaren.splunk.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public final class JsonUtils {

	private JsonUtils() {
	}

	/**
	 * True only for a JSON object or array. Gson's lenient parser also takes a bare word as a
	 * string, which does not count.
	 */
	public static boolean isJsonString(String text) {
		try {
			JsonElement element = JsonParser.parseString(text);
			return element.isJsonObject() || element.isJsonArray();
		} catch (JsonParseException ex) {
			return false;
		}
	}
}
