/*
 * Writes info to standard output and warnings and errors to standard error, printing a stack trace
 * when one is given; debug output is dropped.
 */
package com.miratra.svngitkit.core.internal;

public class ConsoleLogger implements Logger {
	@Override
	public void debug(String text) {
	}

	@Override
	public void info(String text) {
		System.out.println(text);
	}

	@Override
	public void warn(String text) {
		System.err.println(text);
	}

	@Override
	public void error(String text, Throwable e) {
		System.err.println(text);
		if (e != null) {
			e.printStackTrace();
		}
	}

	@Override
	public void verbose(String text) {
		// Goes through debug, so a subclass that prints debug also prints verbose text.
		debug(text);
	}
}
