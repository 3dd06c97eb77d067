package com.ixtaren.splunk.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The HEC fields that go beside each event, such as its index and sourcetype. A null value is
 * left out.
 */
public class EventMetadata {

	private static final String INDEX = "index";

	private static final String SOURCE_TYPE = "sourcetype";

	private final Map<String, String> data = new LinkedHashMap<>();

	public EventMetadata(String index, String sourceType) {
		putIfNotNull(INDEX, index);
		putIfNotNull(SOURCE_TYPE, sourceType);
	}

	public EventMetadata(Map<String, String> data) {
		data.forEach(this::putIfNotNull);
	}

	private void putIfNotNull(String key, String value) {
		if (value != null) {
			data.put(key, value);
		}
	}

	public Map<String, String> getData() {
		return data;
	}

	/**
	 * The fields as a Splunk search, e.g. index="jmeter" sourcetype="jmeter".
	 */
	public String getQuery() {
		return data.entrySet().stream()
				.map(entry -> entry.getKey() + "=\"" + entry.getValue() + "\"")
				.collect(Collectors.joining(" "));
	}
}
