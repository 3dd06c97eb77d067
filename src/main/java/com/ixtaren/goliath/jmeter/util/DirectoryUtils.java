/*
 * Returns the process working directory, read from the user.dir property, as a File.
 */
package com.ixtaren.goliath.jmeter.util;

import java.io.File;

public final class DirectoryUtils {

	private DirectoryUtils() {
	}

	public static File getJMeterBinDirectory() {
		return new File(System.getProperty("user.dir"));
	}
}
