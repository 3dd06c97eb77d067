package com.ixtaren.goliath.jmeter.constant;

/**
 * The Splunk index types offered by the "Index Type" combo, in combo order. The config element
 * stores the position, so the order must stay.
 */
public enum IndexType {
	EVENTS("Events"),
	METRICS("Metrics");

	private final String name;

	IndexType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
