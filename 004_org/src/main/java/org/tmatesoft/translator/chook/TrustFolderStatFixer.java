package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.model.GitSession;

import java.io.IOException;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.StoredConfig;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.applypatch.UpgradeTask;
import org.tmatesoft.translator.config.LaunchConfig;
import org.tmatesoft.translator.logging.Log2;

/**
 * Upgrade step that runs only when the previous installation's version, after trimming, is exactly
 * the legacy version.
 */
public class TrustFolderStatFixer implements UpgradeStep {

    private static final String LEGACY_VERSION = "3.3.6";

    @Override
    public void apply(@NotNull RepositoryConfig repositoryConfig, LaunchConfig launchConfig, @NotNull UpgradeTask task) {
        if (!LEGACY_VERSION.equals(task.getPreviousInstallation().getVersion().trim())) {
            return;
        }
        unsetTrustFolderStat(repositoryConfig);
    }

    @SneakyThrows
    private void unsetTrustFolderStat(RepositoryConfig repositoryConfig) {
        // Each Git session is opened and closed in turn; an IO failure stops the remaining
        // sessions.
        for (GitSessions gitSession : repositoryConfig.getGitSessions()) {
            GitSession session = gitSession.openSession(SessionMode.DEFAULT, null);
            try {
                StoredConfig config = session.getGitRepository().getRepository().getConfig();
                // The option is removed only when it is explicitly false; the lookup defaults to
                // true, so an absent entry is left alone.
                if (!config.getBoolean("core", "trustfolderstat", true)) {
                    // The option is unset rather than set to true, and the config is saved only
                    // when it changed.
                    config.unset("core", null, "trustfolderstat");
                    config.save();
                    Log2.getInstance().logf("Unset option %s.%s", "core", "trustfolderstat");
                }
            } catch (IOException ex) {
                throw org.tmatesoft.translator.util.TranslatorException.wrapCause(ex);
            } finally {
                session.close();
            }
        }
    }
}
