package org.tmatesoft.translator.hook2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.cli.ConfigSource;
import org.tmatesoft.translator.cli.ConfigureListener;
import org.tmatesoft.translator.layout.ProgressListener;
import org.tmatesoft.translator.undo.UndoLog;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * A configuration step run on one repository context (configure for a Subversion repository,
 * the link of a Git mirror): it takes the parsed command-line options, records what it creates in
 * an undo log, reports to a configure listener and translation progress listener, and checks for
 * cancellation through a policy. Unset collaborators fall back to shared no-op defaults, so the
 * getters never return null.
 */
public abstract class BaseCommand<C extends AbstractRepositoryConfigurator> {

    @NotNull
    private final C context;

    @Nullable
    private ConfigSource options;
    @Nullable
    private UndoLog undoLog;
    @Nullable
    private ConfigureListener listener;
    @Nullable
    private ProgressListener progressListener;
    @Nullable
    private ConflictPolicy policy;

    protected BaseCommand(@NotNull C context) {
        this.context = context;
    }

    public abstract void execute() throws TranslatorException;

    /**
     * The entry point callers use; it only delegates, so subclasses put their work in execute().
     */
    public void run() throws TranslatorException {
        execute();
    }

    @NotNull
    public C getContext() {
        return context;
    }

    /**
     * The file layout of the repository this step configures.
     */
    @NotNull
    public RepositoryInfo getLayout() {
        return context.getSettings();
    }

    // Options

    @Nullable
    public ConfigSource getOptions() {
        return options;
    }

    /**
     * Takes the parsed command-line options. Subclasses that read more from the options extend this
     * (applyConfig) or replace it (createFromConfig).
     */
    public BaseCommand applyConfig(@Nullable ConfigSource config) {
        this.options = config;
        return this;
    }

    /**
     * setArgs and setOptions both end here, so a subclass that overrides this without calling
     * applyConfig leaves getOptions() null.
     */
    public BaseCommand createFromConfig(@Nullable ConfigSource config) {
        return applyConfig(config);
    }

    /**
     * Same as createFromConfig, so an override there covers this name too.
     */
    public BaseCommand setArgs(@Nullable ConfigSource config) {
        return createFromConfig(config);
    }

    public BaseCommand setOptions(@Nullable ConfigSource config) {
        return createFromConfig(config);
    }

    /**
     * Drops the options, undo log, listeners and policy set so far.
     */
    public BaseCommand reset() {
        // After this the getters return the shared defaults again; the context and the
        // install-libraries flag are kept.
        options = null;
        undoLog = null;
        listener = null;
        progressListener = null;
        policy = null;
        return this;
    }

    public BaseCommand resetOptions() {
        return reset();
    }

    // Undo log

    @NotNull
    public UndoLog getUndoLog() {
        // Unset falls back to the shared UndoLog.DEFAULT instance, so callers never need a null
        // check.
        return undoLog == null ? UndoLog.DEFAULT : undoLog;
    }

    /**
     * getFileTracker and getRollback are other names for getUndoLog and follow any later
     * setUndoLog.
     */
    @NotNull
    public UndoLog getFileTracker() {
        return getUndoLog();
    }

    @NotNull
    public UndoLog getRollback() {
        return getUndoLog();
    }

    public BaseCommand setUndoLog(@Nullable UndoLog undoLog) {
        this.undoLog = undoLog;
        return this;
    }

    // Listeners

    @NotNull
    public ConfigureListener getReporter() {
        // Unset falls back to the shared ConfigureListener.NO_OP, so reporting never needs a null
        // check.
        return listener == null ? ConfigureListener.NO_OP : listener;
    }

    @NotNull
    public ConfigureListener getListener() {
        return getReporter();
    }

    public BaseCommand setListener(@Nullable ConfigureListener listener) {
        this.listener = listener;
        return this;
    }

    public BaseCommand setReporter(@Nullable ConfigureListener listener) {
        return setListener(listener);
    }

    @NotNull
    public ProgressListener getProgressListener() {
        return progressListener == null ? ProgressListener.NO_OP : progressListener;
    }

    @NotNull
    public ProgressListener getProgressMonitor() {
        return getProgressListener();
    }

    public BaseCommand setProgressListener(@Nullable ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    // Cancellation

    @NotNull
    public ConflictPolicy getPolicy() {
        return policy == null ? ConflictPolicy.DEFAULT : policy;
    }

    @NotNull
    public ConflictPolicy getCanceller() {
        return getPolicy();
    }

    public BaseCommand setPolicy(@Nullable ConflictPolicy policy) {
        this.policy = policy;
        return this;
    }

    /**
     * Despite its name this sets the cancellation policy; the context is fixed at construction.
     */
    public BaseCommand setContext(@Nullable ConflictPolicy policy) {
        return setPolicy(policy);
    }

    // Library update and default domain (002 twin: repository.RepositoryTask isEnabled/localHostName)

    private boolean installLibraries = true;

    /**
     * Whether configure updates the repository's lib directory from the installed program; when
     * off (or when the update cannot be done) the configuration points at the program's class path.
     */
    public boolean shouldInstallLibraries() {
        return installLibraries;
    }

    /**
     * Same flag as shouldInstallLibraries.
     */
    public boolean hasInstallation() {
        return shouldInstallLibraries();
    }

    public BaseCommand setInstallLibraries(boolean installLibraries) {
        this.installLibraries = installLibraries;
        return this;
    }

    /**
     * The e-mail domain given to authors no authors file maps: the local host name, or "localhost"
     * when it cannot be resolved or has no dot.
     */
    @NotNull
    public static String getDefaultDomain() {
        try {
            // Any lookup failure ends in "localhost" below, so this method never throws.
            final java.net.InetAddress address = java.net.InetAddress.getLocalHost();
            final String name = address == null ? null : address.getHostName();
            // A bare host name such as "build01" has no dot and gives "localhost", as does an
            // empty name.
            if (name == null || !name.contains(".")) {
                return "localhost";
            }
            return name;
        } catch (java.net.UnknownHostException e) {
            return "localhost";
        }
    }
}
