/*
 * A "test" hook task for checking daemon startup. With noop it does nothing. With start it runs as
 * an ordinary hook, sending a packet that holds only the hook name, and then waits up to 30
 * seconds for the daemon's pid file to disappear. Otherwise it creates and installs an SVN
 * repository if none exists, gives the daemon a configuration for that repository, runs the
 * requested number of launch attempts, and then deletes the repository if this run created it.
 * testRepository is set before either path runs, because getRepositoryConfig reads it through
 * getTestRepository.
 */
package org.tmatesoft.translator.hook;

import org.tmatesoft.translator.undo.UndoLog;
import java.io.File;
import java.util.logging.Level;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.ProcessRunner;
import org.tmatesoft.translator.daemon.DaemonConfig;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.repository.RepositoryLayout;
import org.tmatesoft.translator.repository.SyncContext;
import org.tmatesoft.translator.sync.SubgitLayout;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.process.CommandDefinition;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.PacketBuilder;
import org.tmatesoft.translator.process.ProcessEnvironment;
import org.tmatesoft.translator.process.TaskFactories;
import org.tmatesoft.translator.process.TaskFactory;
import org.tmatesoft.translator.protocol.DaemonPacket;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.Log;

public class HookDiagnostics extends HookTask<HookDiagnosticsOptions> {

    private static final int DEFAULT_ATTEMPTS = 8;
    /**
     * Upper bound used by waitForShutdown, which turns it into milliseconds.
     */
    private static final int SHUTDOWN_TIMEOUT_SECONDS = 30;

    public static final String HOOK_NAME = "test";
    static final CommandOption REPOSITORY_OPTION = CommandOption.create("repository", null, true, false);
    static final CommandOption TIMES_OPTION = CommandOption.create("times", null, true, false);
    static final CommandOption WAIT_OPTION = CommandOption.create("wait", null, true, false);
    static final CommandOption NOOP_OPTION = CommandOption.create("noop", null, false, false);
    private static final CommandOption START_OPTION = CommandOption.create("start", null, false, false);

    /**
     * Option set accepted by the "test" command; createHook builds the task and its options from
     * it.
     */
    static final CommandDefinition TEST_GROUP = new CommandDefinitionBuilder().name(HOOK_NAME)
            .option(REPOSITORY_OPTION)
            .option(TIMES_OPTION)
            .option(WAIT_OPTION)
            .option(NOOP_OPTION)
            .option(START_OPTION)
            .build();

    @NotNull
    public static TaskFactory<HookDiagnosticsOptions, ProcessEnvironment, HookDiagnostics> createHook() {
        return TaskFactories.create(TEST_GROUP, HookDiagnosticsOptions.class, HookDiagnostics.class);
    }

    private File testRepository = null;
    /**
     * True only when this run created the repository, so cleanup never removes one that already
     * existed.
     */
    private boolean repositoryCreated = false;

    public HookDiagnostics(@NotNull ProcessEnvironment environment, @NotNull HookDiagnosticsOptions options) {
        super(environment, options);
    }

    @Override
    public void execute() {

        if (getOptions().hasOption(NOOP_OPTION)) {
            return;
        }

        if (getOptions().hasOption(START_OPTION)) {
            testRepository = getOptions().getRepository();

            // buildResult sends a packet only in this mode; in the other mode it refuses.
            super.execute();

            try {
                // A GitKitException2 here is printed and does not stop the hook.
                waitForShutdown(getDaemonFiles().getPidFile());
            } catch (GitKitException2 e) {
                e.printStackTrace();
            }

        } else {
            // Logs go to the current working directory at every level.
            Logger2.configure(HOOK_NAME + "-hook", new File("").getAbsoluteFile(), Level.ALL, true, false);

            testRepository = getOptions().getRepository();
            createRepository();

            DaemonConfig daemonConfig = getSettings().getDaemonConfig();
            // Registers a daemon config limited to this repository root under the layout's id,
            // before any launch attempt.
            getEnvironment().setDaemonConfig(getLayout().getId(), daemonConfig.forRepository(getRepositoryRoot()));

            try {
                runLaunchTests();
            } finally {
                // Runs even when a launch attempt throws, so a repository this run made is not
                // left behind.
                if (repositoryCreated) {
                    SVNFileUtil.deleteAll(testRepository, true);
                }
            }
        }
    }

    @SneakyThrows
    private void createRepository() {
        // A SubgitLayout is used as it is; no repository is created for it.
        if (getLayout() instanceof SubgitLayout) {
            return;
        }

        final SyncContext context = SyncContext.create((RepositoryLayout) getLayout(), getEnvironment());
        if (context.repositoryExists()) {
            return;
        }

        // Set before creation and install, so the finally block in execute still deletes the
        // directory if either of them fails.
        repositoryCreated = true;

        context.createRepository(UndoLog.DEFAULT);
        getConsole().printf("New Subversion repository created at '%s'", getRepositoryRoot());

        String repository = getRepositoryRoot().getAbsolutePath();

        final ProcessRunner installRunner = new ProcessRunner();
        // Runs "install" on the repository's absolute path; any non-zero exit code aborts with an
        // error.
        final int retCode = installRunner.run("install", repository);

        if (retCode != 0) {
            throw TranslatorException.create("Failed to install %s into repository %s", Version.getInstance().getName(), getRepositoryRoot());
        }
    }

    private void runLaunchTests() {
        // Attempts are numbered from 0 in the console output, and each one calls launch with the
        // configured timeout.
        for (int attempt = 0; attempt < getOptions().getTimes(); attempt++) {
            getConsole().printf("Running daemon launch test #%s with timeout %s minutes", attempt, getOptions().getTimeoutMinutes());
            getDaemonLauncher().launch(getConsole(), getOptions().getTimeout());
        }
    }

    @NotNull
    @Override
    protected DaemonPacket buildResult() throws TranslatorException {
        if (!getOptions().hasOption(START_OPTION)) {
            throw TranslatorException.create("Hook diagnostics doesn't send packets to daemon");
        }
        PacketBuilder pkt = new PacketBuilder();
        pkt.append(HOOK_NAME);
        return DaemonPacket.of(pkt.build());
    }

    @Override
    protected void checkErrorReport(@NotNull ErrorReport e) throws TranslatorException {
        throw TranslatorException.create("Hook diagnostics doesn't check error report");
    }

    /**
     * Fails when execute has not yet set testRepository; otherwise opens a layout for it on each
     * call.
     */
    @SneakyThrows
    @NotNull
    protected RepositoryLayout getTestRepository() {
        if (testRepository == null) {
            throw TranslatorException.create("Test repository is not generated");
        }
        return RepositoryLayout.open(testRepository);
    }

    /**
     * Checks the file every 10 ms for up to 30 000 ms (3000 checks), and stops early once the file
     * is gone. An interrupted sleep is logged and the wait goes on; a warning is logged if the
     * file is still there at the end.
     */
    private static void waitForShutdown(File file) {
        long totalMs = 0;
        final long SHUTDOWN_TIMEOUT_MS = SHUTDOWN_TIMEOUT_SECONDS * 1000;
        
        while (file.exists() && totalMs < SHUTDOWN_TIMEOUT_MS) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.get().report(e.getMessage(), e);
            }
            totalMs += 10;
        }
        
        if (file.exists()) {
            Log.warn("Daemon failed to shut down in " + SHUTDOWN_TIMEOUT_SECONDS + " seconds, pid file still exists: " + file);
        }
    }

    @NotNull
    @Override
    protected RepositoryInfo getRepositoryConfig() {
        return getTestRepository();
    }
}
