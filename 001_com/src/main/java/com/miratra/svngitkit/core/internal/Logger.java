package com.miratra.svngitkit.core.internal;

/**
 * Logging sink. logError takes the throwable separately so implementations decide whether to print
 * it.
 */
public interface Logger {
    void trace(String message);

    void info(String message);

    void warn(String message);

    void logError(String message, Throwable error);

    void debug(String message);
}
