/*
 * Holds the Splunk connection settings of a JMeter config element in a delegate
 * SplunkListenerConfigImpl, and moves them between that delegate and the element's JMeter
 * properties. Every getter and setter forwards to the delegate, so the delegate is the working
 * copy and the properties are the persisted copy. saveProperties writes the delegate into
 * properties and, when a config variable is named, also adds an argument carrying the whole
 * delegate as JSON. loadProperties reads the properties back into the delegate, so it must run
 * before the getters reflect a saved plan. The test lifecycle callbacks do nothing.
 */
package com.ixtaren.goliath.jmeter;

import com.ixtaren.goliath.jmeter.constant.SamplerLogOption;
import com.ixtaren.goliath.jmeter.constant.SplunkListenerConfigConstants;
import com.ixtaren.goliath.jmeter.util.ConfigVariableUtils;
import com.google.gson.Gson;

import org.apache.commons.lang3.StringUtils;
import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.config.ConfigElement;
import org.apache.jmeter.samplers.Remoteable;
import org.apache.jmeter.testelement.TestStateListener;
import org.apache.jmeter.testelement.property.IntegerProperty;
import org.apache.jmeter.testelement.property.StringProperty;

/**
 * Extends Arguments so that the JSON copy added in saveProperties lives in this element's own
 * argument list, and implements Remoteable so JMeter may send the element to remote engines.
 */
