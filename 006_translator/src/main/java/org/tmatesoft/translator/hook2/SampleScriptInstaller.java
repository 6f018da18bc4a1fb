/*
 * Installs two sample scripts, one for authors and one for a credential helper, from classpath
 * resources into the given installation, using the shared message catalog; the settings argument
 * is ignored.
 */
package org.tmatesoft.translator.hook2;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.cli.LibraryInstallation;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.util.MessageCatalog;

public class SampleScriptInstaller implements SyncStep {

    @Override
    public void process(@NotNull AbstractRepositoryConfigurator context, SvnGitSettings state, @NotNull LibraryInstallation affected) {
        MessageCatalog envStore = MessageCatalog.getInstance();

        context.installSample("/org/tmatesoft/translator/repository/scripts/samples/authors", affected, envStore);
        context.installSample("/org/tmatesoft/translator/repository/scripts/samples/credentialHelper", affected, envStore);
    }

}
