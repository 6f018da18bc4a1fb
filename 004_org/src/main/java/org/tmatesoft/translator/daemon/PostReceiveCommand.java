/*
 * Post-receive hook command: it triggers a sync through the daemon host, then compares the running
 * product version with the one in the locator's properties file. When a newer version is
 * available, it writes an upgrade notice to the client. It returns no version checker.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.util.ProductInfo;

public class PostReceiveCommand extends AbstractRefCommand {

  public static final CommandSpec SPEC = new CommandSpecBuilder()
          .setName("post-receive").build();

  @NotNull
  public static CommandFactory<HookContext, DaemonContext, PostReceiveCommand> factory() {
    return ReflectiveCommandFactory.of(SPEC, HookContext.class, PostReceiveCommand.class);
  }

  public PostReceiveCommand(@NotNull DaemonContext context, @NotNull HookContext args) {
    super(context, args);
  }

  @Override
  public void run() {
    connect(getContext().getHost()).sync();

    checkForNewVersion();
  }

  @Nullable
  @Override
  public VersionChecker getVersionChecker() {
    return null;
  }

  private void checkForNewVersion() {
    Log2.getInstance().info("Checking for new version.");

    ProductInfo current = ProductInfo.current();
    File file = getEnvironment().getLocator().getPropsFile(getFileName());

    // Without a properties file there is no check and no message; with one, the available version
    // is read only when the current version is known.
    if (file != null) {
      ProductInfo available = current == null ? null : current.fromFile(file, false);
      Log2.getInstance().info("Current version: %s.", current);
      Log2.getInstance().info("Available version: %s.", available);

      // Suggests an upgrade only when both versions are known and the current one is older; an
      // equal or newer version, or an unknown one, is only logged.
      boolean suggest = current != null && available != null && current.isOlderThan(available);
      if (suggest) {
        Log2.getInstance().info("Will suggest to upgrade.");
        getSink().write(buildMessage(current, available));

      } else {
        Log2.getInstance().info("Will not suggest to upgrade.");
      }
    }
  }

  @NotNull
  private String buildMessage(@NotNull ProductInfo current, @NotNull ProductInfo available) {
    // The empty leading string only starts the concatenation. The message opens with a blank line,
    // lists the installed and new versions, and ends with the site host of the available version.
    return String.format("" +
            "\nThere is new version of %s is available.\n" +
            "Installed: %s\n" +
            "New      : %s\n" +
            "\n" +
            "To download new version, please visit http://%s/ web-site.",
            current.getProductName(),
            current.getVersion(),
            available.getVersion(),
            available.getSiteHost());
  }

}
