/*
 * Loads the plugin's settings from a properties file and exposes a fixed set of them by key. The
 * constructor reads the file once; afterwards getParameter only looks values up in the map, so
 * later edits to the file are not seen by an existing instance. A missing file or a read error
 * leaves the map empty, and every lookup then returns null.
 */
package com.ixtaren.goliath.jmeter.backendlistener;

import com.ixtaren.goliath.jmeter.constant.SplunkListenerConfigConstants;
import com.ixtaren.goliath.jmeter.constant.SplunkListenerConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMeterSplunkPluginConfig {

    public static final String METRICS_DIVIDER = ",";

    private static final String CONFIG_FILE_NAME = "jmeter-splunk-plugin.properties";
    private final Logger LOGGER = LoggerFactory.getLogger(JMeterSplunkPluginConfig.class);
    private static final String JMETER_PERFORMANCE_METRICS = "jmeter.performance.metrics";
    private final Map<String, String> parameters = new HashMap<>();

    /**
     * Package-private so another path can be given; the public constructor passes the default
     * name, which as a relative path resolves against the process's working directory.
     */
    JMeterSplunkPluginConfig(String configFileName) {
        final File configFile = new File(configFileName);
        if (!configFile.exists()) {
            return;
        }
        final Properties prop = new Properties();
        try (InputStream in = new FileInputStream(configFile)) {
            prop.load(in);
            // Only these nine keys are copied and any other entry in the file is ignored; a key
            // absent from the file is stored with a null value, which getParameter reports the
            // same as an unknown key.
            parameters.put(SplunkListenerConstants.KEY_JMETER_METADATA, extractValue(prop, SplunkListenerConstants.KEY_JMETER_METADATA));
            parameters.put(JMETER_PERFORMANCE_METRICS, extractValue(prop, JMETER_PERFORMANCE_METRICS));
            parameters.put(SplunkListenerConfigConstants.KEY_SPLUNK_URL, extractValue(prop, SplunkListenerConfigConstants.KEY_SPLUNK_URL));
            parameters.put(SplunkListenerConfigConstants.KEY_SPLUNK_WEB_PORT, extractValue(prop, SplunkListenerConfigConstants.KEY_SPLUNK_WEB_PORT));
            parameters.put(SplunkListenerConfigConstants.KEY_SPLUNK_MGMT_PORT, extractValue(prop, SplunkListenerConfigConstants.KEY_SPLUNK_MGMT_PORT));
            parameters.put(SplunkListenerConfigConstants.KEY_SPLUNK_HEC_PORT, extractValue(prop, SplunkListenerConfigConstants.KEY_SPLUNK_HEC_PORT));
            parameters.put(SplunkListenerConfigConstants.KEY_HEC_TOKEN, extractValue(prop, SplunkListenerConfigConstants.KEY_HEC_TOKEN));
            parameters.put(SplunkListenerConfigConstants.KEY_INDEX, extractValue(prop, SplunkListenerConfigConstants.KEY_INDEX));
            parameters.put(SplunkListenerConfigConstants.KEY_SOURCE_TYPE, extractValue(prop, SplunkListenerConfigConstants.KEY_SOURCE_TYPE));
        } catch (IOException ex) {
            LOGGER.warn(String.format("Could not load Splunk Listener configuration from %s. Error: %s", configFile.getAbsolutePath(), ex.getMessage()), ex);
        }
    }

    public JMeterSplunkPluginConfig() {
        this(CONFIG_FILE_NAME);
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    private String extractValue(Properties prop, String configPropertyName) {
        // Uses get rather than getProperty, so the raw stored object is read and turned into text
        // with toString.
        Object configuredValue = prop.get(configPropertyName);
        return configuredValue == null ? null : configuredValue.toString();
    }
}
