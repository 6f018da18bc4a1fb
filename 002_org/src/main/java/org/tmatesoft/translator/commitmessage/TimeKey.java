/*
 * Task key holding a commit time, which TimeMatcher reads as seconds and multiplies by 1000 to
 * build dates.
 */
package org.tmatesoft.translator.commitmessage;

import org.tmatesoft.translator.graph.ShelfKind;
import org.tmatesoft.translator.graph.TaskProvider;

class TimeKey implements TaskProvider {
  private final long timestamp;

  TimeKey(long timestamp) {
    this.timestamp = timestamp;
  }

  public long getTimestamp() {
    return this.timestamp;
  }

  @Override
  public ShelfKind provideOperation() {
    return ShelfKind.TIME;
  }
}
