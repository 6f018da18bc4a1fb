package com.miratra.svngitkit.core.internal;

/**
 * Log sink with five levels. error takes an optional throwable.
 */
public interface Logger {
	void debug(String text);

	void info(String text);

	void warn(String text);

	void error(String text, Throwable e);

	void verbose(String text);
}
