/*
 * Singleton factory returning a fresh default-constructed SplunkRestClientConfig on each call.
 */
package com.ixtaren.splunk;

public enum DefaultSplunkRestClientConfigFactory implements SplunkRestClientConfigFactory {
	THE_INSTANCE;
	
	@Override
	public SplunkRestClientConfig create() {
		return new SplunkRestClientConfig();
	}

}
