/*
 * For one exact platform version string, visits every change set of the configurator and opens a
 * session on each one. Where the Git config explicitly sets core.trustfolderstat to false, the key
 * is removed, the config is saved and the removal is logged. Any other version leaves every config
 * untouched.
 */
package org.tmatesoft.translator.hook2;

import com.miratra.svngitkit.core.fetch.RepositorySession;

import java.io.IOException;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.StoredConfig;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.cli.LibraryInstallation;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.util.TranslatorException;

public class FolderStatFixer implements SyncStep {
	/**
	 * The platform version is trimmed and then compared for exact equality, so "3.3.6 " matches
	 * but "3.3.60" does not.
	 */
	private static final String SUPPORTED_VERSION = "3.3.6";

	@Override
	public void process(@NotNull AbstractRepositoryConfigurator configurator, SvnGitSettings binding, @NotNull LibraryInstallation cli) {
		String format = cli.getPlatform().getVersion().trim();
		if (SUPPORTED_VERSION.equals(format)) {
			this.unsetTrustFolderStat(configurator);
		}
	}

	@SneakyThrows
	private void unsetTrustFolderStat(AbstractRepositoryConfigurator configurator) {
		for (TranslationLocation location : configurator.getChangeSets()) {
			RepositorySession repository = location.openSession(HookOptions.NO_OP, null);
			try {
				StoredConfig config = repository.getContext().getRepository().getConfig();
				// Because the default is true, an absent key reads as true and is left alone; only
				// an explicit false is removed.
				if (!config.getBoolean("core", "trustfolderstat", true)) {
					config.unset("core", null, "trustfolderstat");
					config.save();
					Logger2.getInstance().logFormatted("Unset option %s.%s", "core", "trustfolderstat");
				}
			} catch (IOException e) {
				throw TranslatorException.wrap(e);
			} finally {
				// The session is closed in finally, so it is released even when saving the config
				// throws.
				repository.close();
			}
		}
	}
}
