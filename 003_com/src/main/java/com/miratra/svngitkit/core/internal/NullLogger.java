/*
 * Logger that discards every message and exception.
 */
package com.miratra.svngitkit.core.internal;

public class NullLogger implements Logger {
	@Override
	public void debug(String text) {
	}

	@Override
	public void info(String text) {
	}

	@Override
	public void warn(String text) {
	}

	@Override
	public void error(String text, Throwable e) {
	}

	@Override
	public void verbose(String text) {
	}
}
