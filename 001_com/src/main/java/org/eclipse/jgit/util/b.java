package org.eclipse.jgit.util;

/**
 * Common Path utility methods
 */
public final class b {
	/**
	 * Gets the filename portion of this path (excluding parent directories).
	 *
	 * @param path
	 *            slash-separated path
	 * @return filename (without parents)
	 */
	public static String a(String path) {
		final int lastIndex = path.lastIndexOf('/');
		// With no slash, the whole path is returned. A trailing slash yields "", so "x/y/" gives
		// "".
		return lastIndex >= 0 ? path.substring(lastIndex + 1) : path;
	}

	public static String b(String path) {
		// Only one leading slash is removed, so "//x" becomes "/x".
		return path.length() > 0 && path.charAt(0) == '/' ? path.substring(1) : path;
	}

	/**
	 * Add a trailing '/' to {@code path}.
	 *
	 * @param path
	 *            relative path name.
	 * @return the {@code path} with '/' appended if not already ending in '/'.
	 */
	public static String c(String path) {
		// An empty path becomes "/".
		return path.length() != 0 && path.charAt(path.length() - 1) == '/' ? path : path + "/";
	}
}
