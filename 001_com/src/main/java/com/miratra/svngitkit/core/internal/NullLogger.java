/*
 * Logger that discards every message; the default aliases in Logger forward to these empty
 * methods, so they discard theirs too.
 */
package com.miratra.svngitkit.core.internal;

public class NullLogger implements Logger {
    @Override
    public void trace(String message) {
    }

    @Override
    public void info(String message) {
    }

    @Override
    public void warn(String message) {
    }

    @Override
    public void logError(String message, Throwable error) {
    }

    @Override
    public void debug(String message) {
    }
}
