/*
 * Builds namespaced keys by prepending a fixed prefix to a config variable name.
 */
package com.ixtaren.goliath.jmeter.util;

public final class ConfigVariableUtils {
	private static final String KEY_PREFIX = "SPLUNK_LISTENER_CONFIG_VARIABLE_";

	private ConfigVariableUtils() {
		super();
	}

	public static String generateKey(final String configVariable) {
		return KEY_PREFIX.concat(configVariable);
	}
}
