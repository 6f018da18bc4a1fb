/*
 * Base class for commands that run inside the daemon on top of the session command, with a daemon
 * CommandContext as their context. It reaches the Daemon by casting that context back, asks the
 * Daemon for per-repository sync queues, and resolves repository and pid-file locations from the
 * project. Several methods are alternative names that return the same objects.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;

import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.process.AbstractSessionCommand;
import org.tmatesoft.translator.process.CommandDescriptor;
import org.tmatesoft.translator.process.DaemonFile;
import org.tmatesoft.translator.repository.AbstractRepository;
import org.tmatesoft.translator.repository.SyncQueueFactory;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class DaemonCommand extends AbstractSessionCommand {

  protected DaemonCommand(CommandContext context, CommandDescriptor descriptor) {
    super(context, descriptor);
  }

  final AbstractRepository fetchResult() {
    return getProject().lookupRepository(getEnvironment());
  }

  /**
   * Returns null when the repository resolves no path for the project directory or resolution
   * throws; the exception is logged, not rethrown.
   */
  public DaemonFile resolveDaemonFile() {
    try {
      File file = getRepository().resolvePath(getProjectDir());
      if (file == null) {
        return null;
      }
      return new DaemonFile(file);
    } catch (TranslatorException e) {
      Log.getInstance().logException(e);
      return null;
    }
  }

  protected Daemon getDaemonFactory() {
    // The context must be the daemon CommandContext; any other context makes this cast throw
    // ClassCastException.
    return ((CommandContext) getContext()).getFactory();
  }

  protected SyncQueue syncQueueFor(SyncQueueFactory p) {
    // Queue lookup is left entirely to the Daemon.
    return getDaemonFactory().getSyncQueue(p);
  }

  // The names under which the daemon commands reach the same things.

  public CommandDescriptor getArguments() {
    return getCommand();
  }

  public CommandDescriptor getDefinition() {
    return getCommand();
  }

  protected Daemon getDaemon() {
    return getDaemonFactory();
  }

  /**
   * The sync queue of the repository, started once per daemon.
   */
  protected SyncQueue lookupDaemonEntry(SyncQueueFactory factory) {
    return syncQueueFor(factory);
  }

  protected SyncQueue createSync(SyncQueueFactory factory) {
    return syncQueueFor(factory);
  }

  protected AbstractRepository getLocation() {
    return fetchResult();
  }

  protected File getRepositoryDir() {
    return getProjectDir();
  }

  /**
   * Fetches the latest available version into the repository's binaries directory after the
   * command; null when the command checks nothing.
   */
  public VersionChecker getVersionChecker() {
    // Returns a new checker over the project's lib directory on every call.
    return new VersionChecker(getProject().getLibDir());
  }
}
