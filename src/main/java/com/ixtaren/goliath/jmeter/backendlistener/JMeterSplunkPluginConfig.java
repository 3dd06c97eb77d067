package com.ixtaren.goliath.jmeter.backendlistener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a fixed set of Splunk keys from a properties file; any other key in the file is ignored.
 */
public class JMeterSplunkPluginConfig {

    public static final String METRICS_DIVIDER = ",";

    private static final String CONFIG_FILE_NAME = "jmeter-splunk-plugin.properties";
    private final Logger LOGGER = LoggerFactory.getLogger(JMeterSplunkPluginConfig.class);
    private static final String JMETER_PERFORMANCE_METRICS = "jmeter.performance.metrics";
    private final Map<String, String> parameters = new HashMap<>();

    /**
     * A missing file is not an error: the map stays empty and every lookup returns null. A
     * relative name resolves against the working directory.
     */
    JMeterSplunkPluginConfig(String configFileName) {
        final File configFile = new File(configFileName);
        if (!configFile.exists()) {
            return;
        }
        final Properties prop = new Properties();
        try (InputStream in = new FileInputStream(configFile)) {
            prop.load(in);
            // A key absent from the file is stored as null, so getParameter cannot tell it apart
            // from an unknown name.
            parameters.put("jmeter.metadata", extractValue(prop, "jmeter.metadata"));
            parameters.put(JMETER_PERFORMANCE_METRICS, extractValue(prop, JMETER_PERFORMANCE_METRICS));
            parameters.put("splunk.url", extractValue(prop, "splunk.url"));
            parameters.put("splunk.web.port", extractValue(prop, "splunk.web.port"));
            parameters.put("splunk.mgmt.port", extractValue(prop, "splunk.mgmt.port"));
            parameters.put("splunk.hec.port", extractValue(prop, "splunk.hec.port"));
            parameters.put("hec.token", extractValue(prop, "hec.token"));
            parameters.put("index", extractValue(prop, "index"));
            parameters.put("source.type", extractValue(prop, "source.type"));
        } catch (IOException ex) {
            // Load failures are logged, not thrown, so the caller just sees null parameters.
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
        Object configuredValue = prop.get(configPropertyName);
        return configuredValue == null ? null : configuredValue.toString();
    }
}
