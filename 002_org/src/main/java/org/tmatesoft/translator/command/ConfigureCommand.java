/*
 * Runs the "configure" command in one of two modes: a Git mirror of a remote Subversion URL, or a
 * local repository. After checking the parsed options, it builds a layout task and wires it to the
 * shared rollback sink, to a ConfigureListener for console output and to the task context as the
 * cancellation check, then executes it. On success the target is passed to the listener, which
 * prints the next steps. On any failure a failure banner is printed, pending changes are rolled
 * back and the error is rethrown.
 */
package org.tmatesoft.translator.command;

import java.io.File;

import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.process.CommandRegistry2;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.repository.RepositoryCleaner;
import org.tmatesoft.translator.repository.RepositoryTask;
import org.tmatesoft.translator.subgit.DirectoryUtil;
import org.tmatesoft.translator.subgit.SubGitLayout;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.sync2.SvnGitRepository;
import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.TranslatorException;

public class ConfigureCommand extends CommandBase {

    /**
     * Holds the command name and the options the parser accepts; ConfigureOptions.findOption looks
     * options up in this list.
     */
    public static final Command PIPELINE = new CommandDefinitionBuilder()
            .setName("configure")
            .addOption(ConfigureOptions.MINIMAL_REVISION)
            .addOption(ConfigureOptions.SVN_URL)
            .addOption(ConfigureOptions.SHARED_DAEMON)
            .addOption(ConfigureOptions.LAYOUT)
            .addOption(ConfigureOptions.TRUNK)
            .build();

    public static CommandRegistry2 createDefinition() {
        return ProcessFactory.create(PIPELINE, ConfigureOptions.class, ConfigureCommand.class);
    }

    public ConfigureCommand(TaskContext context, ConfigureOptions command) {
        super(context, command);
    }

    @Override
    protected void doExecute() throws TranslatorException {
        // If the URL option was given but no repository resolved from it, the raw value is
        // reported.
        if (((ConfigureOptions) getCommand()).getSvnRepository() == null && ((ConfigureOptions) getCommand()).getValue(ConfigureOptions.SVN_URL) != null) {
            throw ContextException.create("'%s' is not a valid Subversion repository URL.", ((ConfigureOptions) getCommand()).getValue(ConfigureOptions.SVN_URL));
        }
        if (((ConfigureOptions) getCommand()).getSvnRepository() != null) {
            configureRemote();
        } else {
            configureLocal();
        }
    }

    /**
     * In mirror mode the listener prints the remote header, and a translation progress listener is
     * attached, which the local path does not do.
     */
    private void configureRemote() throws TranslatorException {
        ConfigureListener listener = new ConfigureListener(getLog(), (ConfigureOptions) getCommand(), true);
        listener.start();
        try {
            File f = DirectoryUtil.prepareRepository(((ConfigureOptions) getCommand()).getFile());
            // Registered before the task runs, so a failure anywhere below lets the rollback in
            // the catch block cover the prepared directory as well.
            getSink().deleteOnRollback(f);
            RepositoryTask layout = SubGitLayout.open(f).openRepository(getEnvironment()).createLayout();
            layout.withFlags((ConfigureOptions) getCommand());
            layout.setSink(getSink());
            layout.setCallback(listener);
            layout.setProgressListener(new TranslationProgressListener(getLog()));
            layout.setCleaner((RepositoryCleaner) getContext());
            layout.execute();
            listener.addFile(f);
        } catch (Throwable e) {
            listener.removeFile(((ConfigureOptions) getCommand()).getFile());
            try {
                if (getSink().hasPending()) {
                    getSink().rollback();
                }
            } catch (Throwable th) {
                Log.getInstance().logFormatted(th, "An exception occurred while undoing of '%s' command.", ((ConfigureOptions) getCommand()).commandName());
            }
            throw TranslatorException.wrap(e);
        }
    }

    private void configureLocal() throws TranslatorException {
        File dir = ((ConfigureOptions) getCommand()).getFile();
        ConfigureListener listener = new ConfigureListener(getLog(), (ConfigureOptions) getCommand(), false);
        listener.start();
        try {
            // The directory from the options must be resolvable by RepositoryLocator.open; if it
            // is not, the exception goes to the catch block below.
            RepositoryTask configTask = SvnGitRepository.openWith(RepositoryLocator.open(dir), getEnvironment()).createLayout();
            configTask.withFlags((ConfigureOptions) getCommand());
            configTask.setSink(getSink());
            configTask.setCallback(listener);
            configTask.setCleaner((RepositoryCleaner) getContext());
            configTask.execute();
            listener.addFile(dir);
        } catch (Throwable e) {
            listener.removeFile(dir);
            try {
                if (getSink().hasPending()) {
                    // Only in local mode, and only when there is something to roll back, does the
                    // listener announce the restore before the rollback.
                    listener.reset();
                    getSink().rollback();
                }
            } catch (Throwable th) {
                Log.getInstance().logFormatted(th, "An exception occurred while undoing of '%s' command.", ((ConfigureOptions) getCommand()).commandName());
            }
            throw TranslatorException.wrap(e);
        }
    }

}
