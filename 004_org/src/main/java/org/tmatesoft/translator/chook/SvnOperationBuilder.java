package org.tmatesoft.translator.chook;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.applypatch.ApplyMode;
import org.tmatesoft.translator.applypatch.ApplyOption;
import org.tmatesoft.translator.applypatch.ApplyStage;
import org.tmatesoft.translator.applypatch.ModeOption;
import org.tmatesoft.translator.applypatch.RefSpec;
import org.tmatesoft.translator.undo.UndoLog;
import org.tmatesoft.translator.util.TranslatorException;

public class SvnOperationBuilder {
    /**
     * Not read anywhere in this class.
     */
    private static final boolean enabled = true;

    private OperationBuilder builder;
    private ApplyMode mode;
    private RefSpec refSpec;
    private UndoLog refFilter;
    private OperationListener listener;

    public SvnOperationBuilder(@NotNull RepositoryConfig config) {
        this.builder = config.newBuilder();
    }

    public ApplyMode getMode() {
        // An unset mode falls back to ApplyMode.DEFAULT, so callers never see null here.
        return mode != null ? mode : ApplyMode.DEFAULT;
    }

    public SvnOperationBuilder withMode(ApplyMode mode) {
        this.mode = mode;
        return this;
    }

    public RefSpec getRefSpec() {
        return refSpec != null ? refSpec : RefSpec.DEFAULT;
    }

    public void setRefSpec(RefSpec refSpec) {
        this.refSpec = refSpec;
    }

    public UndoLog getRefFilter() {
        return refFilter;
    }

    public SvnOperationBuilder withRefFilter(UndoLog refFilter) {
        this.refFilter = refFilter;
        return this;
    }

    public OperationListener getListener() {
        return listener;
    }

    public void setListener(OperationListener listener) {
        this.listener = listener;
    }

    public SvnOperationBuilder withOption(@NotNull ApplyOption option) {
        // The builder is replaced by whatever add() returns, so later calls go to the updated
        // builder.
        builder = builder.options().add(option);
        return this;
    }

    /**
     * Copies the collected settings into the underlying builder, prepares it and runs it. Each
     * call adds one more ModeOption, so calling twice adds it twice.
     */
    public void execute() throws TranslatorException {
        builder.setRefFilter(getRefFilter());
        builder.setListener(getListener());
        builder.add(new ModeOption(getMode()));
        builder.setRefSpec(getRefSpec());
        builder.prepare();
        // The runner gets RefSpec.DEFAULT here, not getRefSpec(); the chosen ref spec reaches only
        // the builder through setRefSpec.
        builder.getRunner().run(true, ApplyStage.DEFAULT, RefSpec.DEFAULT, getListener());
    }
}
