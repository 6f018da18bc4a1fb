/*
 * Declares five logging methods that implementations provide, plus default aliases that each
 * forward to one of them, so an implementation writes only those five.
 */
package com.miratra.svngitkit.core.internal;

public interface Logger {
    void trace(String message);

    void info(String message);

    void warn(String message);

    void logError(String message, Throwable error);

    void debug(String message);

    /**
     * The same sink under the other names its callers use: error and logLine report through
     * logError, verbose through trace, d and log through debug.
     */
    default void error(String message) {
        // No throwable is passed, so ConsoleLogger prints no stack trace here.
        logError(message, null);
    }

    default void error(String message, Throwable error) {
        logError(message, error);
    }

    default void logLine(String message, Throwable error) {
        logError(message, error);
    }

    default void verbose(String message) {
        trace(message);
    }

    default void d(String message) {
        debug(message);
    }

    default void log(String message) {
        debug(message);
    }

    default void log(String message, Throwable error) {
        logError(message, error);
    }

    /**
     * The error is not passed to logError; only its string form goes out at debug level, which
     * ConsoleLogger drops.
     */
    default void warn(String message, Throwable error) {
        warn(message);
        if (error != null) {
            debug(String.valueOf(error));
        }
    }

    default void logMessage(String message) {
        info(message);
    }

    default void println(String message) {
        info(message);
    }

    /**
     * Unlike info(String), this reports through logError, as an error.
     */
    default void info(String message, Throwable error) {
        logError(message, error);
    }
}
