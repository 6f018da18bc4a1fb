/*
 * Runs the uninstall command. run prints the version and locates the repository from the options'
 * file. Before uninstalling, it checks whether the mirror is listed in a shared daemon's registry
 * and reports it if so. The configurator then uninstalls with the purge flag, the uninstall
 * reporter and a shutdown reporter. The "no longer kept in sync" line is printed only after
 * uninstall returns.
 */
package org.tmatesoft.translator.cli;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.sync2.HooksInstaller;
import org.tmatesoft.translator.sync2.LicenseStore;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.process.TaskFactory;

public class UninstallProcess extends ConfigureCommandBase<UninstallOptions> {

  /**
   * Declares only the purge option; UninstallOptions resolves option names against this
   * definition.
   */
  public static final Command UNINSTALL_COMMAND = new CommandDefinitionBuilder()
      .name("uninstall")
      .option(UninstallOptions.PURGE_OPTION)
      .build();

  @NotNull
  public static TaskFactory<UninstallOptions, ConfigureContext, UninstallProcess> runHooks() {
    return TaskFactory.create(UNINSTALL_COMMAND, UninstallOptions.class, UninstallProcess.class);
  }

  public UninstallProcess(@NotNull ConfigureContext context, @NotNull UninstallOptions options) {
    super(context, options);
  }

  @Override
  protected void run() throws TranslatorException {
    final UninstallReporter uninstallReporter = new UninstallReporter(output(), options());
    uninstallReporter.begin();

    final RepositoryInfo repository = RepositoryLocator.locateRepository(options().getFile());
    AbstractRepositoryConfigurator configurator = repository.configurator(session());

    // A TranslatorException from reading the settings or the registry is logged and swallowed, so
    // the uninstall still runs when the registry check cannot be done.
    try {
      final SvnGitSettings settings = configurator.getRepositoryInfo();
      final File mirror = repository.getRepositoryFile();
      notifyIfRegistered(mirror, settings, uninstallReporter);
    } catch (TranslatorException e) {
      Logger2.getInstance().logException(e);
    }

    // forceOnTimeout true and stopOnExit false: a timeout announces a forced shutdown, and a
    // failed kill ends with an extra blank line.
    final ShutdownReporter shutdownReporter = new ShutdownReporter(output(), true, false);
    configurator.uninstall(options().isPurge(), uninstallReporter, shutdownReporter, task());

    uninstallReporter.noLongerSynced();
  }

  /**
   * Reports daemonUnregistered only when the settings name a registry file, that file exists as a
   * regular file, and the LicenseStore read from it contains the mirror. If any link in that chain
   * is missing, nothing is printed.
   */
  protected void notifyIfRegistered(File mirror, SvnGitSettings settings, SyncOptions reporter) {
    File registry = settings.getDaemon().getRegistryFile();
    if (registry != null) {
      HooksInstaller installer = new HooksInstaller(registry);
      if (installer.getFile().isFile()) {
        final LicenseStore store = new LicenseStore(installer.getFile());
        if (store.contains(mirror)) {
          reporter.daemonUnregistered(installer);
        }
      }
    }
  }

  @Override
  public boolean isEnabled() {
    // Returns false when help was requested or purge was given, and true otherwise.
    return !(options().hasHelp() || options().isPurge());
  }
}
