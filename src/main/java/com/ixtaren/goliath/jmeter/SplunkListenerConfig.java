/*
 * Contract for the listener's settings: the Splunk URL with its web, management and HEC ports, the
 * HEC token, index, source type, index type, maximum batch size, sampler response logging option
 * and whether JMeter server logs are collected. Ports and batch size are strings. Index type and
 * server-log collection are int positions in their option lists, and isCollectJmeterServerLogs is
 * the boolean view of the latter.
 */
package com.ixtaren.goliath.jmeter;

import com.ixtaren.goliath.jmeter.constant.SamplerLogOption;

public interface SplunkListenerConfig {

    SamplerLogOption getSamplerLogOption();

    boolean isCollectJmeterServerLogs();

    String getConfigVariable();

    void setConfigVariable(String configVariable);

    String getSplunkUrl();

    void setSplunkUrl(String splunkUrl);

    String getSplunkWebPort();

    void setSplunkWebPort(String splunkWebPort);

    String getSplunkMgmtPort();

    void setSplunkMgmtPort(String splunkMgmtPort);

    String getSplunkHecPort();

    void setSplunkHecPort(String splunkHecPort);

    String getHecToken();

    void setHecToken(String hecToken);

    String getIndex();

    void setIndex(String index);

    String getSourceType();

    void setSourceType(String sourceType);

    /**
     * Position in IndexType.values(), the order in which the settings GUI lists the index types.
     */
    int getIndexType();

    void setIndexType(int indexType);

    String getMaxBatchSize();

    void setMaxBatchSize(String maxBatchSize);

    void setSamplerLogOption(SamplerLogOption samplerLogOption);

    /**
     * Position in EnabledDisabled.values(); isCollectJmeterServerLogs reads any position other
     * than that of EnabledDisabled.Enabled as disabled.
     */
    int getCollectJmeterServerLogs();

    void setCollectJmeterServerLogs(int collectJmeterServerLogs);
}
