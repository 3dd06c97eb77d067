/*
 * Daemon worker that drains the Chronicle queue and posts events to Splunk in newline-joined
 * batches. run polls the queue, and plain records collect in a buffer. The buffer is sent as one
 * EventRecordBatch when the next record would reach the service's maximum batch size, or when the
 * queue runs empty. Records that are already batches are sent on their own. A failed send is
 * dropped for a give-up exception; otherwise it is put back on the queue after a delay until its
 * retry limit is reached. The thread stops on interrupt, on any exception, or once the queue and
 * buffer are empty and the service is not working, and in every case it deregisters itself.
 */
package com.ixtaren.splunk;

import com.ixtaren.splunk.model.EventRecord;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SenderThread extends Thread {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(SenderThread.class);

	/**
	 * Failures a resend cannot cure: unknown host, SSL errors and any non-503 error status from
	 * EventSender. Matching uses isInstance, so subclasses count too.
	 */
	private static final List<Class<? extends IOException>> GIVE_UP_EXCEPTIONS = Collections
			.unmodifiableList(Arrays.asList(UnknownHostException.class,
					SSLException.class, EventSender.SplunkClientError.class));

	private final SplunkService splunkService;

	private final EventSender eventSender;

	private final ChronicleQueueHandler queueHandler;

	/**
	 * Records in the current buffer; it is reset on each flush and only feeds the log line.
	 */
	private int batchCounter = 0;

	/**
	 * Totals since the thread started, used only for the per-second rates in the log.
	 */
	private int totalCount = 0;

	private int totalBatch = 0;

	private final long startTimeInMillis;

	public SenderThread(SplunkService splunkService) {
		this.splunkService = splunkService;
		this.eventSender = splunkService.newEventSender();
		this.queueHandler = splunkService.getChronicleQueueHandler();
		// As a daemon, a running sender does not keep the JVM alive.
		setDaemon(true);
		this.startTimeInMillis = System.currentTimeMillis();
	}

	private int getEventSize(EventRecord record) {
		if (record == null) {
			return 0;
		}
		// Size is measured in characters of the JSON string, not bytes.
		return record.getJsonMessage().length();
	}

	private void fillBuffer(StringBuilder buffer, EventRecord record) {
		if (record == null) {
			return;
		}

		buffer.append(record.getJsonMessage());
		buffer.append("\n");
		batchCounter += 1;
		totalCount++;
	}

	private boolean isFull(StringBuilder buffer, EventRecord record) {
		// For example, with a limit of 500, a 450-character buffer and a 50-character record are
		// full because 500 >= 500.
		return (buffer.length() + getEventSize(record)) >= splunkService
				.getMaxBatchSize();
	}

	@Override
	public void run() {
		try {
			StringBuilder buffer = new StringBuilder();
			while (!Thread.currentThread().isInterrupted()) {
				try {
					EventRecord eventRecord = queueHandler.get();
					// A null record with a non-empty buffer goes to handleBuffer, which flushes
					// the buffer. The loop exits only when the queue and buffer are both empty and
					// the service has stopped.
					if (eventRecord == null && buffer.length() == 0) {
						if (!splunkService.isWorking()) {
							break;
						}
						sleep();
					} else {
						handleBuffer(buffer, eventRecord);
					}
				} catch (Exception ex) {
					LOGGER.error("worker error", ex);
					break;
				}
			}
		} finally {
			splunkService.removeWorker(this);
		}
	}

	private void sleep() {
		try {
			// Half-second pause between polls of an empty queue.
			sleep(500);
		} catch (InterruptedException ex) {
			LOGGER.error(ex.getMessage(), ex);
			Thread.currentThread().interrupt();
		}
	}

	private void handleBuffer(StringBuilder buffer, EventRecord record)
			throws InterruptedException {
		// Flushes before adding when the queue is empty or the record would reach the limit. For
		// example, with a limit of 1000, a 900-character buffer and a 100-character record, it
		// flushes because 1000 >= 1000. An empty buffer is never sent.
		if (record == null || (buffer.length() > 0 && isFull(buffer, record))) {
			sendEvent(new EventRecordBatch(buffer.toString(),
					splunkService.getDefaultEventMetadata()));
			totalBatch++;
			logSendingInfo(buffer, record);
			buffer.setLength(0);
			batchCounter = 0;
		}
		// With a null record, the flush above has run and fillBuffer does nothing. A batch read
		// from the queue, such as a re-queued failed batch, skips the buffer and can go out before
		// records still waiting in it.
		if (record instanceof EventRecordBatch) {
			sendEvent(record);
		} else {
			fillBuffer(buffer, record);
		}
	}

	private void logSendingInfo(StringBuilder buffer, EventRecord record) {
		// Called before the buffer is cleared, so it reports the batch just sent; the rates divide
		// the totals by the elapsed seconds since construction.
		String debugString = String.format(
				"%40s total=%6d, per second(events/requests)=%7.2f/%7.2f, batch count=%5d, data size=%7d",
				getName(), totalCount,
				(totalCount / ((System.currentTimeMillis() - startTimeInMillis) / 1000.0)),
				(totalBatch / ((System.currentTimeMillis() - startTimeInMillis) / 1000.0)),
				batchCounter, buffer.length());
		// "full" marks a flush caused by size rather than by an empty queue; a null record adds 0
		// to the size.
		if (isFull(buffer, record)) {
			debugString += ", full";
		}
		LOGGER.info(debugString);
	}

	/**
	 * The caller never sees IOException: each failure is logged and then dropped or re-queued.
	 * Other exceptions are logged and the record is dropped; only an interrupt during a retry
	 * delay escapes.
	 */
	private void sendEvent(EventRecord record) throws InterruptedException {
		try {
			eventSender.sendEvent(record);
		} catch (IOException ex) {
			boolean isDiscarded = false;

			for (Class<? extends IOException> giveUpException : GIVE_UP_EXCEPTIONS) {
				if (giveUpException.isInstance(ex)) {
					isDiscarded = true;
					LOGGER.error(String.format("Message delivery failed: %s",
							record.toString()), ex);
					break;
				}
			}

			if (!isDiscarded) {
				LOGGER.error("Message delivery failed and begin to retry now.",
						ex);
				handleRetry(ex, record);
			}
		} catch (Exception ex) {
			LOGGER.error("Failed to send message to splunk", ex);
		}
	}

	private void handleRetry(IOException ex, EventRecord record)
			throws InterruptedException {

		int reconnectionInterval = splunkService.getSplunkRestClientConfig()
				.getReconnectionInterval();

		// A 503 and a refused connection wait the configured reconnection interval; any other
		// transport error waits one second.
		if (ex instanceof EventSender.SplunkServiceError) {
			LOGGER.warn("Retry {} after {} seconds", ex.getMessage(),
					reconnectionInterval);
			retry(record, reconnectionInterval);
		} else if (ex instanceof ConnectException) {
			LOGGER.warn("Retry connect {} after {} seconds",
					Thread.currentThread().getName(), reconnectionInterval);
			retry(record, reconnectionInterval);

		} else {
			LOGGER.warn("Resend {}", record);
			retry(record, 1);
		}
	}

	private void retry(EventRecord record, int sleepIntervalInSeconds)
			throws InterruptedException {

		int reconnectionCount = splunkService.getSplunkRestClientConfig()
				.getReconnectionCount();
		// The retry count is raised before the check, so isDiscarded sees the new count, and a
		// re-queued record carries it into EventMessage.
		record.increaseRetryCount();

		if (record.isDiscarded(reconnectionCount)) {
			LOGGER.error("Discard {}", record);
		} else {
			// Sleeps on this sender thread, so it sends nothing during the delay. The record is
			// then appended at the end of the queue, behind newer entries.
			Thread.sleep(sleepIntervalInSeconds * 1000L);
			queueHandler.put(record);
		}
	}
}
