package org.tmatesoft.translator.sync2;

import java.io.File;

import org.tmatesoft.translator.repository.TranslationRoot;

/**
 * A Git repository that configure maps a project root of the Subversion repository to: its name,
 * its path relative to the Subversion repository, and the root with its layout directories.
 */
public class GitRepositoryInfo {

    /**
     * context and root must be non-null: getDirectory, toString and the root getters dereference
     * them.
     */
    private final SvnGitRepository context;
    private final String name;
    private final String gitPath;
    private final TranslationRoot root;

    public GitRepositoryInfo(SvnGitRepository context, String name, String gitPath, TranslationRoot root) {
        this.context = context;
        this.name = name;
        this.gitPath = gitPath;
        this.root = root;
    }

    public String getName() {
        return name;
    }

    /**
     * The Git repository path, ".git" or "git/&lt;name&gt;.git".
     */
    public String getGitPath() {
        return gitPath;
    }

    /**
     * The Git repository directory.
     */
    public File getDirectory() {
        // Builds a new File on each call, for example context directory /repo and path git/app.git
        // give /repo/git/app.git.
        return new File(context.getDirectory(), gitPath);
    }

    /**
     * The project root in the Subversion repository.
     */
    public String getWorkingPath() {
        return root.getName();
    }

    public String getSvnRoot() {
        return root.getTrunk();
    }

    public String getRefPath() {
        return root.getBranches();
    }

    public String getBarePath() {
        return root.getShelves();
    }

    public String getHooksPath() {
        return root.getTags();
    }

    @Override
    public String toString() {
        // For example, name app, root proj and path git/app.git give "app: proj -> git/app.git".
        return name + ": " + root.getName() + " -> " + gitPath;
    }
}
