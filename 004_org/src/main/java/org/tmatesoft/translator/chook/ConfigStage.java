/*
 * One step of configuring a repository, run with the repository configurator, the launch settings
 * and the library installation.
 */
package org.tmatesoft.translator.chook;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.cli.LibraryInstallation;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;

public interface ConfigStage {

    void execute(@NotNull AbstractRepositoryConfigurator config, SvnGitSettings launchConfig, @NotNull LibraryInstallation settings);
}
