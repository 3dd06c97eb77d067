package com.ixtaren.splunk.utils;

import com.ixtaren.splunk.SplunkService;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

public enum DefaultHttpClientFactory implements HttpClientFactory {
	THE_INSTANCE;

	/**
	 * The client is built from the system properties, so the javax.net.ssl key and trust store
	 * settings apply to it.
	 */
	@Override
	public HttpClient create(SplunkService splunkService) {
		return HttpClients.createSystem();
	}
}
