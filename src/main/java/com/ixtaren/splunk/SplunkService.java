package com.ixtaren.splunk;

import com.ixtaren.splunk.model.EventMetadata;
import com.ixtaren.splunk.model.EventRecord;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

/**
 * Sends events to one HTTP Event Collector. Callers queue records in a Chronicle queue kept in a
 * temporary folder, and sender threads post them in batches until the service is closed and the
 * queue has drained.
 */
public class SplunkService {

	/**
	 * One sender thread: with two, a run was seen to lose one record and send another twice, when
	 * a worker's tailer could not move to the shared read index of a drained queue.
	 */
	private static final int NUMBER_OF_WORKERS = 1;

	private static final long BYTES_PER_MEGABYTE = 1024L * 1024L;

	private static final AtomicInteger SERVICE_COUNTER = new AtomicInteger();

	private final String url;

	private final String token;

	private final EventMetadata defaultEventMetadata;

	private final JsonElement jmeterMetadata;

	private final SplunkRestClientConfig splunkRestClientConfig;

	private final ChronicleQueueHandler chronicleQueueHandler;

	private final List<SenderThread> workers = new ArrayList<>();

	private final Set<String> workerNames;

	private final List<SplunkServiceListener> serviceListeners = new CopyOnWriteArrayList<>();

	/**
	 * Senders hold the read lock while they queue, so once close has the write lock no record is
	 * being queued and none will be.
	 */
	private final ReadWriteLock sendLock = new ReentrantReadWriteLock();

	private volatile boolean working = true;

	private volatile boolean stopped = false;

	private volatile long maxBatchSize = BYTES_PER_MEGABYTE;

	public SplunkService(String url, String token, EventMetadata defaultEventMetadata, JsonElement jmeterMetadata) {
		this.url = url;
		this.token = token;
		this.defaultEventMetadata = defaultEventMetadata;
		this.jmeterMetadata = jmeterMetadata;
		this.splunkRestClientConfig = DefaultSplunkRestClientConfigFactory.THE_INSTANCE.create();
		this.chronicleQueueHandler = ChronicleQueueHandlerFactoryImpl.THE_INSTANCE.create(createQueueFolder());
		final int serviceNumber = SERVICE_COUNTER.incrementAndGet();
		synchronized (workers) {
			for (int i = 1; i <= NUMBER_OF_WORKERS; i++) {
				SenderThread worker = new SenderThread(this);
				worker.setName("splunk-sender-" + serviceNumber + "-" + i);
				workers.add(worker);
			}
			workerNames = workers.stream().map(Thread::getName).collect(Collectors.toUnmodifiableSet());
			workers.forEach(Thread::start);
		}
	}

	private static File createQueueFolder() {
		try {
			return Files.createTempDirectory("splunk-queue-").toFile();
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	public String getUrl() {
		return url;
	}

	public String getToken() {
		return token;
	}

	public EventMetadata getDefaultEventMetadata() {
		return defaultEventMetadata;
	}

	public SplunkRestClientConfig getSplunkRestClientConfig() {
		return splunkRestClientConfig;
	}

	EventSender newEventSender() {
		return DefaultEventSenderFactory.THE_INSTANCE.create(this);
	}

	public ChronicleQueueHandler getChronicleQueueHandler() {
		return chronicleQueueHandler;
	}

	/**
	 * Queues the record with the default event metadata and the JMeter metadata. It logs nothing,
	 * since it is called from inside logging, and after close it queues nothing.
	 */
	public void send(EventRecord eventRecord) throws IOException {
		final EventRecord queued = new EventRecord(eventRecord.getTime(), eventRecord.getMessage(),
				defaultEventMetadata);
		queued.setJmeterMetadata(jmeterMetadata);
		sendLock.readLock().lock();
		try {
			if (working) {
				chronicleQueueHandler.put(queued);
			}
		} catch (RuntimeException ex) {
			throw new IOException("Could not queue the event: " + ex.getMessage(), ex);
		} finally {
			sendLock.readLock().unlock();
		}
	}

	public void addServiceListener(SplunkServiceListener serviceListener) {
		serviceListeners.add(serviceListener);
	}

	public boolean isServiceThread(String threadName) {
		return workerNames.contains(threadName);
	}

	/**
	 * The size is given in megabytes.
	 */
	public void setMaxBatchSize(long maxBatchSizeInMegabytes) {
		this.maxBatchSize = maxBatchSizeInMegabytes * BYTES_PER_MEGABYTE;
	}

	/**
	 * The limit in characters that a batch's buffer is kept under.
	 */
	public long getMaxBatchSize() {
		return maxBatchSize;
	}

	public boolean isWorking() {
		return working;
	}

	/**
	 * When the last worker is gone, the queue is closed, the listeners are told, and the service
	 * counts as stopped.
	 */
	public void removeWorker(SenderThread worker) {
		synchronized (workers) {
			workers.remove(worker);
			if (!workers.isEmpty()) {
				return;
			}
		}
		try {
			chronicleQueueHandler.close();
			serviceListeners.forEach(SplunkServiceListener::serviceStopped);
		} finally {
			stopped = true;
		}
	}

	/**
	 * Stops taking records. The workers go on until the queue has drained.
	 */
	public void close() {
		sendLock.writeLock().lock();
		try {
			working = false;
		} finally {
			sendLock.writeLock().unlock();
		}
	}

	public boolean isStopped() {
		return stopped;
	}
}
