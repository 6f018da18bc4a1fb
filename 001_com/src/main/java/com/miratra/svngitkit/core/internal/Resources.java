/*
 * Closes JGit inserters, readers and walks without throwing. Each public overload passes its
 * object to closeResource, which finds a public close or release method by reflection and invokes
 * it. Failures, including finding neither method, are logged through Log's logger instead of
 * reaching the caller.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;

public class Resources {
    public static void closeQuietly(ObjectInserter reader) {
        closeResource(reader);
    }

    public static void closeQuietly(ObjectReader reader) {
        closeResource(reader);
    }

    public static void closeQuietly(RevWalk walk) {
        closeResource(walk);
    }

    public static void closeQuietly(TreeWalk walk) {
        closeResource(walk);
    }

    // invokes close(), or release() where close() is not available
    private static void closeResource(Object object) {
        Method method = null;
        try {
            // getMethod sees only public methods, inherited ones included, so close is found on
            // any subclass that has it.
            method = object.getClass().getMethod("close");
        } catch (NoSuchMethodException e) {
            method = null;
        }
        if (method == null) {
            try {
                method = object.getClass().getMethod("release");
            } catch (NoSuchMethodException e) {
                method = null;
            }
        }

        try {
            if (method == null) {
                // Neither method exists, so this error is raised only to be caught and logged
                // below.
                throw unsupportedVersionError();
            }
            boolean access = method.isAccessible();
            try {
                // Access is forced on for the call, then reset in finally to the flag read before
                // it.
                method.setAccessible(true);
                method.invoke(object);
            } finally {
                method.setAccessible(access);
            }
        } catch (IllegalAccessException e) {
            Log.getLogger().logError(e.getMessage(), e);
        } catch (InvocationTargetException e) {
            // An exception thrown by close or release itself arrives wrapped here and is logged,
            // not rethrown.
            Log.getLogger().logError(e.getMessage(), e);
        } catch (GitKitException2 e) {
            Log.getLogger().logError(e.getMessage(), e);
        }
    }

    private static GitKitException2 unsupportedVersionError() {
        return new GitKitException2("Unsupported JGit version");
    }

    // closeQuietly under the other names its callers use.

    public static void close(ObjectInserter inserter) {
        closeQuietly(inserter);
    }

    public static void release(ObjectInserter inserter) {
        closeQuietly(inserter);
    }

    public static void close(RevWalk walk) {
        closeQuietly(walk);
    }
}
