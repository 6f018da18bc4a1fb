package org.tmatesoft.translator.hook2;

import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A project root of a Subversion repository: where it is and the names of its trunk, branches,
 * tags and shelves directories, null for those it does not have.
 */
public class RepositoryDescriptor {

    @NotNull
    private final RepositoryLocation location;
    @NotNull
    private final String path;
    @Nullable
    private String trunk;
    @Nullable
    private String branches;
    @Nullable
    private String tags;
    @Nullable
    private String shelves;

    /**
     * trunk, branches, tags and shelves start null and are set only by the package-private
     * setters.
     */
    public RepositoryDescriptor(@NotNull RepositoryLocation repositoryRoot, @NotNull String path) {
        this.path = path;
        // An empty path stands for the repository root, which is then used without appendPath.
        this.location = path.length() == 0 ? repositoryRoot : repositoryRoot.appendPath(path);
    }

    /**
     * The path of the root relative to the repository root, "" for the repository root itself.
     */
    @NotNull
    public String getName() {
        return path;
    }

    @NotNull
    public RepositoryLocation getLocation() {
        return location;
    }

    @Nullable
    public String getTrunk() {
        return trunk;
    }

    /**
     * Package-private, so only this package fills in the layout; null clears a directory.
     */
    void setTrunk(@Nullable String trunk) {
        this.trunk = trunk;
    }

    @Nullable
    public String getBranches() {
        return branches;
    }

    void setBranches(@Nullable String branches) {
        this.branches = branches;
    }

    @Nullable
    public String getTags() {
        return tags;
    }

    void setTags(@Nullable String tags) {
        this.tags = tags;
    }

    @Nullable
    public String getShelves() {
        return shelves;
    }

    void setShelves(@Nullable String shelves) {
        this.shelves = shelves;
    }

    @Override
    public String toString() {
        // Directories not set print as "null".
        return location + " (trunk: " + trunk + ", branches: " + branches + ", tags: " + tags + ", shelves: " + shelves + ")";
    }
}
