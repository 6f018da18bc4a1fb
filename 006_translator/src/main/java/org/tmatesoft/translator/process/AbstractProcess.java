package org.tmatesoft.translator.process;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * One command run: the context it runs in and the arguments parsed for it.
 *
 * @param <C> the context the command runs in
 * @param <A> the parsed arguments of the command
 */
public abstract class AbstractProcess<C, A extends CommandTask> {

    private final C context;
    private final A arguments;

    protected AbstractProcess(@NotNull C context, @NotNull A arguments) {
        this.context = context;
        this.arguments = arguments;
    }

    @NotNull
    public C getContext() {
        return context;
    }

    /**
     * Same object as getContext.
     */
    @NotNull
    protected C context() {
        return getContext();
    }

    @NotNull
    public A getArguments() {
        return arguments;
    }

    /**
     * getArgs, getOptions and options all return the same arguments object as getArguments.
     */
    @NotNull
    public A getArgs() {
        return getArguments();
    }

    @NotNull
    public A getOptions() {
        return getArguments();
    }

    @NotNull
    protected A options() {
        return getArguments();
    }

    public abstract void execute() throws TranslatorException;
}
