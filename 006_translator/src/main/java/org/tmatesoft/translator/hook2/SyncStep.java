/*
 * One step run against a repository configurator, its settings and the installation; the
 * implementation does all its work in process.
 */
package org.tmatesoft.translator.hook2;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.cli.LibraryInstallation;
import org.tmatesoft.translator.config.SvnGitSettings;

public interface SyncStep {
	void process(@NotNull AbstractRepositoryConfigurator configurator, SvnGitSettings binding, @NotNull LibraryInstallation cli);
}
