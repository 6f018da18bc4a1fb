/*
 * Post-receive hook process that inherits ref reading and filtering from StdinHook and execution
 * from HookRunner. It supplies only the command sent to the daemon: the "post-receive" header, the
 * hook's repository root path and the git directory path.
 */
package org.tmatesoft.translator.hooks;

import java.io.File;

import org.tmatesoft.translator.client.DaemonClient;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.process.DaemonConfig;
import org.tmatesoft.translator.process.CommandLineBuilder;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.protocol.CommandResponse;

public class PostReceiveHook extends StdinHook {

  public static final String POST_RECEIVE_NAME = "post-receive";

  /**
   * Has no options; the name alone identifies the command.
   */
  private static final Command descriptor = new CommandDefinitionBuilder().name(POST_RECEIVE_NAME).build();

  /**
   * Binds the descriptor to RepositoryHook arguments and this class, which the factory
   * instantiates.
   */
  public static ProcessFactory create() {
    return ProcessFactory.create(descriptor, RepositoryHook.class, PostReceiveHook.class);
  }

  public PostReceiveHook(final DaemonConfig config, final RepositoryHook descriptor) {
    super(config, descriptor);
  }

  @Override
  protected CommandResponse buildHookCommand() {
    final CommandLineBuilder builder = new CommandLineBuilder();

    // header
    builder.header(POST_RECEIVE_NAME);

    // hook repository path
    final File repositoryDir = this.getRepositoryRoot();
    // Paths are converted with DaemonClient.toPath in the same form the pre-receive command uses.
    builder.add(DaemonClient.toPath(repositoryDir));
    // git directory path
    builder.add(DaemonClient.toPath(((RepositoryHook) this.getArguments()).getRepository().getGitDir()));

    return CommandResponse.create(builder.build());
  }

}
