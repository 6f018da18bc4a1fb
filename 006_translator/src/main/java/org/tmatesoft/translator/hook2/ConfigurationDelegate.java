package org.tmatesoft.translator.hook2;

import org.jetbrains.annotations.NotNull;

/**
 * The configurator of one translation location, as TranslationLocation.createConfigurator()
 * hands it out.
 */
public class ConfigurationDelegate {

    /**
     * Fixed at construction; a delegate never switches to another location.
     */
    @NotNull
    private final TranslationLocation location;

    public ConfigurationDelegate(@NotNull TranslationLocation location) {
        this.location = location;
    }
}
