/*
 * Implements the "test" diagnostics command, which has three modes chosen by its options. With
 * --noop it returns at once. With --start it runs the regular hook path against the --repository
 * directory, then polls the daemon pid file until it disappears or 30 seconds pass. Otherwise it
 * logs to a "test-hook" file in the working directory, creates and installs a repository at
 * --repository if none exists, and registers its location. It then launches the daemon --times
 * times, each with a --wait minute timeout. In the finally step it deletes that directory only
 * when this run created the repository.
 */
package org.tmatesoft.translator.hooks;

import com.miratra.svngitkit.core.error.GitKitException2;

import java.io.File;
import java.util.logging.Level;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.SubGitCommandLine;
import org.tmatesoft.translator.daemon.RepoDir;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.process.CommandLineBuilder;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.CommandRegistry2;
import org.tmatesoft.translator.process.DaemonConfig;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.protocol.CommandResponse;
import org.tmatesoft.translator.repository.RepositoryLocation;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.sync2.SvnGitRepository;
import org.tmatesoft.translator.rollback.Rollback;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Runs daemon launch tests on a test repository.
 */
public class DiagnosticsHook extends HookRunner {

    /**
     * Serves as the command name in PROCESS_DEFINITION and as the packet name built by
     * buildHookCommand.
     */
    public static final String HOOK_NAME = "test";

    /**
     * These equal the fallbacks 8 and 30 that DiagnosticsSettings returns when --times or --wait
     * is absent or not a number.
     */
    private static final int DEFAULT_TIMES = 8;
    private static final int DEFAULT_WAIT_MINUTES = 30;

    /**
     * These options are package-private so that DiagnosticsSettings can read and require them.
     */
    static final CommandOption REPOSITORY_OPTION = CommandOption.of("repository", null, true, false);
    static final CommandOption TIMES_OPTION = CommandOption.of("times", null, true, false);
    static final CommandOption WAIT_OPTION = CommandOption.of("wait", null, true, false);
    static final CommandOption NOOP_OPTION = CommandOption.of("noop", null, false, false);

    /**
     * This option is private but still listed in PROCESS_DEFINITION so the parser accepts it. The
     * checks in run and buildHookCommand use it to choose start mode.
     */
    private static final CommandOption START_OPTION = CommandOption.of("start", null, false, false);

    /**
     * DiagnosticsSettings.findOption resolves option names against the options of this definition.
     */
    static final Command PROCESS_DEFINITION = new CommandDefinitionBuilder()
        .setName(HOOK_NAME)
        .addOption(REPOSITORY_OPTION)
        .addOption(TIMES_OPTION)
        .addOption(WAIT_OPTION)
        .addOption(NOOP_OPTION)
        .addOption(START_OPTION)
        .build();

    /**
     * Stays null until run assigns it, and getTestRepository throws while it is null.
     */
    private File testRepository = null;
    /**
     * Set only when createTestRepository actually creates a repository, so the cleanup in run
     * never deletes a repository that already existed.
     */
    private boolean repositoryCreated = false;

    /**
     * Binds the definition, the settings class and this hook class together through
     * ProcessFactory.
     */
    public static CommandRegistry2 create() {
        return ProcessFactory.create(PROCESS_DEFINITION, DiagnosticsSettings.class, DiagnosticsHook.class);
    }

    public DiagnosticsHook(DaemonConfig context, DiagnosticsSettings settings) {
        super(context, settings);
    }

    @Override
    public void run() {
        // This check comes first, so --noop skips even logging setup and repository access.
        if (((DiagnosticsSettings) getSettings()).hasOption(NOOP_OPTION)) {
            return;
        }
        if (((DiagnosticsSettings) getSettings()).hasOption(START_OPTION)) {
            testRepository = ((DiagnosticsSettings) getSettings()).getRepositoryDir();
            super.run();
            // A GitKitException2 here is printed rather than rethrown, so run still returns
            // normally.
            try {
                waitForDaemonShutdown(getDaemonSession().getPidFile());
            } catch (GitKitException2 e) {
                e.printStackTrace();
            }
        } else {
            // new File("") made absolute is the current working directory, so the log file goes
            // there at Level.ALL.
            Log.initFile("test-hook", new File("").getAbsoluteFile(), Level.ALL, true, false);
            testRepository = ((DiagnosticsSettings) getSettings()).getRepositoryDir();
            createTestRepository();
            RepoDir repoDir = getResolver().getRepoDir();
            // The repository path is registered under the context directory before any launch,
            // because the launches run after this step.
            getLocation().register(getContext().getDirectory(), repoDir.resolvePath(getRepositoryDir()));
            try {
                runDaemonLaunches();
            } finally {
                // This sits in finally, so the directory is removed even when a launch throws.
                if (repositoryCreated) {
                    SVNFileUtil.deleteAll(testRepository, true);
                }
            }
        }
    }

