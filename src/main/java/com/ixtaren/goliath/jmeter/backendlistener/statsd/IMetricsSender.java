package com.ixtaren.goliath.jmeter.backendlistener.statsd;

/**
 * Sending metrics from MetricsClient
 *
 */
public interface IMetricsSender {
	/**
	 * Called once per batch with all selected samples' lines joined into one string.
	 */
	public void send(String metric);
}
