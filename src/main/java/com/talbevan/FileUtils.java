package com.talbevan;

import java.io.File;

/**
 * Folder helpers for the storage directories.
 */
public class FileUtils {

	/**
	 * Returns the named folder under parent and creates it (and any missing parent) if needed.
	 */
	public static File subDir(File parent, String name) {
		File dir = new File(parent, name);
		makeDirs(dir);
		return dir;
	}

	/**
	 * A null dir, as when external storage is not mounted, is ignored.
	 */
	public static void makeDirs(File dir) {
		if (dir != null) {
			dir.mkdirs();
		}
	}

	/**
	 * Deletes the folder with everything in it, the folder itself included.
	 */
	public static void deleteRecursive(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File file : children) {
				if (file.isDirectory()) {
					deleteRecursive(file);
				} else {
					file.delete();
				}
			}
		}
		dir.delete();
	}
}
