package com.ixtaren.goliath.jmeter;

import com.ixtaren.goliath.jmeter.constant.SamplerLogOption;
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
 * Config element that keeps every Splunk listener setting in a SplunkListenerConfigImpl and copies
 * it to and from JMeter properties through saveProperties and loadProperties. All the interface
 * getters and setters delegate to that object.
 */
public class SplunkListenerConfigTestElement extends Arguments
    implements ConfigElement, SplunkListenerConfig, Remoteable, TestStateListener {

    private static final long serialVersionUID = -1201579717170520875L;

    private static final Gson GSON =  new Gson();
    /**
     * This object is also what GSON serializes in saveProperties, so every field it holds ends up
     * in the JSON argument.
     */
    private final SplunkListenerConfig splunkListenerConfig = new SplunkListenerConfigImpl();

    /**
     * The property names written here must match the ones read in loadProperties, or a saved plan
     * reloads with that setting lost.
     */
    public void saveProperties() {
        setProperty(new StringProperty("config.variable", getConfigVariable()));
        setProperty(new StringProperty("splunk.url", getSplunkUrl()));
        setProperty(new StringProperty("splunk.web.port", getSplunkWebPort()));
        setProperty(new StringProperty("splunk.mgmt.port", getSplunkMgmtPort()));
        setProperty(new StringProperty("splunk.hec.port", getSplunkHecPort()));
        setProperty(new StringProperty("hec.token", getHecToken()));
        setProperty(new StringProperty("index", getIndex()));
        setProperty(new StringProperty("source.type", getSourceType()));
        // Integer settings are stored as IntegerProperty and read back with getPropertyAsInt; the
        // rest are strings.
        setProperty(new IntegerProperty("index.type", getIndexType()));
        setProperty(new StringProperty("max.batch.size", getMaxBatchSize()));
        SamplerLogOption samplerLogOption = getSamplerLogOption();
        // A null option is stored as a null string value, which loadProperties turns back into
        // null.
        setProperty(new StringProperty("sampler.log.option",
            samplerLogOption != null ? samplerLogOption.name() : null));
        setProperty(new IntegerProperty("collect.jmeter.server.logs", getCollectJmeterServerLogs()));

        // With a blank config variable no JSON argument is added. Otherwise the whole config is
        // serialized under the key derived from the variable name, after the properties above are
        // set.
        if (!StringUtils.isBlank(getConfigVariable())) {
            addArgument(ConfigVariableUtils.generateKey(getConfigVariable()), GSON.toJson(splunkListenerConfig), "=");
        }
    }

    /**
     * Inverse of saveProperties: fills the delegate from the element's properties using the same
     * names.
     */
    public void loadProperties() {
        setConfigVariable(getPropertyAsString("config.variable"));
        setSplunkUrl(getPropertyAsString("splunk.url"));
        setSplunkWebPort(getPropertyAsString("splunk.web.port"));
        setSplunkMgmtPort(getPropertyAsString("splunk.mgmt.port"));
        setSplunkHecPort(getPropertyAsString("splunk.hec.port"));
        setHecToken(getPropertyAsString("hec.token"));
        setIndex(getPropertyAsString("index"));
        setSourceType(getPropertyAsString("source.type"));
        setIndexType(getPropertyAsInt("index.type"));
        setMaxBatchSize(getPropertyAsString("max.batch.size"));
        String sampleLogOption = getPropertyAsString("sampler.log.option");
        // An empty value becomes null. A non-empty name that is not a SamplerLogOption constant
        // makes valueOf throw IllegalArgumentException, and the rest of the load is skipped.
        setSamplerLogOption(StringUtils.isNotEmpty(sampleLogOption) ? SamplerLogOption.valueOf(sampleLogOption): null);
        setCollectJmeterServerLogs(getPropertyAsInt("collect.jmeter.server.logs"));
    }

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
     * The test lifecycle callbacks have no work to do for this element.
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
