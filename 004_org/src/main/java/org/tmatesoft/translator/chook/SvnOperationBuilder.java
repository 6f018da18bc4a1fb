package org.tmatesoft.translator.chook;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.cli.ConflictOptions;
import org.tmatesoft.translator.cli.ExtraOptions;
import org.tmatesoft.translator.cli.ForwardingImportListener;
import org.tmatesoft.translator.cli.SyncOptions;
import org.tmatesoft.translator.cli.TranslationListener;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.hook2.BaseInstaller;
import org.tmatesoft.translator.hook2.ConflictPolicy;
import org.tmatesoft.translator.undo.UndoLog;
import org.tmatesoft.translator.util.TranslatorException;

public class SvnOperationBuilder {
    /**
     * Not read anywhere in this class.
     */
    private static final boolean enabled = true;

    private BaseInstaller builder;
    private TranslationListener mode;
    private ConflictOptions refSpec;
    private UndoLog refFilter;
    private ConflictPolicy listener;

    public SvnOperationBuilder(@NotNull AbstractRepositoryConfigurator config) {
        this.builder = config.createHookStateAlt();
    }

    public TranslationListener getMode() {
        // An unset mode falls back to TranslationListener.DEFAULT, so callers never see null here.
        return mode != null ? mode : TranslationListener.DEFAULT;
    }

    public SvnOperationBuilder withMode(TranslationListener mode) {
        this.mode = mode;
        return this;
    }

    public ConflictOptions getRefSpec() {
        return refSpec != null ? refSpec : ConflictOptions.DEFAULT;
    }

    public void setRefSpec(ConflictOptions refSpec) {
        this.refSpec = refSpec;
    }

    public UndoLog getRefFilter() {
        return refFilter;
    }

    public SvnOperationBuilder withRefFilter(UndoLog refFilter) {
        this.refFilter = refFilter;
        return this;
    }

    public ConflictPolicy getListener() {
        return listener;
    }

    public void setListener(ConflictPolicy listener) {
        this.listener = listener;
    }

    public SvnOperationBuilder withOption(@NotNull ExtraOptions option) {
        // The builder is replaced by whatever add() returns, so later calls go to the updated
        // builder.
        builder = builder.resetDefaults().applyOptions(option);
        return this;
    }

    /**
     * Copies the collected settings into the underlying builder, prepares it and runs it. Each
     * call sets a new forwarding listener for the mode.
     */
    public void execute() throws TranslatorException {
        builder.setUndoLog(getRefFilter());
        builder.setPolicy(getListener());
        builder.setReporter(new ForwardingImportListener(getMode()));
        builder.setShutdownReporter(getRefSpec());
        builder.execute();
        // The one-time run ends with a full uninstall (SyncOptions is the uninstall reporter); it gets
        // ConflictOptions.DEFAULT here, not getRefSpec(): the chosen options reach only the installer.
        builder.getContext().uninstall(true, SyncOptions.DEFAULT, ConflictOptions.DEFAULT, getListener());
    }
}
