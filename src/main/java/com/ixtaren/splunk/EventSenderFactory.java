/*
 * Hook for building an EventSender bound to a given service.
 */
package com.ixtaren.splunk;

public interface EventSenderFactory {
	
	EventSender create(SplunkService splunkService);
}
