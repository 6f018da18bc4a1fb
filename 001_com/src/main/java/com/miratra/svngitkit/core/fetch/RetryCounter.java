/*
 * Counts down remaining attempts from a limit; isAvailable stays true until the count drops below
 * zero, e.g. limit 1 allows two decrements before failing, while -1 never runs out. restart equals
 * reset.
 */
package com.miratra.svngitkit.core.fetch;

public class RetryCounter {
  public static RetryCounter unlimited() {
    return new RetryCounter(-1);
  }

  public static final RetryCounter ONE_SHOT = withLimit(1);

  public static RetryCounter withLimit(final int limit) {
    return new RetryCounter(limit);
  }

  private final int initialValue;

  private int remaining;

  public RetryCounter(final int limit) {
    this.initialValue = limit;
    reset();
  }

  public void reset() {
    remaining = initialValue;
  }

  public void decrement() {
    --remaining;
  }

  public void restart() {
    reset();
  }

  public boolean isAvailable() {
    return initialValue == -1 || remaining >= 0;
  }
}
