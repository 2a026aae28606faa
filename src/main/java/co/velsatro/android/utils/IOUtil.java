/*
 * Finds the app's storage root and creates, checks and removes directories through java.io.File,
 * reporting results as booleans rather than exceptions.
 */
package co.velsatro.android.utils;

import android.content.Context;

import java.io.File;

/**
 * File system helpers for the local caches and recordings.
 */
public class IOUtil {

	/**
	 * Separator used to build the cache and record paths, e.g. "/velsatro/imageCache/".
	 */
	public static final String FS = File.separator;

	/**
	 * The app's base directory, without a trailing separator: the external files directory when
	 * one is available, otherwise the internal files directory.
	 */
	public static String getBaseLocalLocation(Context context) {
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		return dir.getAbsolutePath();
	}

	public static boolean isDirExist(String path) {
		return new File(path).isDirectory();
	}

	/**
	 * Creates the directory with any missing parents. Also true when it already exists.
	 */
	public static boolean makeDirs(String path) {
		File dir = new File(path);
		// mkdirs returns false when the directory already exists, so the isDirectory check keeps
		// that case true; the result is still false when a plain file sits at the path.
		return dir.mkdirs() || dir.isDirectory();
	}

	/**
	 * Deletes the file, or the directory with everything below it.
	 */
	public static void deleteFolder(File file) {
		// listFiles is null for a plain file or an unreadable directory, which ends the recursion
		// and leaves only the delete below.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFolder(child);
			}
		}
		// Children are removed first because File.delete removes only an empty directory; a failed
		// delete is not reported.
		file.delete();
	}
}
