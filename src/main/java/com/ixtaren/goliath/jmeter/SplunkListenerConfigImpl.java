/*
 * Plain serializable holder of the listener settings, implementing SplunkListenerConfig with
 * direct getters and setters that store values as given. Two getters derive their result:
 * getSamplerLogOption falls back to the default constant while nothing is set, and
 * isCollectJmeterServerLogs turns a stored position into a boolean. Unset int fields start at -1,
 * the same value a combo box reports with nothing selected, and string fields start null.
 */
package com.ixtaren.goliath.jmeter;

import com.ixtaren.goliath.jmeter.constant.EnabledDisabled;
import com.ixtaren.goliath.jmeter.constant.SamplerLogOption;
import com.ixtaren.goliath.jmeter.constant.SplunkListenerConfigConstants;

import java.io.Serializable;

public class SplunkListenerConfigImpl implements SplunkListenerConfig, Serializable {

    private static final long serialVersionUID = 4169814269381464300L;

    private String configVariable;

    private String splunkUrl;

    /**
     * Ports and batch size are kept as text exactly as given; nothing in this class parses or
     * checks them.
     */
    private String splunkWebPort;

    private String splunkMgmtPort;

    private String splunkHecPort;

    private String hecToken;

    private String index;

    private String sourceType;

    /**
     * -1 means not set; any int is kept as given and returned unchanged, without a range check
     * against IndexType.
     */
    private int indexType = -1;

    private String maxBatchSize;

    /**
     * Null until set; the getter substitutes the default instead of returning null.
     */
    private SamplerLogOption samplerLogOption;

    /**
     * -1 marks the value as not set. isCollectJmeterServerLogs reads that, or any other value
     * that is not the position of EnabledDisabled.Enabled, as disabled.
     */
    private int collectJmeterServerLogs = -1;

    @Override
    public SamplerLogOption getSamplerLogOption() {
        // Only the return value falls back; the field stays null, so a serialized copy still
        // records that no option was chosen.
        return samplerLogOption != null ? samplerLogOption : SplunkListenerConfigConstants.DEFAULT_SAMPLER_LOG_OPTION;
    }

    @Override
    public boolean isCollectJmeterServerLogs() {
        // True only when the stored position is that of EnabledDisabled.Enabled; any other
        // position, -1 included, means disabled.
        return collectJmeterServerLogs == EnabledDisabled.Enabled.ordinal();
    }

    @Override
    public String getConfigVariable() {
        return configVariable;
    }

    @Override
    public void setConfigVariable(String configVariable) {
        this.configVariable = configVariable;
    }

    @Override
    public String getSplunkUrl() {
        return splunkUrl;
    }

    @Override
    public void setSplunkUrl(String splunkUrl) {
        this.splunkUrl = splunkUrl;
    }

    @Override
    public String getSplunkWebPort() {
        return splunkWebPort;
    }

    @Override
    public void setSplunkWebPort(String splunkWebPort) {
        this.splunkWebPort = splunkWebPort;
    }

    @Override
    public String getSplunkMgmtPort() {
        return splunkMgmtPort;
    }

    @Override
    public void setSplunkMgmtPort(String splunkMgmtPort) {
        this.splunkMgmtPort = splunkMgmtPort;
    }

    @Override
    public String getSplunkHecPort() {
        return splunkHecPort;
    }

    @Override
    public void setSplunkHecPort(String splunkHecPort) {
        this.splunkHecPort = splunkHecPort;
    }

    @Override
    public String getHecToken() {
        return hecToken;
    }

    @Override
    public void setHecToken(String hecToken) {
        this.hecToken = hecToken;
    }

    @Override
    public String getIndex() {
        return index;
    }

    @Override
    public void setIndex(String index) {
        this.index = index;
    }

    @Override
    public String getSourceType() {
        return sourceType;
    }

    @Override
    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    @Override
    public int getIndexType() {
        return indexType;
    }

    @Override
    public void setIndexType(int indexType) {
        this.indexType = indexType;
    }

    @Override
    public String getMaxBatchSize() {
        return maxBatchSize;
    }

    @Override
    public void setMaxBatchSize(String maxBatchSize) {
        this.maxBatchSize = maxBatchSize;
    }

    @Override
    public void setSamplerLogOption(SamplerLogOption samplerLogOption) {
        // Passing null returns this object to the unset state, so the getter again yields the
        // default.
        this.samplerLogOption = samplerLogOption;
    }


    @Override
    public int getCollectJmeterServerLogs() {
        return collectJmeterServerLogs;
    }

    @Override
    public void setCollectJmeterServerLogs(int collectJmeterServerLogs) {
        // Any int is kept, including a position past EnabledDisabled.values(), which reads as
        // disabled.
        this.collectJmeterServerLogs = collectJmeterServerLogs;
    }
}
