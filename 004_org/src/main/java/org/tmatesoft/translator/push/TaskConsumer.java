/*
 * Receives each TaskResult after it is committed and checked. NOOP discards results and is the
 * fallback when no sink is set.
 */
package org.tmatesoft.translator.push;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.commit.TaskResult;

public interface TaskConsumer {

  void accept(@NotNull TaskResult taskResult);

  public static final TaskConsumer NOOP = new TaskConsumer() {
    @Override
    public void accept(@NotNull TaskResult taskResult) {

    }
  };
}
