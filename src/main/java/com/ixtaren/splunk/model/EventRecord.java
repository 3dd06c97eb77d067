package com.ixtaren.splunk.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;

/**
 * One event for the HTTP Event Collector: its time in epoch milliseconds and its message, which
 * is JSON text.
 */
public class EventRecord {

	private static final String KEY_JMETER_METADATA = "JMeterMetadata";

	private final long time;

	private final String message;

	private final EventMetadata eventMetadata;

	private JsonElement jmeterMetadata;

	private int retryCount;

	public EventRecord(long time, String message) {
		this(time, message, null);
	}

	public EventRecord(long time, String message, EventMetadata eventMetadata) {
		this.time = time;
		this.message = message;
		this.eventMetadata = eventMetadata;
	}

	public long getTime() {
		return time;
	}

	public String getMessage() {
		return message;
	}

	public EventMetadata getEventMetadata() {
		return eventMetadata;
	}

	public JsonElement getJmeterMetadata() {
		return jmeterMetadata;
	}

	public void setJmeterMetadata(JsonElement jmeterMetadata) {
		this.jmeterMetadata = jmeterMetadata;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public void increaseRetryCount() {
		retryCount++;
	}

	/**
	 * A record is given up once it has failed more times than the reconnection count allows.
	 */
	public boolean isDiscarded(int reconnectionCount) {
		return retryCount > reconnectionCount;
	}

	/**
	 * One HEC event object: the time in epoch seconds, the metadata fields, and the message under
	 * "event", with the JMeter metadata added to it when present. A message that is not JSON is
	 * sent as a string.
	 */
	public String getJsonMessage() {
		JsonObject json = new JsonObject();
		json.addProperty("time", BigDecimal.valueOf(time, 3));
		if (eventMetadata != null) {
			eventMetadata.getData().forEach(json::addProperty);
		}
		JsonElement event;
		try {
			event = JsonParser.parseString(message);
		} catch (JsonParseException ex) {
			event = new JsonPrimitive(message);
		}
		if (jmeterMetadata != null && event.isJsonObject()) {
			event.getAsJsonObject().add(KEY_JMETER_METADATA, jmeterMetadata);
		}
		json.add("event", event);
		return json.toString();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[time=" + time + ", retryCount=" + retryCount + ", message=" + message
				+ "]";
	}
}
