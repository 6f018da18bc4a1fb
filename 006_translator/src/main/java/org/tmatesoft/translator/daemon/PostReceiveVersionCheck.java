/*
 * Runs as the daemon-side post-receive hook. It first flushes a fetcher built from the repository
 * access. It then compares the running version with the latest one found through the repository's
 * lib directory, and prints an upgrade notice to the hook output when a newer one exists. The
 * create factory builds instances reflectively from the post-receive command spec, passing
 * GitHookOptions to the constructor.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.util.Version;

/**
 * Daemon post-receive version checker.
 */
public class PostReceiveVersionCheck extends DaemonHook {

    /**
     * Command spec named post-receive; create passes it to the reflective factory, which binds
     * this hook to that command name.
     */
    public static final CommandSpec descriptor
            = new CommandSpecBuilder()
            .setName("post-receive")
            .build();

    @NotNull
    public static CommandFactory<GitHookOptions, CommandRequest, PostReceiveVersionCheck> create() {
        return ReflectiveCommandFactory.of(descriptor, GitHookOptions.class, PostReceiveVersionCheck.class);
    }

    public PostReceiveVersionCheck(@NotNull CommandRequest request, @NotNull GitHookOptions process) {
        super(request, process);
    }

    /* hook execution */

    @Override
    public void execute() {
        // The post-receive notice to the repository's sync queue: the push itself was translated
        // in pre-receive.
        createFetcher(getConfigurator().getRepositoryAccess())
                .flush();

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

        // The lib directory is the file argument given to getLatestAvailable; when it is null the
        // whole check, including the version logging, is skipped.
        final File configFile = findRepository().getLibDir();

        if (configFile != null) {
            // A null current version leaves latestVersion null too, which leads to the no-upgrade
            // branch.
            final Version latestVersion = currentVersion == null
                    ? null
                    : currentVersion.getLatestAvailable(configFile, false);

            Logger2.getInstance().infoFormat("Current version: %s.", currentVersion);
            Logger2.getInstance().infoFormat("Available version: %s.", latestVersion);

            // The notice is printed only when both versions are known and the installed one is
            // older; an equal or newer installed version, or either one unknown, only logs that no
            // upgrade is suggested.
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
        // The message names the product, both versions as described, and the latest version's host
        // as the site to visit.
        return String.format("\nThere is new version of %s is available.\nInstalled: %s\nNew      : %s\n\nTo download new version, please visit http://%s/ web-site.",
                    currentVersion.getReadableName(),
                    currentVersion.describe(),
                    latestVersion.describe(),
                    latestVersion.getHost());
    }

}
