/*
 * Singleton factory returning a new ChronicleQueueHandlerImpl, which opens its queue through the
 * default Chronicle queue factory.
 */
package com.ixtaren.splunk;

import java.io.File;

public enum ChronicleQueueHandlerFactoryImpl
		implements ChronicleQueueHandlerFactory {
	THE_INSTANCE;

	@Override
	public ChronicleQueueHandler create(File queueFolder) {
		return new ChronicleQueueHandlerImpl(queueFolder);
	}

}
