/*
 * Holds mutable start and end commit times, both -1 until they are set. The setters ignore zero
 * and negative timestamps, so once a bound is set it can change only to another positive value.
 */
package org.tmatesoft.translator.commitmessage;

import org.tmatesoft.translator.graph.OperationProvider;
import org.tmatesoft.translator.graph.ShelfKind;

class TimeRange implements OperationProvider {
  private long start;
  private long end;

  public TimeRange() {
    this.start = -1L;
    this.end = -1L;
  }

  public long getStart() {
    return this.start;
  }

  public void setStart(long timestamp) {
    if (timestamp > 0L) {
      this.start = timestamp;
    }
  }

  public long getEnd() {
    return this.end;
  }

  public void setEnd(long timestamp) {
    if (timestamp > 0L) {
      this.end = timestamp;
    }
  }

  @Override
  public ShelfKind provideOperation() {
    return ShelfKind.TIME;
  }
}
