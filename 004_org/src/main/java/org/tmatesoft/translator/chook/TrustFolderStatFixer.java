/*
 * A sync step that acts only on one specific legacy platform version. There it removes an explicit
 * false core.trustfolderstat from the Git config of every translation location. Each location gets
 * its own session, opened and closed around the config edit.
 */
package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.fetch.RepositorySession;

import java.io.IOException;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.StoredConfig;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.cli.LibraryInstallation;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.hook2.HookOptions;
import org.tmatesoft.translator.hook2.SyncStep;
import org.tmatesoft.translator.hook2.TranslationLocation;
import org.tmatesoft.translator.logging.Log2;

public class TrustFolderStatFixer implements SyncStep {

    private static final String LEGACY_VERSION = "3.3.6";

    @Override
    public void process(@NotNull AbstractRepositoryConfigurator repositoryConfig, SvnGitSettings launchConfig, @NotNull LibraryInstallation task) {
        // The platform version is trimmed before an exact string comparison; any other version
        // leaves the configs untouched.
        if (!LEGACY_VERSION.equals(task.getPlatform().getVersion().trim())) {
            return;
        }
        unsetTrustFolderStat(repositoryConfig);
    }

    @SneakyThrows
    private void unsetTrustFolderStat(AbstractRepositoryConfigurator repositoryConfig) {
        for (TranslationLocation gitSession : repositoryConfig.getChangeSets()) {
            RepositorySession session = gitSession.openSession(HookOptions.DEFAULT, null);
            try {
                StoredConfig config = session.getContext().getRepository().getConfig();
                // With the default of true, an absent key is left alone; only an explicit false is
                // removed and saved.
                if (!config.getBoolean("core", "trustfolderstat", true)) {
                    config.unset("core", null, "trustfolderstat");
                    config.save();
                    Log2.getInstance().logf("Unset option %s.%s", "core", "trustfolderstat");
                }
            } catch (IOException ex) {
                // A failed save is wrapped and ends the loop, so later locations are not
                // processed.
                throw org.tmatesoft.translator.util.TranslatorException.wrapCause(ex);
            } finally {
                // Closing in finally releases the session even when the save fails.
                session.close();
            }
        }
    }
}
