/*
 * Record holding already-joined event JSON. Its message is sent verbatim as the request body, and
 * its time is -1.
 */
package com.ixtaren.splunk;

import com.ixtaren.splunk.model.EventMetadata;
import com.ixtaren.splunk.model.EventRecord;

public class EventRecordBatch extends EventRecord {

	EventRecordBatch(String message, EventMetadata eventMetadata) {
		super(-1, message, eventMetadata);
	}

	@Override
	public String getJsonMessage() {
		return getMessage();
	}
}
