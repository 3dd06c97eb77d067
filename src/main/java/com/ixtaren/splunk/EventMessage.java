/*
 * Holds a serializable snapshot of an EventRecord for writing to and reading from the Chronicle
 * queue. The record constructor flattens the event metadata to a plain map and the JMeter JSON to
 * text. createEventRecord reverses this: it rebuilds either a batch or a plain record based on the
 * stored class name, reparses the JSON and restores the retry count. The no-argument constructor
 * gives an empty instance that the queue reader fills.
 */
package com.ixtaren.splunk;

import com.ixtaren.splunk.model.EventMetadata;
import com.ixtaren.splunk.model.EventRecord;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Objects;

import net.openhft.chronicle.wire.SelfDescribingMarshallable;

public class EventMessage extends SelfDescribingMarshallable {

	private long startTime;

	private String message;

	private Map<String,String> eventMetadata;
	
	private String jmeterMetadata;

	private int retryCount;

	private String className;

	EventMessage(final EventRecord record) {
		Objects.requireNonNull(record, "record is null");
		this.startTime = record.getTime();
		this.message = record.getMessage();
		final EventMetadata eventMetadata = record.getEventMetadata();
		this.eventMetadata = eventMetadata != null ? eventMetadata.getData() : null;
		final JsonElement metadata = record.getJmeterMetadata();
		this.jmeterMetadata = metadata != null ? metadata.toString() : null;
		this.retryCount = record.getRetryCount();
		// Storing the class name lets createEventRecord rebuild an EventRecordBatch as a batch;
		// any other class comes back as a plain EventRecord.
		this.className= record.getClass().getName(); 
	}

	EventMessage() {
	}

	EventRecord createEventRecord() {
		final EventRecord record;
		if (EventRecordBatch.class.getName().equals(className)) {
			// The batch constructor fixes the time at -1, so the stored start time is not used for
			// batches.
			record = new EventRecordBatch(getMessage(), getEventMetadata());
		} else {
			record = new EventRecord(getStartTime(), getMessage(), getEventMetadata());
		}
		final String jmeterMetadata = getJmeterMetadata();
		if (jmeterMetadata != null) {
			// The text was produced by JsonElement.toString in the constructor, so it parses back
			// to an equal element.
			record.setJmeterMetadata(JsonParser.parseString(jmeterMetadata));
		}
		record.setRetryCount(getRetryCount());
		return record;
	}

	public long getStartTime() {
		return startTime;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Wraps the stored map in a new EventMetadata on each call.
	 */
	public EventMetadata getEventMetadata() {
		return eventMetadata != null ? new EventMetadata(eventMetadata) : null;
	}
	
	public String getJmeterMetadata() {
		return jmeterMetadata;
	}

	public int getRetryCount() {
		return retryCount;
	}

}
