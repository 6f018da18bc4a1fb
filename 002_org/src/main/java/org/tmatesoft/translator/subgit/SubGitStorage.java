/*
 * Configuration source for the tool's repositories, a single settings entry read from one plain
 * config location. fromLocation reads the location's config directory and fromSubGitLayout the
 * layout's run config file, both keyed to the root directory. The only candidate path is
 * "default", and toEntry ignores its id and builds settings from the core and SVN groups.
 */
package org.tmatesoft.translator.subgit;

import java.util.Collections;
import java.util.List;

import org.tmatesoft.translator.config.SettingGroup;
import org.tmatesoft.translator.config.AbstractConfig;
import org.tmatesoft.translator.config.TranslationSettings;
import org.tmatesoft.translator.config.TranslatorConfig;
import org.tmatesoft.translator.repository.RepositoryLocation;

public class SubGitStorage extends AbstractConfig {

    public SubGitStorage(RepositoryLocation location, TranslatorConfig config) {
        super(location, config);
    }

    public static SubGitStorage fromLocation(RepositoryLocation location) {
        return new SubGitStorage(
            location,
            TranslatorConfig.ofPlain(location.getConfigDir(), location.getRootDir())
        );
    }

    public static SubGitStorage fromSubGitLayout(SubGitLayout layout) {
        return new SubGitStorage(
            layout,
            TranslatorConfig.ofPlain(layout.getRunConfigFile(), layout.getRootDir())
        );
    }

    @Override
    public List<String> getCandidatePaths() {
        // A single immutable entry, so callers always see exactly one candidate.
        return Collections.singletonList("default");
    }

    @Override
    public TranslationSettings toEntry(String id) {
        // The id is not used, so every id yields settings with the same groups over the same
        // config.
        return new TranslationSettings(
            getConfig(),
            SettingGroup.CORE,
            SettingGroup.SVN,
            null
        );
    }

}
