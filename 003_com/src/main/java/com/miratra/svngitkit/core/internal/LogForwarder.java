/*
 * Sends each message to the delegate Logger first and then to the DebugLogger, mapping methods to
 * java.util.logging levels: debug to FINE, info to INFO, warn and logError to SEVERE, and trace to
 * FINEST.
 */
package com.miratra.svngitkit.core.internal;

import java.util.logging.Level;

import org.tmatesoft.svn.util.SVNLogType;

final class LogForwarder implements Logger {

  final Logger delegate;
  final DebugLogger debugLogger;

  LogForwarder(final Logger delegate, final DebugLogger debugLogger) {
    this.delegate = delegate;
    this.debugLogger = debugLogger;
  }

  @Override
  public void debug(final String message) {
    // The delegate runs first, so if it throws, the debug log receives nothing.
    delegate.debug(message);
    debugLogger.log(SVNLogType.DEFAULT, message, Level.FINE);
  }

  @Override
  public void info(final String message) {
    delegate.info(message);
    debugLogger.log(SVNLogType.DEFAULT, message, Level.INFO);
  }

  @Override
  public void warn(final String message) {
    delegate.warn(message);
    debugLogger.log(SVNLogType.DEFAULT, message, Level.SEVERE);
  }

  @Override
  public void logError(final String message, final Throwable throwable) {
    delegate.logError(message, throwable);
    debugLogger.log(SVNLogType.DEFAULT, message, Level.SEVERE);
    // logError records the message and the throwable as two separate SEVERE entries in the debug
    // log.
    debugLogger.log(SVNLogType.DEFAULT, throwable, Level.SEVERE);
  }

  @Override
  public void trace(final String message) {
    delegate.trace(message);
    debugLogger.log(SVNLogType.DEFAULT, message, Level.FINEST);
  }
}
