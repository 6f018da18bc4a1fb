package org.tmatesoft.translator.hook2;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.cli.UpgradeContext;
import org.tmatesoft.translator.config.ConfigFileSaver;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.util.EnvironmentStore;

/**
 * Writes the "config" file into the mirror directory from the user settings and the defaults. It
 * does nothing when createMessages returns null.
 */
public class ConfigDefaultsWriter implements SyncStep {
	@Override
	public void process(@NotNull AbstractRepositoryConfigurator configurator, @NotNull SvnGitSettings binding, @NotNull UpgradeContext cli) {
		EnvironmentStore userSettings = cli.createMessages();
		boolean present = userSettings != null;
		if (!present) {
			return;
		}
		EnvironmentStore docsSettings = EnvironmentStore.createDefault();
		ConfigFileSaver saver = new ConfigFileSaver(configurator.getSettings().getMirrorDirectory(), "config", userSettings, docsSettings, null);
		saver.save();
	}
}
