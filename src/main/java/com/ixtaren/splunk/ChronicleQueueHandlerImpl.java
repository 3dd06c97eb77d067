/*
 * Stores event records in an on-disk Chronicle queue and reads them back. put serializes each
 * record as an EventMessage through an appender kept per calling thread. get reads under a lock on
 * the queue with a per-thread named tailer; it keeps the tailer's index after each successful read
 * in a counter shared by all threads, and moves each thread's tailer there before the next read,
 * so readers continue from a common position. close shuts the queue, waits for it to report
 * closed, then releases Chronicle's background resources and deletes the queue folder.
 */
package com.ixtaren.splunk;

import com.ixtaren.splunk.model.EventRecord;
import com.ixtaren.splunk.utils.FileUtils;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import net.openhft.chronicle.core.io.BackgroundResourceReleaser;
import net.openhft.chronicle.queue.ChronicleQueue;
import net.openhft.chronicle.queue.ExcerptAppender;
import net.openhft.chronicle.queue.ExcerptTailer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChronicleQueueHandlerImpl implements ChronicleQueueHandler {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(SenderThread.class);

	private static final String TAILER_NAME = "perfmeter";

	private static final int MAX_NUMBER_OF_RETRIES = 100;
	
	private final ChronicleQueue chronicleQueue;

	/**
	 * Each thread lazily gets its own appender on its first put, and keeps reusing it.
	 */
	private final ThreadLocal<ExcerptAppender> excerptAppender = new ThreadLocal<>();

	private final ThreadLocal<ExcerptTailer> tailerThreadLocal = new ThreadLocal<>();

	/**
	 * Shared by all reader threads; 0 means nothing has been read yet.
	 */
	private final AtomicLong currentReadIndex = new AtomicLong(0L);

	private final File queueFolder;
	
	ChronicleQueueHandlerImpl(File queueFolder) {
		this(queueFolder, ChronicleQueueFactoryImpl.THE_INSTANCE);
	}

	public ChronicleQueueHandlerImpl(File queueFolder,
			ChronicleQueueFactory queueFactory) {
		// The queue is opened here, so constructing a handler already creates queue files in
		// queueFolder.
		this.chronicleQueue = Objects.requireNonNull(queueFactory).create(queueFolder);
		this.queueFolder = queueFolder;
		LOGGER.info("Chronicle queue has been created: "
				+ chronicleQueue.fileAbsolutePath());
	}

	@Override
	public void put(final EventRecord eventRecord) {
		ExcerptAppender appender = excerptAppender.get();
		if (appender == null) {
			appender = chronicleQueue.acquireAppender();
			excerptAppender.set(appender);
		}
		appender.writeBytes(new EventMessage(eventRecord));
	}

	@Override
	public EventRecord get() {
		/*
		 * The chronicle queue is not thread safe for Tailer
		 */
		synchronized (chronicleQueue) {
			ExcerptTailer tailer = tailerThreadLocal.get();
			if (tailer == null) {
				tailer = chronicleQueue.createTailer(TAILER_NAME);
				tailerThreadLocal.set(tailer);
			}
			final long index = currentReadIndex.get();
			// With index 0 the tailer is left at the position it had when created, instead of
			// being moved.
			if (index > 0L) {
				tailer.moveToIndex(index);
			}
			final EventMessage eventMessage = new EventMessage();
			// Only a successful read advances the shared index, so the next get on any thread
			// resumes from here.
			if (tailer.readBytes(eventMessage)) {
				currentReadIndex.set(tailer.index());
				return eventMessage.createEventRecord();
			}
			// Null means no entry is available right now; callers poll again.
			return null;
		}
	}

	@Override
	public void close() {
		chronicleQueue.close();
		
		// Polls isClosed up to 100 times at 100 ms intervals, so it waits about 10 seconds at
		// most.
		int retryCounter = 0;
		
		try {
			while (!chronicleQueue.isClosed()) {
				if (retryCounter >= MAX_NUMBER_OF_RETRIES) {
					LOGGER.warn("Couldn't wait for chronicle-queue to stop");
					// Returning here still runs the finally block, so the folder is deleted even
					// when the queue never reports closed.
					return;
				}
				Thread.sleep(100L);
				retryCounter++;
			}
		} catch (InterruptedException e) {
			LOGGER.error("Interrupted while waiting for chronicle-queue to close", e);
			Thread.currentThread().interrupt();
		} finally {
			// Pending resources are released before deletion so that files the queue still holds
			// can be removed; any file that still can't be deleted is marked for deletion at JVM
			// exit.
			BackgroundResourceReleaser.releasePendingResources();
			FileUtils.deleteRecursive(queueFolder, f -> {
					LOGGER.info("Could not delete: " + f.getAbsolutePath() + ". I will be deleted on JVM shutdown");
					f.deleteOnExit();
			});
		}
	}

}
