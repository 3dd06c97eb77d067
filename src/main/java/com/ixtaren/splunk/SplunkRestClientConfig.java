package com.ixtaren.splunk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The sender settings, with plain defaults: bodies over 1024 bytes are gzipped, and a failed
 * post is retried up to 3 times, 5 seconds apart.
 */
public class SplunkRestClientConfig {

	private static final Logger LOGGER = LoggerFactory.getLogger(SplunkRestClientConfig.class);

	private final boolean dataCompression = true;

	private final long dataCompressionThreshold = 1024L;

	private final int reconnectionInterval = 5;

	private final int reconnectionCount = 3;

	public boolean isDataCompression() {
		return dataCompression;
	}

	/**
	 * In bytes of the UTF-8 body.
	 */
	public long getDataCompressionThreshold() {
		return dataCompressionThreshold;
	}

	/**
	 * In seconds.
	 */
	public int getReconnectionInterval() {
		return reconnectionInterval;
	}

	public int getReconnectionCount() {
		return reconnectionCount;
	}

	public void showSettings() {
		LOGGER.info("Splunk sender settings: data compression={}, compression threshold={} bytes, "
				+ "reconnection interval={} s, reconnection count={}", dataCompression, dataCompressionThreshold,
				reconnectionInterval, reconnectionCount);
	}
}
