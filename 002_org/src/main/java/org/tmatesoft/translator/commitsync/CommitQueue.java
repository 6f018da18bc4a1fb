/*
 * FIFO buffer of commit tasks. The enqueue methods append to the end, and dequeue removes from the
 * front or returns null once the list is empty.
 */
package org.tmatesoft.translator.commitsync;

import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.translator.command2.CommitTask;

public class CommitQueue {
  private final List pending = new ArrayList();

  public void enqueue(CommitTask command) {
    pending.add(command);
  }

  public void enqueueAll(List commands) {
    pending.addAll(commands);
  }

  public CommitTask dequeue() {
    if (pending.isEmpty()) {
      return null;
    }
    return (CommitTask) pending.remove(0);
  }

  public boolean isEmpty() {
    return pending.isEmpty();
  }
}
