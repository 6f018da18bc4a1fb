package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook2.RepositoryDescriptor;

/**
 * A translation location that configure writes into the configuration: its name, the path of its
 * Git repository relative to the Subversion repository, and the project root it translates.
 */
public class PlannedLocation {

    @NotNull
    private final SyncContext context;
    @NotNull
    private final String name;
    @NotNull
    private final String repository;
    @NotNull
    private final RepositoryDescriptor root;

    public PlannedLocation(@NotNull SyncContext context,
                           @NotNull String name,
                           @NotNull String repository,
                           @NotNull RepositoryDescriptor root) {
        this.context = context;
        this.name = name;
        this.repository = repository;
        this.root = root;
    }

    @NotNull
    public SyncContext getContext() {
        return context;
    }

    @NotNull
    public String getName() {
        return name;
    }

    /**
     * The Git repository path, ".git" or "git/&lt;name&gt;.git".
     */
    @NotNull
    public String getRepository() {
        return repository;
    }

    @NotNull
    public RepositoryLocation getUrl() {
        return root.getLocation();
    }

    /**
     * Trunk, branches, tags and shelves come from the descriptor and are null where it has none.
     */
    @Nullable
    public String getTrunk() {
        return root.getTrunk();
    }

    @Nullable
    public String getBranches() {
        return root.getBranches();
    }

    @Nullable
    public String getTags() {
        return root.getTags();
    }

    @Nullable
    public String getShelves() {
        return root.getShelves();
    }

    /**
     * The project root in the Subversion repository, shown as the source of the mapping.
     */
    @NotNull
    public RepositoryLocation getSvnPath() {
        // The same location as getUrl; getGitRef likewise returns the same string as
        // getRepository.
        return getUrl();
    }

    /**
     * The Git repository, shown as the target of the mapping.
     */
    @NotNull
    public String getGitRef() {
        return repository;
    }

    @Override
    public String toString() {
        // For name "main" and repository "git/main.git" this gives "main: " followed by the URL,
        // then " -> git/main.git".
        return name + ": " + getUrl() + " -> " + repository;
    }
}
