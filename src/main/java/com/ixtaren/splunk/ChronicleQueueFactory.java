package com.ixtaren.splunk;

import java.io.File;

import net.openhft.chronicle.queue.ChronicleQueue;

/**
 * Single-method hook that opens a Chronicle queue stored in a given folder.
 */
@FunctionalInterface
public interface ChronicleQueueFactory {

	ChronicleQueue create(File queueFolder);
}
