package org.tmatesoft.translator.hook2;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.cli.LibraryInstallation;
import org.tmatesoft.translator.config.ConfigPatcher;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.util.MessageCatalog;

/**
 * Writes the "config" file of the repository (its user-edited configuration file) from the user settings and the defaults. It
 * does nothing when createMessages returns null.
 */
public class ConfigDefaultsWriter implements SyncStep {
	@Override
	public void process(@NotNull AbstractRepositoryConfigurator configurator, @NotNull SvnGitSettings binding, @NotNull LibraryInstallation cli) {
		MessageCatalog userSettings = cli.createMessages();
		boolean present = userSettings != null;
		if (!present) {
			return;
		}
		MessageCatalog docsSettings = MessageCatalog.createDefault();
		ConfigPatcher saver = new ConfigPatcher(configurator.getSettings().getConfigFile(), "config", userSettings, docsSettings, null);
		saver.apply();
	}
}
