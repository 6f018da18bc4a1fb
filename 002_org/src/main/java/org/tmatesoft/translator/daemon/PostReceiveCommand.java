/*
 * Handles the post-receive hook. It asks the daemon entry for the repository to fetch, with no
 * listener. It then compares the running version with the newest one found in the library
 * directory and writes an upgrade notice to the command output when a newer one exists.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;

import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.repository.SyncQueueFactory;
import org.tmatesoft.translator.util.Version;

public class PostReceiveCommand extends RefSyncCommand {

    /**
     * Declares no options; the arguments are parsed by HookArguments.
     */
    private static final Command POST_RECEIVE_COMMAND = new CommandDefinitionBuilder().setName("post-receive").build();

    public static ProcessFactory describe() {
        return ProcessFactory.create(POST_RECEIVE_COMMAND, HookArguments.class, PostReceiveCommand.class);
    }

    public PostReceiveCommand(CommandContext commandContext, HookArguments arguments) {
        super(commandContext, arguments);
    }

    @Override
    public void execute() {
        SyncQueueFactory syncQueueFactory = fetchResult().getSyncQueueFactory();

        lookupDaemonEntry(syncQueueFactory).fetch();
        // The version check runs only after the fetch call returns.
        checkForUpdate();
    }

    @Override
    public VersionChecker getVersionChecker() {
        return null;
    }

    private void checkForUpdate() {
        Log.getInstance().info("Checking for new version.");
        Version current = Version.getInstance();

        File targetFile = getProject().getLibDir();
        // Without a library directory the check is skipped silently, with no log lines.
        if (targetFile != null) {
            // When the current version is unknown, nothing is looked up and the comparison below
            // falls to the no-upgrade branch.
            Version newVersion = current == null ? null : current.getLatestAvailable(targetFile, false);

            Log.getInstance().logFormatted("Current version: %s.", current);
            Log.getInstance().logFormatted("Available version: %s.", newVersion);

            // An equal or older available version leads to no message.
            if (current != null && newVersion != null && current.isOlderThan(newVersion)) {
                Log.getInstance().info("Will suggest to upgrade.");
                ((CommandContext) getContext()).write(buildUpgradeMessage(current, newVersion));
            } else {
                Log.getInstance().info("Will not suggest to upgrade.");
            }
        }
    }

    private String buildUpgradeMessage(Version current, Version newVersion) {
        // Fills in the product name, the installed and new build versions, and the host of the new
        // version.
        return String.format("" +
                        "\nThere is new version of %s is available." +
                        "\nInstalled: %s" +
                        "\nNew      : %s" +
                        "\n" +
                        "\nTo download new version, please visit http://%s/ web-site."
                , current.getName(), current.getBuildVersion(), newVersion.getBuildVersion(), newVersion.getHost());
    }
}
