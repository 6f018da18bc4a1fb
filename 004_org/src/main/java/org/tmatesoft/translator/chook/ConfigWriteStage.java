package org.tmatesoft.translator.chook;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.applypatch.TranslationSettings;
import org.tmatesoft.translator.config.ConfigFileUpdater;
import org.tmatesoft.translator.config.LaunchConfig;
import org.tmatesoft.translator.util.MessageCatalog;

public class ConfigWriteStage implements ConfigStage {

    public ConfigWriteStage() {

    }

    /**
     * Does nothing when the settings carry no message catalog. Otherwise it hands the new catalog
     * and the current one to ConfigFileUpdater for the "config" file.
     */
    @Override
    public void execute(@NotNull RepositoryConfig config, @NotNull LaunchConfig launchConfig, @NotNull TranslationSettings settings) {
        MessageCatalog newCatalog = settings.getMessageCatalog();
        if (newCatalog == null) {
            return;
        }
        // Read before apply() runs.
        MessageCatalog oldCatalog = MessageCatalog.getInstance();

        ConfigFileUpdater updater = new ConfigFileUpdater(config.getRepository().getConfigDir(), "config", newCatalog, oldCatalog, null);
        updater.apply();
    }
}
