package org.tmatesoft.translator.applypatch;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.process.AbstractOptionParser;
import org.tmatesoft.translator.process.ProcessCommand;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class AbstractTranslatorCommand<Args extends AbstractOptionParser> extends ProcessCommand<TranslatorContext, Args> {

    protected AbstractTranslatorCommand(@NotNull TranslatorContext context, @NotNull Args args) {
        super(context, args);
    }

    @Override
    public final void execute() throws TranslatorException {
        if (getArguments().isDetached()) {
            runHandler();
            return;
        }
        // The log is flushed before doExecute runs, so earlier log output is not interleaved with
        // the command's own output.
        Log2.getInstance().flush();
        doExecute();
    }

    protected abstract void doExecute() throws TranslatorException;

    private void runHandler() {
        final ProcessCommand<?, ?> handler = getEnvironment().lookupCommand(getArguments().getName());
        if (handler != null) {
            try {
                handler.execute();
            } catch (Throwable e) {
                Log2.getInstance().error(e);
            }
        }
    }

    public boolean isEnabled() {
        return !getArguments().isDetached();
    }

    /**
     * The console of the environment, under the name the translator commands use (moved here from
     * ProcessCommand: the daemon requests, 006 daemon.Command, call getOutput() for their request).
     */
    @NotNull
    public org.tmatesoft.translator.process.ConsolePrinter getOutput() {
        return getLog();
    }
}
