/*
 * Keeps one static Logger that setLogger replaces. Every failing condition goes through
 * check(expr, message), which throws via fail. The aliases delegate to requireNonNull,
 * requireNull, assertEquals or check, so changing those few methods changes all of them. The
 * two-argument setLogger also installs a DebugLogger as the SVNKit default debug log and wraps the
 * delegate in a LogForwarder that writes to both.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.UncheckedKitException;

import java.io.PrintStream;

import org.tmatesoft.svn.util.SVNDebugLog;

/**
 * Static holder of the process-wide logger, plus assertion helpers that throw UncheckedKitException.
 */
public final class Log {

  /**
   * Starts as a ConsoleLogger until setLogger replaces it; every accessor returns the current
   * value.
   */
  private static Logger logger = new ConsoleLogger();

  public static Logger getLogger() {
    return logger;
  }

  public static void setLogger(final Logger value) {
    logger = value;
  }

  public static void setLogger(final Logger delegate, final PrintStream debugLog) {
    // The debug logger receives the current time in milliseconds and is shared by SVNKit and the
    // forwarder, so both send their output to debugLog.
    final DebugLogger debugLogger = new DebugLogger(debugLog, System.currentTimeMillis());
    SVNDebugLog.setDefaultLog(debugLogger);
    logger = new LogForwarder(delegate, debugLogger);
  }

  public static <T> T requireNonNull(final T object) {
    check(object != null, "Object must not be null!");
    return object;
  }

  /**
   * The message is appended to a fixed prefix; for example, requireNonNull(null, "repo") throws
   * with Object must not be null: repo.
   */
  public static <T> T requireNonNull(final T object, final String message) {
    check(object != null, "Object must not be null: " + message);
    return object;
  }

  public static void requireNull(final Object object) {
    check(object == null);
  }

  /**
   * Compares primitive ints, so assertEquals(3, 4) fails with the message 3 != 4.
   */
  public static void assertEquals(final int expected, final int actual) {
    check(expected == actual, expected + " != " + actual);
  }

  public static void assertEquals(final Object expected, final Object actual) {
    // A match is accepted if either side's equals confirms it; a failure carries an empty message.
    check(
      expected != null && expected.equals(actual) ||
      actual != null && actual.equals(expected)
    );
  }

  public static void check(final boolean expr) {
    check(expr, "");
  }

  public static void check(final boolean expr, final String message) {
    // This is the one point where a false condition turns into an exception through fail.
    if (!expr) {
      fail(message);
    }
  }

  public static void fail(final String message) {
    throw new UncheckedKitException(message);
  }

  // Other names the callers use for the accessors and checks above.

  public static Logger get() {
    return logger;
  }

  public static Logger getInstance() {
    return logger;
  }

  public static Logger logger() {
    return logger;
  }

  public static Logger i() {
    return logger;
  }

  public static <T> T notNull(final T object) {
    return requireNonNull(object);
  }

  public static <T> T assertNotNull(final T object) {
    return requireNonNull(object);
  }

  public static <T> T assertNotNull(final T object, final String message) {
    return requireNonNull(object, message);
  }

  public static <T> T requireNotNull(final T object) {
    return requireNonNull(object);
  }

  public static <T> T checkNotNull(final T object) {
    return requireNonNull(object);
  }

  /**
   * record and trace log nothing; they only throw on null and return the object.
   */
  public static <T> T record(final T object) {
    return requireNonNull(object);
  }

  public static <T> T trace(final T object) {
    return requireNonNull(object);
  }

  /**
   * Overload resolution sends a primitive boolean to check(boolean) but a boxed Boolean here,
   * where only null fails, not false.
   */
  public static <T> T check(final T object) {
    return requireNonNull(object);
  }

  public static <T> T requireNonNullWithMessage(final T object, final String message) {
    return requireNonNull(object, message);
  }

  public static void assertTrue(final boolean expr) {
    check(expr);
  }

  public static void assertTrue(final boolean expr, final String message) {
    check(expr, message);
  }

  public static <T> T require(final T object) {
    return checkNotNull(object);
  }

  public static void require(final boolean expr) {
    check(expr);
  }

  public static void requireTrue(final boolean expr, final String message) {
    check(expr, message);
  }

  public static void checkState(final boolean expr) {
    check(expr);
  }

  public static void checkArgument(final boolean expr, final String message) {
    check(expr, message);
  }

  public static void requireIntsEqual(final int expected, final int actual) {
    assertEquals(expected, actual);
  }

  public static void checkEquals(final int expected, final int actual) {
    assertEquals(expected, actual);
  }

  public static void checkCount(final int expected, final int actual) {
    assertEquals(expected, actual);
  }

  public static void requireEqual(final Object expected, final Object actual) {
    assertEquals(expected, actual);
  }

  public static void assertFailed(final String message) {
    fail(message);
  }

  /**
   * Always throws; the return type lets a caller write {@code throw Log.fail()}.
   */
  public static RuntimeException fail() {
    // fail(message) always throws, so return null is never reached.
    fail("");
    return null;
  }

  /**
   * More of the checks, under the other names their callers use.
   */
  public static void error(final String message) {
    // Unlike the helpers around it, this throws nothing; it passes message to the current logger's
    // error method.
    logger.error(message);
  }

  /**
   * requireBlob and checkOpen resolve to the generic check(T), so they are null checks.
   */
  public static <T> T requireBlob(final T object) {
    return check(object);
  }

  public static <T> T checkOpen(final T object) {
    return check(object);
  }

  public static void requireEquals(final int expected, final int actual) {
    assertEquals(expected, actual);
  }

  public static void assertNull(final Object object) {
    requireNull(object);
  }

  private Log() {
  }
}
