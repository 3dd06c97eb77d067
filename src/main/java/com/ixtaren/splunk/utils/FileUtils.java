package com.ixtaren.splunk.utils;

import java.io.File;
import java.util.function.Consumer;

public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * Deletes the file, or the folder with everything in it. Each file or folder that can't be
	 * deleted is handed to onFailure.
	 */
	public static void deleteRecursive(File file, Consumer<File> onFailure) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child, onFailure);
			}
		}
		if (file.exists() && !file.delete()) {
			onFailure.accept(file);
		}
	}
}
