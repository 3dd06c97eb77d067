/*
 * Single-method hook that builds a queue handler backed by a given folder.
 */
package com.ixtaren.splunk;

import java.io.File;

@FunctionalInterface
public interface ChronicleQueueHandlerFactory {

	ChronicleQueueHandler create(File queueFolder);
}
