package org.tmatesoft.translator.chook;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.applypatch.TranslationSettings;
import org.tmatesoft.translator.config.LaunchConfig;

public interface ConfigStage {

    /**
     * config and settings are non-null. launchConfig carries no nullness annotation here.
     */
    void execute(@NotNull RepositoryConfig config, LaunchConfig launchConfig, @NotNull TranslationSettings settings);
}
