/*
 * Describes one fetched revision: its changed paths, author identity, author name and message,
 * with the revision number, root location and path kept together in a Metadata. Several getters
 * return the same fields under other names. format passes the message and that Metadata to a
 * NameMapper, and toString uses NO_MAPPING.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RevisionEntry {
    private final ChangedPaths source;
    private final PersonIdent author;
    private final String name;
    private final String message;
    private final Metadata revisionInfo;
    /**
     * A single flag that is read and written under several names; setExternalChanges and
     * hasUnresolvableCopySource use it too, so they share one value.
     */
    private boolean flagged;

    public RevisionEntry(long revision, @NotNull ChangedPaths source, @NotNull PersonIdent author,
                         @Nullable String name, @Nullable String message, @NotNull RepositoryLocation rootUrl,
                         @NotNull String path) {
        this.source = source;
        // A null message is stored as an empty string, so getMessage never returns null.
        this.message = nullToEmpty(message);
        this.revisionInfo = new Metadata(rootUrl, revision, path);
        this.author = author;
        // The name may be null, and getName and getSvnAuthor pass that null on.
        this.name = name;
    }

    public long getRevisionNumber() {
        return revisionInfo.getRevision();
    }

    @NotNull
    public ChangedPaths getSource() {
        return source;
    }

    @NotNull
    public PersonIdent getAuthor() {
        return author;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @NotNull
    public String getMessage() {
        return message;
    }

    @NotNull
    public RepositoryLocation getKind() {
        // Returns the root location given to the constructor, held in the Metadata.
        return revisionInfo.getRootUrl();
    }

    @NotNull
    public String getRevisionLabel() {
        // Returns the path given to the constructor.
        return revisionInfo.getPath();
    }

    @NotNull
    public String format(@NotNull NameMapper mapper) {
        return mapper.mapName(message, revisionInfo);
    }

    @Override
    public String toString() {
        return format(NameMapper.NO_MAPPING);
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    private String nullToEmpty(String message) {
        return message == null ? "" : message;
    }

    // The revision's parts under the other names their callers use.

    @NotNull
    public ChangedPaths getChangedPaths() {
        return getSource();
    }

    public long getRevision() {
        return getRevisionNumber();
    }

    @NotNull
    public Metadata getRevisionInfo() {
        return revisionInfo;
    }

    @Nullable
    public String getSvnAuthor() {
        return getName();
    }

    /**
     * The flag marks a revision whose changes come from outside the fetched paths.
     */
    public void setExternalChanges(boolean externalChanges) {
        setFlagged(externalChanges);
    }

    public boolean hasUnresolvableCopySource() {
        return isFlagged();
    }
}
