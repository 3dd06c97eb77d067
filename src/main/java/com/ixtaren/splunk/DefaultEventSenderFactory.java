/*
 * Singleton factory creating an EventSender for a service with the default HTTP client factory.
 */
package com.ixtaren.splunk;

public enum DefaultEventSenderFactory implements EventSenderFactory {
	THE_INSTANCE;

	@Override
	public EventSender create(SplunkService splunkService) {
		return new EventSender(splunkService);
	}

}
