/*
 * Adapter that sends output events, as their string form, and plain messages to the daemon
 * context's write; null messages are dropped.
 */
package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.output.OutputEvent;
import org.tmatesoft.translator.output.OutputListener;

public class OutputForwarder implements MessageSink, OutputListener {

  @NotNull
  private final DaemonContext context;

  public OutputForwarder(@NotNull DaemonContext context) {
    this.context = context;
  }

  @Override
  public void onEvent(@NotNull OutputEvent event) {
    context.write(event.toString());
  }

  @Override
  public void accept(@Nullable String obj) {
    if (obj != null) {
      context.write(obj);
    }
  }
}
