/*
 * Logs info to standard output, and warnings and errors, with any stack trace, to standard error.
 * Trace is dropped, and debug goes through trace, so it is dropped too.
 */
package com.miratra.svngitkit.core.internal;

public class ConsoleLogger implements Logger {
    @Override
    public void trace(String message) {
    }

    @Override
    public void info(String message) {
        System.out.println(message);
    }

    @Override
    public void warn(String message) {
        System.err.println(message);
    }

    @Override
    public void logError(String message, Throwable error) {
        System.err.println(message);
        if (error != null) {
            error.printStackTrace();
        }
    }

    @Override
    public void debug(String message) {
        trace(message);
    }
}
