package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.ComparatorException;

import java.io.PrintStream;

import org.tmatesoft.svn.util.SVNDebugLog;

/**
 * Static holder of the process-wide logger, plus assertion helpers that throw ComparatorException.
 */
public final class Log {

  /**
   * Mutable static state with no synchronization.
   */
  private static Logger logger = new DefaultLogger();

  public static Logger getLogger() {
    return logger;
  }

  public static void setLogger(final Logger value) {
    logger = value;
  }

  /**
   * Also replaces SVNKit's global debug log, so SVNKit output goes to the same stream. The current
   * time is passed in as the start time.
   */
  public static void setLogger(final Logger delegate, final PrintStream debugLog) {
    final DebugLogger debugLogger = new DebugLogger(debugLog, System.currentTimeMillis());
    SVNDebugLog.setDefaultLog(debugLogger);
    logger = new LogForwarder(delegate, debugLogger);
  }

  public static Object requireNonNull(final Object object) {
    check(object != null, "Object must not be null!");
    return object;
  }

  public static Object requireNonNull(final Object object, final String message) {
    check(object != null, "Object must not be null: " + message);
    return object;
  }

  /**
   * Fails with an empty message.
   */
  public static void requireNull(final Object object) {
    check(object == null);
  }

  public static void assertEquals(final int expected, final int actual) {
    check(expected == actual, expected + " != " + actual);
  }

  /**
   * Passes when the two objects are equal in either direction. Two nulls fail this check.
   */
  public static void assertEquals(final Object expected, final Object actual) {
    check(
      expected != null && expected.equals(actual) ||
      actual != null && actual.equals(expected)
    );
  }

  public static void check(final boolean expr) {
    check(expr, "");
  }

  public static void check(final boolean expr, final String message) {
    if (!expr) {
      fail(message);
    }
  }

  /**
   * Always throws, so it never returns normally.
   */
  public static void fail(final String message) {
    throw new ComparatorException(message);
  }

  private Log() {
  }
}
