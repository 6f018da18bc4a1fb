/*
 * Keeps one process-wide Logger in a static field, a ConsoleLogger until replaced, and offers
 * assertion helpers. installLogger also sets SVNKit's default debug log and wraps a delegate so
 * every message goes to both. The require* methods all end in fail, which throws
 * UncheckedKitException, so a failed check never returns to the caller.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.UncheckedKitException;

import java.io.PrintStream;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.svn.util.SVNLogType;

public final class Log {
    /**
     * Shared by all callers; callers that fetch it through getLogger on each use pick up a later
     * setLogger or installLogger.
     */
    private static Logger logger = new ConsoleLogger();

    public static Logger getLogger() {
        return logger;
    }

    public static void setLogger(Logger newLogger) {
        logger = newLogger;
    }

    /**
     * The debug log is stamped from the install time. Levels map as trace to FINE, info to INFO,
     * warn and logError to SEVERE, and debug to FINEST; logError writes the message and the
     * throwable as two records. A later call replaces this wrapper rather than adding to it.
     */
    public static void installLogger(final Logger delegate, PrintStream stream) {
        final TimestampedDebugLog debugLog = new TimestampedDebugLog(stream, System.currentTimeMillis());
        SVNDebugLog.setDefaultLog(debugLog);
        logger = new Logger() {
            @Override
            public void trace(String message) {
                delegate.trace(message);
                debugLog.log(SVNLogType.DEFAULT, message, Level.FINE);
            }

            @Override
            public void info(String message) {
                delegate.info(message);
                debugLog.log(SVNLogType.DEFAULT, message, Level.INFO);
            }

            @Override
            public void warn(String message) {
                delegate.warn(message);
                debugLog.log(SVNLogType.DEFAULT, message, Level.SEVERE);
            }

            @Override
            public void logError(String message, Throwable throwable) {
                delegate.logError(message, throwable);
                debugLog.log(SVNLogType.DEFAULT, message, Level.SEVERE);
                debugLog.log(SVNLogType.DEFAULT, throwable, Level.SEVERE);
            }

            @Override
            public void debug(String message) {
                delegate.debug(message);
                debugLog.log(SVNLogType.DEFAULT, message, Level.FINEST);
            }
        };
    }

    @NotNull
    public static <O> O requireNonNull(O object) {
        requireTrue(object != null, "Object must not be null!");
        return object;
    }

    @NotNull
    public static <O> O requireNonNullWithMessage(O object, String message) {
        requireTrue(object != null, "Object must not be null: " + message);
        return object;
    }

    public static void requireNull(Object object) {
        require(object == null);
    }

    public static void requireIntsEqual(int expected, int actual) {
        requireTrue(expected == actual, expected + " != " + actual);
    }

    /**
     * Passes when either side is non-null and equals the other, so requireEqual(null, null) fails.
     */
    public static void requireEqual(Object expected, Object actual) {
        require((expected != null && expected.equals(actual)) || (actual != null && actual.equals(expected)));
    }

    public static void require(boolean success) {
        // Fails with an empty message, unlike requireTrue callers that supply one.
        requireTrue(success, "");
    }

    public static void requireTrue(boolean success, String message) {
        if(!success) {
            Log.fail(message);
        }
    }

    // Force usage of static methods instead of constructor
    private Log() {
    }

    /**
     * Always throws, so code after a call to it is reached only when the check passed.
     */
    public static void fail(String message) {
        throw new UncheckedKitException(message);
    }
}
