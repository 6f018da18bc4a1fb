/*
 * Lazily builds and caches the two objects a session command works on: the project location comes
 * from the subclass's createProject, and the session config is opened from that project on first
 * use. getSession therefore pulls in getProject first, and each value is kept once it is non-null.
 */
package org.tmatesoft.translator.process;

import java.io.File;

import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.daemon.RepoDir;
import org.tmatesoft.translator.repository.RepositoryLocation;

public abstract class AbstractSessionCommand extends CommandExecution {

    private RepositoryLocation cachedProject;
    private RepositoryConfig cachedSession;

    protected AbstractSessionCommand(CommandContext context, CommandDescriptor descriptor) {
        super(context, descriptor);

        this.cachedProject = null;
        this.cachedSession = null;
    }

    /**
     * Called by getProject only while nothing is cached; a null result is not kept, so it is
     * called again on the next access.
     */
    protected abstract RepositoryLocation createProject();

    protected RepositoryConfig openSession(RepositoryLocation project) {
        return project.openRepository(getEnvironment()).getConfig();
    }

    public RepositoryLocation getProject() {
        if ( cachedProject == null ) {
            cachedProject = createProject();
        }
        return cachedProject;
    }

    public RepositoryConfig getSession() {
        if ( cachedSession == null ) {
            cachedSession = openSession(getProject());
        }
        return cachedSession;
    }

    public File getProjectDir() {
        return getProject().getTempDir();
    }

    public RepoDir getRepository() {
        return getSession().getRepoDir();
    }

}
