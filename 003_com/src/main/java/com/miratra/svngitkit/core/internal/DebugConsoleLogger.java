/*
 * Console logger that also prints debug text, and therefore verbose text, to standard output.
 */
package com.miratra.svngitkit.core.internal;

public class DebugConsoleLogger extends ConsoleLogger {
	@Override
	public void debug(String text) {
		System.out.println(text);
	}
}
