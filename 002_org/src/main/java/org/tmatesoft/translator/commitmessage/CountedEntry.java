/*
 * Pairs a task key with a count; TimeMatcher uses a count of one to decide whether the key may set
 * a range start.
 */
package org.tmatesoft.translator.commitmessage;

import org.tmatesoft.translator.graph.TaskProvider;

public class CountedEntry {
  private final TaskProvider key;
  private final int count;

  public CountedEntry(TaskProvider key, int count) {
    this.key = key;
    this.count = count;
  }

  public TaskProvider getKey() {
    return this.key;
  }

  public int getCount() {
    return this.count;
  }
}
