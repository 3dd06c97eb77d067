package com.ixtaren.splunk.utils;

import com.ixtaren.splunk.SplunkService;

import org.apache.http.client.HttpClient;

@FunctionalInterface
public interface HttpClientFactory {

	/**
	 * Builds the client that one sender uses to post to the service's collector.
	 */
	HttpClient create(SplunkService splunkService);
}
