/*
 * Console logger that prints trace messages, and so debug messages, too.
 */
package com.miratra.svngitkit.core.internal;

public class Editor extends ConsoleLogger {
    @Override
    public void trace(String message) {
        System.out.println(message);
    }
}
