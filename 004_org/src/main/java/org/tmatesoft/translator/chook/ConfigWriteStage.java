/*
 * Configuration stage that refreshes the repository's config file from the message catalog
 * supplied by the library installation.
 */
package org.tmatesoft.translator.chook;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.cli.LibraryInstallation;
import org.tmatesoft.translator.config.ConfigFileUpdater;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.util.MessageCatalog;

public class ConfigWriteStage implements ConfigStage {

    public ConfigWriteStage() {

    }

    @Override
    public void execute(@NotNull AbstractRepositoryConfigurator config, @NotNull SvnGitSettings launchConfig, @NotNull LibraryInstallation settings) {
        MessageCatalog newCatalog = settings.createMessages();
        // Without a catalog from the installation there is nothing to apply, so the stage returns
        // and the file stays untouched.
        if (newCatalog == null) {
            return;
        }
        MessageCatalog oldCatalog = MessageCatalog.getInstance();

        // Passes the new catalog, together with the process-wide current one read just before, to
        // ConfigFileUpdater.
        ConfigFileUpdater updater = new ConfigFileUpdater(config.getRepository().getConfDir(), "config", newCatalog, oldCatalog, null);
        updater.apply();
    }
}
