/*
 * Base class for running a parsed command within a CommandContext. The environment and log are
 * read through the context on each call. Undo work is collected in a Rollback sink, a new
 * RollbackStack by default, which setSink can replace; flush runs rollback on whichever sink is
 * current. Subclasses put the actual work in execute().
 */
package org.tmatesoft.translator.process;

import org.tmatesoft.translator.rollback.Rollback;
import org.tmatesoft.translator.rollback.RollbackStack;
import org.tmatesoft.translator.util.PlatformSupport;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class CommandExecution {

  private final CommandContext context;
  private final CommandDescriptor command2;
  protected Rollback sink;

  protected CommandExecution(CommandContext context, CommandDescriptor command2) {
    this.context = context;
    this.command2 = command2;
    this.sink = new RollbackStack();
  }

  public CommandContext getContext() {
    return context;
  }

  public CommandDescriptor getCommand() {
    return command2;
  }

  public PlatformSupport getEnvironment() {
    return getContext().getContext();
  }

  public ConsolePrinter getLog() {
    return getContext().getLog();
  }

  public abstract void execute() throws TranslatorException;

  public Rollback getSink() {
    return sink;
  }

  public void setSink(Rollback sink) {
    this.sink = sink;
  }

  public void flush() throws TranslatorException {
    getSink().rollback();
  }

}
