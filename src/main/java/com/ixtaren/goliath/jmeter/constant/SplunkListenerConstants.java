package com.ixtaren.goliath.jmeter.constant;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * This class stores names of and default values of the fields of the Splunk Listener.
 */
public class SplunkListenerConstants {
    // name of listener
    public static final String LISTENER_NAME = "Splunk Events Listener";
    // key for variable name referencing config element values
    public static final String KEY_CONFIG_VARIABLE_REFERENCE = "config.variable.reference";
    // key for jmeter metadata
    public static final String KEY_JMETER_METADATA = "jmeter.metadata";
    // key for jmeter performance metrics
    public static final String KEY_JMETER_PERFORMANCE_METRICS = "jmeter.performance.metrics";
    // basic name/value field keys
    public static final String KEY_NAME = "test.element.name";
    // key for ssl truststore path
    public static final String KEY_SSL_TRUSTSTORE_PATH = "truststore.path";
    // key for ssl truststore password
    public static final String KEY_SSL_TRUSTSTORE_PW = "truststore.pw";
    // key for ssl keystore path
    public static final String KEY_SSL_KEYSTORE_PATH = "keystore.path";
    // key for ssl keystore password
    public static final String KEY_SSL_KEYSTORE_PW = "keystore.pw";

    /**
     * This separates list values, including the default metrics list, which joins every
     * MetricField name as "AllThreads;AssertionResults;...;URL". Changing it changes that default.
     */
    public static final String LIST_SEPARATOR = ";";

    // DEFAULTS FOR THE KEYS ABOVE
    // default jmeter metadata
    public static final String DEFAULT_JMETER_METADATA = "{"
            + "\"testName\":\"your test name\","
            + "\"author\":\"author name\","
            + "\"software\":\"software name\","
            + "\"version\":\"1.0.0\""
            + "}";
    // default jmeter performance metrics
    public static final String DEFAULT_JMETER_PERFORMANCE_METRICS = Arrays.stream(MetricField.values())
            .map(Enum::name)
            .collect(Collectors.joining(LIST_SEPARATOR));

    /**
     * Holds constants only and is not instantiable.
     */
    private SplunkListenerConstants() {
    }
}
