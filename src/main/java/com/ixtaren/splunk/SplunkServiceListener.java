package com.ixtaren.splunk;

@FunctionalInterface
public interface SplunkServiceListener {

	/**
	 * Called once, on the last sender thread, after the queue has drained and been closed.
	 */
	void serviceStopped();
}
