/*
 * Counts down from a limit, with -1 meaning unlimited; hasRemaining holds until the count drops
 * below zero, so a limit of 2 turns false on the third decrement.
 */
package com.miratra.svngitkit.core.commit;

public class RetryCounter {

  public static final RetryCounter ZERO = new RetryCounter(0);

  public static RetryCounter unlimited() {
    return new RetryCounter(-1);
  }

  public static RetryCounter withLimit(int limit) {
    return new RetryCounter(limit);
  }

  private final int limit;
  private int count;

  public RetryCounter(int limit) {
    this.limit = limit;
    this.count = limit;
  }

  public void decrement() {
    --count;
  }

  public void reset() {
    count = limit;
  }

  public boolean hasRemaining() {
    return this.limit == -1 || count >= 0;
  }
}
