/*
 * Runs as one ConfigStage step that installs two bundled sample scripts through the configurator.
 * Each script is named by a classpath-style resource path under the same samples directory and
 * installed with the installation settings and the shared message catalog. The authors sample goes
 * in before the credentialHelper sample.
 */
package org.tmatesoft.translator.chook;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.cli.LibraryInstallation;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.util.MessageCatalog;

/**
 * Config stage that installs the bundled authors and credentialHelper sample scripts through
 * AbstractRepositoryConfigurator.installSample.
 */
public class SampleScriptsInstaller implements ConfigStage {

  @Override
  public void execute(@NotNull AbstractRepositoryConfigurator config, SvnGitSettings launchConfig, @NotNull LibraryInstallation settings) {
    MessageCatalog messages = MessageCatalog.getInstance();
    config.installSample("/org/tmatesoft/translator/repository/scripts/samples/authors", settings, messages);
    config.installSample("/org/tmatesoft/translator/repository/scripts/samples/credentialHelper", settings, messages);
  }
}
