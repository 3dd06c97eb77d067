/*
 * A source of SplunkRestClientConfig instances for the sender.
 */
package com.ixtaren.splunk;

public interface SplunkRestClientConfigFactory {

	SplunkRestClientConfig create();
}
