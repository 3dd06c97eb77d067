/*
 * Stores the Splunk listener's config variable reference, metadata and performance metric list in
 * plain fields, and mirrors them into the arguments of a JMeter BackendListener. saveProperties
 * writes the fields, plus the element name, as arguments. loadProperties reads them back, leaving
 * a field null when its argument is missing. The GUI calls loadProperties before reading the
 * getters and saveProperties after setting them.
 */
package com.ixtaren.goliath.jmeter;

import com.ixtaren.goliath.jmeter.constant.SplunkListenerConstants;

import java.util.Map;

import org.apache.jmeter.samplers.Remoteable;
import org.apache.jmeter.visualizers.backend.BackendListener;

public class SplunkListenerTestElement extends BackendListener implements Remoteable {

    private static final long serialVersionUID = 6059641848601211380L;

    private String configVariableReference;

    private String jmeterMetadata;
    /**
     * Holds metric names joined by SplunkListenerConstants.LIST_SEPARATOR, as built by the GUI.
     */
    private String jmeterPerformanceMetrics;

    public void saveProperties() {
        setArgumentValue(SplunkListenerConstants.KEY_NAME, getName());
        setArgumentValue(SplunkListenerConstants.KEY_CONFIG_VARIABLE_REFERENCE, configVariableReference);
        setArgumentValue(SplunkListenerConstants.KEY_JMETER_METADATA, jmeterMetadata);
        setArgumentValue(SplunkListenerConstants.KEY_JMETER_PERFORMANCE_METRICS, jmeterPerformanceMetrics);
    }

    public void loadProperties() {
        Map<String, String> argumentsAsMap = getArguments().getArgumentsAsMap();
        configVariableReference = argumentsAsMap.get(SplunkListenerConstants.KEY_CONFIG_VARIABLE_REFERENCE);
        jmeterMetadata = argumentsAsMap.get(SplunkListenerConstants.KEY_JMETER_METADATA);
        jmeterPerformanceMetrics = argumentsAsMap.get(SplunkListenerConstants.KEY_JMETER_PERFORMANCE_METRICS);
    }

    public String getConfigVariableReference() {
        return configVariableReference;
    }

    public void setConfigVariableReference(String configVariableReference) {
        this.configVariableReference = configVariableReference;
    }

    public String getJmeterMetadata() {
        return jmeterMetadata;
    }

    public void setJmeterMetadata(String jmeterMetadata) {
        this.jmeterMetadata = jmeterMetadata;
    }

    public String getJmeterPerformanceMetrics() {
        return jmeterPerformanceMetrics;
    }

    public void setJmeterPerformanceMetrics(String metricsList) {
        this.jmeterPerformanceMetrics = metricsList;
    }

    /**
     * Removing the argument first keeps a single entry per name across repeated saves instead of
     * appending duplicates.
     */
    private void setArgumentValue(String name, String value) {
        getArguments().removeArgument(name);
        getArguments().addArgument(name, value);
    }

}
