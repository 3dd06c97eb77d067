/*
 * Singleton factory that opens a binary-wire SingleChronicleQueue in the given folder. A null
 * folder fails at once with NullPointerException, before the builder runs.
 */
package com.ixtaren.splunk;

import java.io.File;
import java.util.Objects;

import net.openhft.chronicle.queue.ChronicleQueue;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueueBuilder;

public enum ChronicleQueueFactoryImpl implements ChronicleQueueFactory {
	THE_INSTANCE;

	@Override
	public ChronicleQueue create(File queueFolder) {
		return SingleChronicleQueueBuilder
				.binary(Objects.requireNonNull(queueFolder, "queueFolder is null"))
				.build();
	}
}
