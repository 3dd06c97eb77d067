/*
 * Contract for writing and reading event records through a queue; close declares no checked
 * exception.
 */
package com.ixtaren.splunk;

import com.ixtaren.splunk.model.EventRecord;

public interface ChronicleQueueHandler extends AutoCloseable {

	void put(EventRecord eventRecord);

	EventRecord get();

	@Override
	void close();
}
