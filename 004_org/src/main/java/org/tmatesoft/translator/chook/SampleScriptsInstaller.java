package org.tmatesoft.translator.chook;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.LaunchConfig;
import org.tmatesoft.translator.applypatch.TranslationSettings;
import org.tmatesoft.translator.util.MessageCatalog;

/**
 * Config stage that installs the bundled authors and credentialHelper sample scripts through
 * RepositoryConfig.installSample.
 */
public class SampleScriptsInstaller implements ConfigStage {

  @Override
  public void execute(@NotNull RepositoryConfig config, LaunchConfig launchConfig, @NotNull TranslationSettings settings) {
    MessageCatalog messages = MessageCatalog.getInstance();
    config.installSample("/org/tmatesoft/translator/repository/scripts/samples/authors", settings, messages);
    config.installSample("/org/tmatesoft/translator/repository/scripts/samples/credentialHelper", settings, messages);
  }
}
