package com.ixtaren.goliath.jmeter.constant;

/**
 * This class stores names of and default values of the fields of the Splunk Listener config.
 */
public class SplunkListenerConfigConstants {
    // name of listener config
    public static final String LISTENER_CONFIG_NAME = SplunkListenerConstants.LISTENER_NAME.concat(" Config");
    // config variable key
    public static final String KEY_CONFIG_VARIABLE = "config.variable";
    // splunk url key
    public static final String KEY_SPLUNK_URL = "splunk.url";
    // splunk port keys
    public static final String KEY_SPLUNK_WEB_PORT = "splunk.web.port";
    /**
     * Ports are kept as strings, like the other text values. The defaults below are Splunk's usual
     * web, management and HEC ports.
     */
    public static final String KEY_SPLUNK_MGMT_PORT = "splunk.mgmt.port";
    public static final String KEY_SPLUNK_HEC_PORT = "splunk.hec.port";
    // hec token key
    public static final String KEY_HEC_TOKEN = "hec.token";
    // splunk index key
    public static final String KEY_INDEX = "index";
    // splunk advanced settings keys
    public static final String KEY_SOURCE_TYPE = "source.type";
    public static final String KEY_INDEX_TYPE = "index.type";
    public static final String KEY_MAX_BATCH_SIZE = "max.batch.size";
    public static final String SAMPLER_LOG_OPTION = "sampler.log.option";
    public static final String KEY_COLLECT_JMETER_SERVER_LOGS = "collect.jmeter.server.logs";

    // DEFAULTS FOR THE ABOVE KEYS
    // splunk url default
    public static final String DEFAULT_SPLUNK_URL = "https://127.0.0.1";
    // splunk default port defaults
    public static final String DEFAULT_SPLUNK_WEB_PORT = "8000";
    public static final String DEFAULT_SPLUNK_MGMT_PORT = "8089";
    public static final String DEFAULT_SPLUNK_HEC_PORT = "8088";
    // hec token default
    public static final String DEFAULT_HEC_TOKEN = "";
    // splunk default index default
    public static final String DEFAULT_INDEX = "jmeter";
    // splunk advanced settings defaults
    public static final String DEFAULT_SOURCE_TYPE = "jmeter";
    /**
     * Unlike the string defaults around them, this and the log collection default are ints.
     */
    public static final int DEFAULT_INDEX_TYPE = 0;
    /**
     * A maximum batch size of 1 means each batch holds one event.
     */
    public static final String DEFAULT_MAX_BATCH_SIZE = "1";
    /**
     * By default only failed samples are logged.
     */
    public static final SamplerLogOption DEFAULT_SAMPLER_LOG_OPTION = SamplerLogOption.FAILURES_ONLY;
    public static final int DEFAULT_COLLECT_JMETER_SERVER_LOGS = 1;

    /**
     * Holds constants only and is not instantiable.
     */
    private SplunkListenerConfigConstants() {
    }
}
