package org.tmatesoft.translator.daemon;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.process.ProcessDescriptor;
import org.tmatesoft.translator.process.ProcessDescriptorBuilder;
import org.tmatesoft.translator.process.ProcessFactories;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.util.Version;

/**
 * Daemon post-receive version checker.
 */
public class PostReceiveVersionCheck extends DaemonHook {

    public static final ProcessDescriptor descriptor
            = new ProcessDescriptorBuilder()
            .setName("post-receive")
            .build();

    @NotNull
    public static ProcessFactory<DaemonTask, CommandRequest, PostReceiveVersionCheck> create() {
        return ProcessFactories.create(descriptor, DaemonTask.class, PostReceiveVersionCheck.class);
    }

    public PostReceiveVersionCheck(@NotNull CommandRequest request, @NotNull DaemonTask process) {
        super(request, process);
    }

    /* hook execution */

    @Override
    public void execute() {
        createCommand(getProcess().getArguments())
                .run();

        checkNewVersion();
    }

    @Override
    @Nullable
    public VersionFetcher getVersionFetcher() {
        return null;
    }

    /* version checking */

    private void checkNewVersion() {
        Logger2.getInstance().info("Checking for new version.");

        final Version currentVersion = Version.getInstance();

        final File configFile = getEnvironment().getLayout().getConfigFile(getRepositoryRoot());

        if (configFile != null) {
            final Version latestVersion = currentVersion == null
                    ? null
                    : currentVersion.getLatestAvailable(configFile, false);

            Logger2.getInstance().infoFormat("Current version: %s.", currentVersion);
            Logger2.getInstance().infoFormat("Available version: %s.", latestVersion);

            if (currentVersion != null && latestVersion != null && currentVersion.isOlderThan(latestVersion)) {
                Logger2.getInstance().info("Will suggest to upgrade.");

                getOutput().printMessage(buildUpgradeMessage(currentVersion, latestVersion));
            } else {
                Logger2.getInstance().info("Will not suggest to upgrade.");
            }
        }
    }

    @NotNull
    private String buildUpgradeMessage(@NotNull Version currentVersion, @NotNull Version latestVersion) {
        return String.format("\nThere is new version of %s is available.\nInstalled: %s\nNew      : %s\n\nTo download new version, please visit http://%s/ web-site.",
                    currentVersion.getReadableName(),
                    currentVersion.describe(),
                    latestVersion.describe(),
                    latestVersion.getHost());
    }

}