public class SplunkListenerConfigTestElement extends Arguments
    implements ConfigElement, SplunkListenerConfig, Remoteable, TestStateListener {

    private static final long serialVersionUID = -1201579717170520875L;

    /**
     * One shared Gson instance serializes the delegate; being static, it is not part of the
     * element's serialized state.
     */
    private static final Gson GSON =  new Gson();
    /**
     * Working copy of every setting; all accessors below read and write here rather than in JMeter
     * properties.
     */
    private final SplunkListenerConfig splunkListenerConfig = new SplunkListenerConfigImpl();

    /**
     * Copies each delegate value into a JMeter property under its SplunkListenerConfigConstants
     * key, replacing any earlier property with that key.
     */
    public void saveProperties() {
        setProperty(new StringProperty(SplunkListenerConfigConstants.KEY_CONFIG_VARIABLE, getConfigVariable()));
        setProperty(new StringProperty(SplunkListenerConfigConstants.KEY_SPLUNK_URL, getSplunkUrl()));
        setProperty(new StringProperty(SplunkListenerConfigConstants.KEY_SPLUNK_WEB_PORT, getSplunkWebPort()));
        setProperty(new StringProperty(SplunkListenerConfigConstants.KEY_SPLUNK_MGMT_PORT, getSplunkMgmtPort()));
        setProperty(new StringProperty(SplunkListenerConfigConstants.KEY_SPLUNK_HEC_PORT, getSplunkHecPort()));
        setProperty(new StringProperty(SplunkListenerConfigConstants.KEY_HEC_TOKEN, getHecToken()));
        setProperty(new StringProperty(SplunkListenerConfigConstants.KEY_INDEX, getIndex()));
        setProperty(new StringProperty(SplunkListenerConfigConstants.KEY_SOURCE_TYPE, getSourceType()));
        setProperty(new IntegerProperty(SplunkListenerConfigConstants.KEY_INDEX_TYPE, getIndexType()));
        setProperty(new StringProperty(SplunkListenerConfigConstants.KEY_MAX_BATCH_SIZE, getMaxBatchSize()));
        SamplerLogOption samplerLogOption = getSamplerLogOption();
        // The enum is stored by constant name, and an unset option is stored as a null value
        // rather than as a string.
        setProperty(new StringProperty(SplunkListenerConfigConstants.SAMPLER_LOG_OPTION,
            samplerLogOption != null ? samplerLogOption.name() : null));
        setProperty(new IntegerProperty(SplunkListenerConfigConstants.KEY_COLLECT_JMETER_SERVER_LOGS, getCollectJmeterServerLogs()));

        // Only a non-blank config variable publishes the JSON copy, under the argument name
        // returned by ConfigVariableUtils.generateKey; the value is a snapshot taken now, so
        // settings changed later are not reflected until saveProperties runs again.
        if (!StringUtils.isBlank(getConfigVariable())) {
            addArgument(ConfigVariableUtils.generateKey(getConfigVariable()), GSON.toJson(splunkListenerConfig), "=");
        }
    }

    /**
     * Reverse of saveProperties, reading each key back into the delegate; it does not read the
     * JSON argument.
     */
    public void loadProperties() {
        setConfigVariable(getPropertyAsString(SplunkListenerConfigConstants.KEY_CONFIG_VARIABLE));
        setSplunkUrl(getPropertyAsString(SplunkListenerConfigConstants.KEY_SPLUNK_URL));
        setSplunkWebPort(getPropertyAsString(SplunkListenerConfigConstants.KEY_SPLUNK_WEB_PORT));
        setSplunkMgmtPort(getPropertyAsString(SplunkListenerConfigConstants.KEY_SPLUNK_MGMT_PORT));
        setSplunkHecPort(getPropertyAsString(SplunkListenerConfigConstants.KEY_SPLUNK_HEC_PORT));
        setHecToken(getPropertyAsString(SplunkListenerConfigConstants.KEY_HEC_TOKEN));
        setIndex(getPropertyAsString(SplunkListenerConfigConstants.KEY_INDEX));
        setSourceType(getPropertyAsString(SplunkListenerConfigConstants.KEY_SOURCE_TYPE));
        // Index type and server log collection are written as IntegerProperty in saveProperties,
        // so they are read back as ints here.
        setIndexType(getPropertyAsInt(SplunkListenerConfigConstants.KEY_INDEX_TYPE));
        setMaxBatchSize(getPropertyAsString(SplunkListenerConfigConstants.KEY_MAX_BATCH_SIZE));
        String sampleLogOption = getPropertyAsString(SplunkListenerConfigConstants.SAMPLER_LOG_OPTION);
        // An empty or missing option maps to null, while a non-empty value goes through
        // Enum.valueOf, which throws IllegalArgumentException for a name that is not a
        // SamplerLogOption constant.
        setSamplerLogOption(StringUtils.isNotEmpty(sampleLogOption) ? SamplerLogOption.valueOf(sampleLogOption): null);
        setCollectJmeterServerLogs(getPropertyAsInt(SplunkListenerConfigConstants.KEY_COLLECT_JMETER_SERVER_LOGS));
    }

    /**
     * Boolean view of the log collection setting, answered by the delegate rather than derived
     * here from getCollectJmeterServerLogs.
     */
    @Override
    public boolean isCollectJmeterServerLogs() {
        return splunkListenerConfig.isCollectJmeterServerLogs();
    }

    @Override
    public String getConfigVariable() {
        return splunkListenerConfig.getConfigVariable();
    }

    @Override
    public void setConfigVariable(String configVariable) {
        splunkListenerConfig.setConfigVariable(configVariable);
    }

    @Override
    public String getSplunkUrl() {
        return splunkListenerConfig.getSplunkUrl();
    }

    @Override
    public void setSplunkUrl(String splunkUrl) {
        splunkListenerConfig.setSplunkUrl(splunkUrl);
    }

    @Override
    public String getSplunkWebPort() {
        return splunkListenerConfig.getSplunkWebPort();
    }

    @Override
    public void setSplunkWebPort(String splunkWebPort) {
        splunkListenerConfig.setSplunkWebPort(splunkWebPort);
    }

    @Override
    public String getSplunkMgmtPort() {
        return splunkListenerConfig.getSplunkMgmtPort();
    }

    @Override
    public void setSplunkMgmtPort(String splunkMgmtPort) {
        splunkListenerConfig.setSplunkMgmtPort(splunkMgmtPort);
    }

    @Override
    public String getSplunkHecPort() {
        return splunkListenerConfig.getSplunkHecPort();
    }

    @Override
    public void setSplunkHecPort(String splunkHecPort) {
        splunkListenerConfig.setSplunkHecPort(splunkHecPort);
    }

    @Override
    public String getHecToken() {
        return splunkListenerConfig.getHecToken();
    }

    @Override
    public void setHecToken(String hecToken) {
        splunkListenerConfig.setHecToken(hecToken);
    }

    @Override
    public String getIndex() {
        return splunkListenerConfig.getIndex();
    }

    @Override
    public void setIndex(String index) {
        splunkListenerConfig.setIndex(index);
    }

    @Override
    public String getSourceType() {
        return splunkListenerConfig.getSourceType();
    }

    @Override
    public void setSourceType(String sourceType) {
        splunkListenerConfig.setSourceType(sourceType);
    }

    @Override
    public int getIndexType() {
        return splunkListenerConfig.getIndexType();
    }

    @Override
    public void setIndexType(int indexType) {
        splunkListenerConfig.setIndexType(indexType);
    }

    @Override
    public String getMaxBatchSize() {
        return splunkListenerConfig.getMaxBatchSize();
    }

    @Override
    public void setMaxBatchSize(String maxBatchSize) {
        splunkListenerConfig.setMaxBatchSize(maxBatchSize);
    }

    @Override
    public SamplerLogOption getSamplerLogOption() {
        return splunkListenerConfig.getSamplerLogOption();
    }

    @Override
    public void setSamplerLogOption(SamplerLogOption samplerLogOption) {
        splunkListenerConfig.setSamplerLogOption(samplerLogOption);
    }

    @Override
    public int getCollectJmeterServerLogs() {
        return splunkListenerConfig.getCollectJmeterServerLogs();
    }

    @Override
    public void setCollectJmeterServerLogs(int collectJmeterServerLogs) {
        splunkListenerConfig.setCollectJmeterServerLogs(collectJmeterServerLogs);
    }

    /**
     * The lifecycle callbacks are empty because the element only carries settings; saving and
     * loading happen only when callers invoke saveProperties or loadProperties.
     */
    @Override
    public void testStarted() {
        // nothing to do
    }

    @Override
    public void testStarted(String host) {
        // nothing to do
    }

    @Override
    public void testEnded() {
        // nothing to do
    }

    @Override
    public void testEnded(String host) {
        // nothing to do
    }
}
