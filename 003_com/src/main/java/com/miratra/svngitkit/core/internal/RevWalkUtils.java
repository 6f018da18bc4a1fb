/*
 * Releases JGit walkers, readers and inserters by calling their public close() method through
 * reflection, or release() if close() is absent. No failure reaches the caller: a missing method,
 * a reflection error or an exception thrown by the method is logged through Log.get().
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;

public class RevWalkUtils {
	public static void close(ObjectInserter inserter) {
		closeObject(inserter);
	}

	public static void close(ObjectReader reader) {
		closeObject(reader);
	}

	public static void close(RevWalk walk) {
		closeObject(walk);
	}

	public static void close(TreeWalk walk) {
		closeObject(walk);
	}

	private static void closeObject(Object object) {
		Method closeMethod;

		// Prefer close(), fall back to release()
		try {
			closeMethod = object.getClass().getMethod("close");
		} catch (NoSuchMethodException e) {
			closeMethod = null;
		}

		if (closeMethod == null) {
			try {
				closeMethod = object.getClass().getMethod("release");
			} catch (NoSuchMethodException ignored) {
			}
		}

		try {
			if (closeMethod == null) {
				// The exception thrown here is caught just below and only logged.
				throw unsupportedVersionException();
			}
			final boolean accessible = closeMethod.isAccessible();
			try {
				closeMethod.setAccessible(true);
				closeMethod.invoke(object);
			} finally {
				closeMethod.setAccessible(accessible);
			}
		} catch (IllegalAccessException e) {
			Log.get().error(e.getMessage(), e);
		} catch (InvocationTargetException e) {
			// Wraps any exception thrown by close() or release() itself.
			Log.get().error(e.getMessage(), e);
		} catch (GitKitException2 e) {
			Log.get().error(e.getMessage(), e);
		}
	}

	private static GitKitException2 unsupportedVersionException() {
		return new GitKitException2("Unsupported JGit version");
	}

	/**
	 * Alias kept for release-style callers; it does exactly what close(RevWalk) does.
	 */
	public static void release(RevWalk walk) {
		close(walk);
	}
}
