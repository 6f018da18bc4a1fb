package org.tmatesoft.translator.hook2;

import com.miratra.svngitkit.core.internal.Metadata;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;

/**
 * One note of the mapping ref: the commit it annotates, the blob holding its text, and the
 * Subversion mapping the text gives.
 */
public class NoteMapping {
    @NotNull
    private final ObjectId note;
    @NotNull
    private final ObjectId data;
    @NotNull
    private final Metadata mapping;

    /**
     * The three values are stored as given; nothing here checks that they agree with each other.
     */
    public NoteMapping(@NotNull ObjectId note, @NotNull ObjectId data, @NotNull Metadata mapping) {
        this.note = note;
        this.data = data;
        this.mapping = mapping;
    }

    @NotNull
    public ObjectId getNote() {
        return note;
    }

    @NotNull
    public ObjectId getData() {
        return data;
    }

    /**
     * Comes from the parsed metadata, not from either object id.
     */
    public long getRevision() {
        return mapping.getRevision();
    }
}
