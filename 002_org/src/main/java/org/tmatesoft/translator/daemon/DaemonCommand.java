package org.tmatesoft.translator.daemon;

import java.io.File;

import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.process.AbstractSessionCommand;
import org.tmatesoft.translator.process.CommandDescriptor;
import org.tmatesoft.translator.repository.AbstractRepository;
import org.tmatesoft.translator.repository.SyncQueueFactory;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Base for commands run inside the daemon; it expects its context to be a CommandContext.
 */
public abstract class DaemonCommand extends AbstractSessionCommand {

  protected DaemonCommand(CommandContext context, CommandDescriptor descriptor) {
    super(context, descriptor);
  }

  final AbstractRepository fetchResult() {
    return getProject().lookupRepository(getEnvironment());
  }

  /**
   * Returns null both when the resolver gives no file and when it throws; the exception is logged,
   * not propagated.
   */
  public PidFileInfo resolveDaemonFile() {
    try {
      File file = getSession().getFileResolver().resolve(getProjectDir());
      if (file == null) {
        return null;
      }
      return new PidFileInfo(file);
    } catch (TranslatorException e) {
      Log.getInstance().logException(e);
      return null;
    }
  }

  /**
   * The cast throws ClassCastException if the context is not a CommandContext.
   */
  protected Daemon getDaemonFactory() {
    return ((CommandContext) getContext()).getFactory();
  }

  protected SyncQueue syncQueueFor(SyncQueueFactory p) {
    return getDaemonFactory().getSyncQueue(p);
  }

}
