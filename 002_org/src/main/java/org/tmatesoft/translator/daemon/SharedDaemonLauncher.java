/*
 * Launches the shared daemon process for a directory. startDaemon builds a start-shared-daemon
 * command from the directory, starts the process with no response handler, and waits for it. It
 * then returns the daemon info. The overrides name SubGitSharedDaemon as the daemon class and
 * build its arguments: the absolute directory path as both the svn and shared daemon options, plus
 * the given limit.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;

import org.tmatesoft.translator.SubGitDaemon;
import org.tmatesoft.translator.SubGitSharedDaemon;
import org.tmatesoft.translator.client.CommandResponse;
import org.tmatesoft.translator.client.ResponseHandler;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.ProcessArguments;
import org.tmatesoft.translator.process.ProcessArgumentsBuilder;
import org.tmatesoft.translator.repository.RepositoryCleaner;
import org.tmatesoft.translator.util.PlatformSupport;
import org.tmatesoft.translator.util.TranslationException;

public class SharedDaemonLauncher extends DaemonLauncher {
  
  private static final String COMMAND_NAME = "start-shared-daemon";
  
  public SharedDaemonLauncher(RepoDir repoDir, File binaryDir,
      PlatformSupport platformSupport, RepositoryCleaner cleaner,
      String commandName) {
    super(repoDir, binaryDir, platformSupport, cleaner, commandName);
  }
  
  public DaemonInfo startDaemon() throws TranslationException {
    final CommandResponse response = buildStartCommand();
    
    // awaitProcess runs before getDaemonInfo, so the info is read only after the wait for the
    // started process returns.
    awaitProcess(response, startProcess(response, (ResponseHandler) null));
    
    return getDaemonInfo();
  }
  
  @Override
  protected Class getDaemonClass() {
    return SubGitSharedDaemon.class;
  }
  
  @Override
  protected ProcessArguments createCommand(long limit) {
    final ProcessArgumentsBuilder builder = new ProcessArgumentsBuilder();
    
    builder.option(SubGitDaemon.svnOption, getDirectory().getAbsolutePath());
    // The limit is passed as its decimal text; for example, 30000 becomes "30000".
    builder.option(SubGitDaemon.limitOption, String.valueOf(limit));
    builder.option(SubGitDaemon.sharedDaemonOption, getDirectory().getAbsolutePath());
    
    return builder.build();
  }
  
  /**
   * Combines the fixed command name with the arguments derived from the directory and wraps the
   * result as a CommandResponse for startProcess and awaitProcess.
   */
  private CommandResponse buildStartCommand() {
    final ProcessArgumentsBuilder builder = new ProcessArgumentsBuilder();
    
    builder.command(COMMAND_NAME);
    builder.arguments(buildArguments(getDirectory()));
    
    return CommandResponse.from(builder.build());
  }

}
