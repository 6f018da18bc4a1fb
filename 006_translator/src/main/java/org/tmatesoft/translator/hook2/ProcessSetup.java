/*
 * Configures and runs a hook session that the configurator creates, then uninstalls once the run
 * ends. A listener, conflict options, an undo log and a conflict policy are collected first. At
 * run time an unset listener or unset conflict options fall back to their DEFAULT constants. The
 * undo log and the policy are passed on as they are, null if never set.
 */
package org.tmatesoft.translator.hook2;

import org.tmatesoft.translator.undo.UndoLog;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.cli.ConflictOptions;
import org.tmatesoft.translator.cli.ExtraOptions;
import org.tmatesoft.translator.cli.ForwardingImportListener;
import org.tmatesoft.translator.cli.SyncOptions;
import org.tmatesoft.translator.cli.TranslationListener;
import org.tmatesoft.translator.util.TranslatorException;

public class ProcessSetup {
    private static final boolean verbose = true;
    
    /**
     * Each addOption call replaces this session; execute() configures and runs whichever session
     * is current at that point.
     */
    private BaseInstaller session;
    private TranslationListener charset;
    private ConflictOptions policy;
    private UndoLog reporter;
    private ConflictPolicy listener;
    
    public ProcessSetup(@NotNull AbstractRepositoryConfigurator configurator) {
        session = configurator.createHookStateAlt();
    }
    
    public TranslationListener getCharset() {
        if (charset == null) {
            return TranslationListener.DEFAULT;
        }
        return charset;
    }
    
    /**
     * Returns this for chaining; passing null makes getCharset() fall back to the DEFAULT
     * listener.
     */
    public ProcessSetup setCharset(TranslationListener charset) {
        this.charset = charset;
        return this;
    }
    
    public ConflictOptions getPolicy() {
        if (policy == null) {
            return ConflictOptions.DEFAULT;
        }
        return policy;
    }
    
    public void setPolicy(ConflictOptions policy) {
        this.policy = policy;
    }
    
    public UndoLog getReporter() {
        return reporter;
    }
    
    public ProcessSetup setReporter(UndoLog reporter) {
        this.reporter = reporter;
        return this;
    }
    
    public ConflictPolicy getListener() {
        return listener;
    }
    
    public void setListener(ConflictPolicy listener) {
        this.listener = listener;
    }
    
    /**
     * Keeps the object returned by resetDefaults().applyOptions(...) as the new session, so
     * options must be added before execute() to take effect.
     */
    public ProcessSetup addOption(@NotNull ExtraOptions options) {
        session = session.resetDefaults().applyOptions(options);
        return this;
    }
    
    public void execute() throws TranslatorException {
        // All four settings are pushed before session.execute() so the run sees them; the undo log
        // and policy reach the session as null if they were never set.
        session.setUndoLog(getReporter());
        session.setPolicy(getListener());
        session.setReporter(new ForwardingImportListener(getCharset()));
        session.setShutdownReporter(getPolicy());
        session.execute();
        // The run ends with a full uninstall (as the 004 twin chook.SvnOperationBuilder); it always uses
        // the default sync and conflict options; only the listener comes from this setup.
        session.getContext().uninstall(true, SyncOptions.DEFAULT, ConflictOptions.DEFAULT, getListener());
    }
}