    @SneakyThrows
    private void createTestRepository() {
        // When the repository already exists, the method returns early with repositoryCreated
        // still false. That keeps it out of cleanup and skips the install step.
        SvnGitRepository repository = SvnGitRepository.openWith(getContext(), getLocation());
        if (repository.isCreated()) {
            return;
        }
        repositoryCreated = true;
        repository.createIfAbsent(Rollback.DEFAULT);

        getLog().info("New Subversion repository created at '%s'", getRepositoryDir());

        // A non-zero exit code from the "install" command counts as failure. @SneakyThrows lets
        // the TranslatorException escape without a throws clause.
        if (new SubGitCommandLine().sgCmd("install", getRepositoryDir().getAbsolutePath()) != 0) {
            throw TranslatorException.of("Failed to install %s into repository %s", Version.getInstance().getName(), getRepositoryDir());
        }
    }

    private void runDaemonLaunches() {
        // The bound is read from settings on every pass. A value of 0 or a negative --times means
        // no launch runs.
        for (int i = 0; i < ((DiagnosticsSettings) getSettings()).getTimes(); i++) {
            getLog().info("Running daemon launch test #%s with timeout %s minutes", i, ((DiagnosticsSettings) getSettings()).getWaitMinutes());
            // Each launch gets getWaitMillis as its timeout. The default of 30 minutes gives
            // 1,800,000 ms.
            getLauncher().launch(getLog(), ((DiagnosticsSettings) getSettings()).getWaitMillis());
        }
    }

    @Override
    protected CommandResponse buildHookCommand() throws TranslatorException {
        // Only start mode sends a packet to the daemon. The packet carries just the command name
        // "test".
        if (!((DiagnosticsSettings) getSettings()).hasOption(START_OPTION)) {
            throw TranslatorException.of("Hook diagnostics doesn't send packets to daemon");
        }
        CommandLineBuilder builder = new CommandLineBuilder();
        builder.setCommand(HOOK_NAME);
        return CommandResponse.fromDescriptor(builder.build());
    }

    @Override
    protected void verifyLicense(ErrorReport report) throws TranslatorException {
        // This hook always throws here, whatever the report.
        throw TranslatorException.of("Hook diagnostics doesn't check error report");
    }

    @SneakyThrows
    protected RepositoryLocator getTestRepository() {
        if (testRepository == null) {
            throw TranslatorException.of("Test repository is not generated");
        }
        return RepositoryLocator.open(testRepository);
    }

    /**
     * Polls every 10 ms for up to 30,000 ms, so the file is checked at most about 3,000 times.
     * Each pass adds the nominal 10 ms to timeWaited, including a pass whose sleep was
     * interrupted, which is logged. If the pid file still exists afterwards, Log.fail reports it.
     */
    private static void waitForDaemonShutdown(File pidFile) {
        long timeout = 30 * 1000; // 30 seconds timeout
        long timeWaited = 0;
        while (pidFile.exists() && timeWaited < timeout) {
            // wait for shutdown
            long wait = 10;
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                com.miratra.svngitkit.core.internal.Log.getInstance().error(e.getMessage(), e);
            }
            timeWaited += wait;
        }
        if (pidFile.exists()) {
            com.miratra.svngitkit.core.internal.Log.fail("Daemon failed to shut down in " + timeout / 1000 + " seconds, pid file still exists: " + pidFile);
        }
    }

    @Override
    protected RepositoryLocation getRepository() {
        return getTestRepository();
    }
}
