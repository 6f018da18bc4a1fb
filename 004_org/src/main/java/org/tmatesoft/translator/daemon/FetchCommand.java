/*
 * Daemon command that runs a fetch for the repository named by its file argument and streams the
 * fetch output back to the requesting client through an OutputForwarder over the daemon context.
 * Its spec accepts only the async option, and the factory creates instances reflectively from that
 * spec and the argument class.
 */
package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.chook.ConfigLocator;
import org.tmatesoft.translator.chook.DaemonHost;
import org.tmatesoft.translator.chook.RepositoryLocator;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.output.ForwardingHandler;
import org.tmatesoft.translator.output.OutputHandler;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.util.TranslatorException;

public class FetchCommand extends AbstractCommand<FetchCommandArgs> {

  public static final CommandSpec SPEC = new CommandSpecBuilder()
            .setName("fetch")
            .addOption(CommandOption.ASYNC_OPTION)
            .build();

  @NotNull
  public static CommandFactory<FetchCommandArgs, DaemonContext, FetchCommand> factory() {
    return ReflectiveCommandFactory.of(SPEC, FetchCommandArgs.class, FetchCommand.class);
  }

  public FetchCommand(@NotNull DaemonContext context, @NotNull FetchCommandArgs args) {
    super(context, args);
  }

  @NotNull
  @Override
  protected ConfigLocator getConfigLocator() {
    // The repository config is found from the single file argument.
    return RepositoryLocator.locate(getArgs().getFile());
  }

  @Override
  public void run() throws TranslatorException {
    Log2.getInstance().info("Running fetch command.");

    DaemonHost host = getContext().getHost();
    DaemonContext messageSink = getSink();

    OutputForwarder forwarder = new OutputForwarder(messageSink);

    // In async mode the forwarder itself goes to fetch; otherwise it is wrapped in a
    // ForwardingHandler, and the cast selects the fetch overload that takes an OutputHandler.
    if (getArgs().isAsync()) {
      connect(host).fetch(forwarder);

    } else {
      ForwardingHandler handler = new ForwardingHandler(forwarder);

      connect(host).fetch((OutputHandler) handler);

    }
  }

}
