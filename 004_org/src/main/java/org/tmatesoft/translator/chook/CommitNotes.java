/*
 * Keeps Git notes for one branch. open reads the notes tree of the branch's head commit into an
 * in-memory JGit NoteMap, getNote and setNote read and change that map, and commit writes the map
 * as a new tree and commit and moves the branch ref to it. The head id and the note map are state
 * shared by load, commit and reset, with a zero id marking a branch that has no commit. The object
 * reader and inserter are created on first use and kept until reset closes them.
 */
package org.tmatesoft.translator.chook;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import com.miratra.svngitkit.core.fetch.CommitId;

import lombok.SneakyThrows;

import org.eclipse.jgit.errors.CorruptObjectException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.notes.NoteMap;
import org.eclipse.jgit.revwalk.RevTree;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TranslatorException;

public class CommitNotes {

    /**
     * Note text is decoded with this encoding and new commits declare it, so notes read and
     * written here use one charset.
     */
    private static final String ENCODING = Constants.CHARACTER_ENCODING;

    @NotNull
    private final com.miratra.svngitkit.core.fetch.RepositorySession repository;
    @NotNull
    private final com.miratra.svngitkit.core.fetch.Ref2 branch;

    /**
     * The constructor is private, so callers only ever get an instance whose map has already been
     * loaded.
     */
    @NotNull
    public static CommitNotes open(@NotNull com.miratra.svngitkit.core.fetch.RepositorySession repository, @NotNull com.miratra.svngitkit.core.fetch.Ref2 branch) {
        final CommitNotes cn = new CommitNotes(repository, branch);
        return cn.load();
    }

    @Nullable
    private static String decodeBytes(@Nullable byte[] bytes) {
        if (bytes == null) return null;
        try {
            return new String(bytes, ENCODING);
        } catch (UnsupportedEncodingException e) {
            // fall back to the platform default encoding
            return new String(bytes);
        }
    }

    @NotNull
    private CommitId head;
    @NotNull
    private NoteMap notes;

    private ObjectReader reader;
    private ObjectInserter inserter;

    private CommitNotes(@NotNull com.miratra.svngitkit.core.fetch.RepositorySession repository, @NotNull com.miratra.svngitkit.core.fetch.Ref2 branch) {
        this.repository = repository;
        this.branch = branch;
        // CommitId.zero() serves as the "no head" marker; commit() checks for it to decide whether the new
        // commit gets a parent.
        this.head = CommitId.zero();
        this.notes = NoteMap.newEmptyMap();
    }

    /**
     * Lombok's SneakyThrows lets the wrapped TranslatorException escape without a throws clause;
     * every catch below wraps its failure the same way.
     */
    @NotNull
    @SneakyThrows
    private CommitNotes load() {
        try {
            final com.miratra.svngitkit.core.internal.GitSvnRepository gk = repository.getContext();

            // A branch with no commit gives null here, which is replaced by the zero marker and an
            // empty map.
            head = gk.findCommitIdOrNull(branch);

            if (head == null) {
                notes = NoteMap.newEmptyMap();
                head = CommitId.zero();
            } else {
                final RevTree tree = gk.getCommit(head).getTree();
                // A missing tree, or one whose id is the zero id, is treated as holding no notes
                // instead of being read.
                if (tree == null || ObjectId.zeroId().equals(tree.copy())) {
                    notes = NoteMap.newEmptyMap();
                } else {
                    notes = NoteMap.readTree(getReader(), tree);
                }
            }

            return this;
        } catch (com.miratra.svngitkit.core.error.GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        } catch (IncorrectObjectTypeException e) {
            throw TranslatorException.wrapCause(e);
        } catch (CorruptObjectException e) {
            throw TranslatorException.wrapCause(e);
        } catch (MissingObjectException e) {
            throw TranslatorException.wrapCause(e);
        } catch (IOException e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    @Nullable
    @SneakyThrows
    public String getNote(@NotNull CommitId commit) {
        try {
            // Notes are keyed by the annotated commit's object id; a missing entry, or a note blob
            // the reader does not have, gives null.
            final ObjectId noteId = notes.get(commit.getObjectId());
            if (noteId == null || !getReader().has(noteId)) return null;

            final ObjectLoader ol = getReader().open(noteId);
            if (ol == null) return null;

            // Integer.MAX_VALUE as the limit lets getCachedBytes load the whole note whatever its
            // size.
            return decodeBytes(ol.getCachedBytes(Integer.MAX_VALUE));
        } catch (IOException e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    @SneakyThrows
    public void setNote(@NotNull CommitId commit, @NotNull String message) {
        try {
            // The note text goes into a blob through the inserter, but the map change itself stays
            // in memory until commit writes the tree.
            notes.set(commit.getObjectId(), message, getInserter());
        } catch (IOException e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    @SneakyThrows
    public void commit(@NotNull PersonIdent ident, @NotNull String message) {
        try {
            final com.miratra.svngitkit.core.internal.GitSvnRepository gk = repository.getContext();

            final ObjectInserter inserter = getInserter();
            final ObjectId treeId = notes.writeTree(inserter);

            final CommitBuilder cb = new CommitBuilder();
            cb.setAuthor(ident);
            cb.setCommitter(ident);
            cb.setTreeId(treeId);
            cb.setEncoding(ENCODING);
            cb.setMessage(message);
            // Only a branch that had a head when loaded gets a parent; otherwise the new commit is
            // a root commit.
            if (!head.equals(CommitId.zero())) {
                cb.setParentId(head.getObjectId());
            }

            final CommitId newHead = gk.writeCommit(cb);
            // The ref is moved with a reflog entry that uses the same identity and message as the
            // commit.
            com.miratra.svngitkit.core.fetch.RefUpdate2.setRefWithLog(gk, branch, newHead, true, ident, message);
        } catch (IOException e) {
            throw TranslatorException.wrapCause(e);
        } catch (com.miratra.svngitkit.core.error.GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    @NotNull
    private ObjectReader getReader() {
        if (this.reader == null) {
            this.reader = repository.getContext().getRepository().newObjectReader();
        }
        return this.reader;
    }

    @NotNull
    @SneakyThrows
    private ObjectInserter getInserter() {
        if (this.inserter == null) {
            try {
                this.inserter = repository.getContext().getRepository().newObjectInserter();
            } catch (IllegalArgumentException e) {
                throw TranslatorException.wrapCause(e);
            }
        }
        return this.inserter;
    }

    /**
     * Puts the instance back in the state of a branch with no notes and no head, so a later commit
     * creates a root commit; the closed reader and inserter are recreated by their getters on next
     * use.
     */
    public void reset() {
        notes = NoteMap.newEmptyMap();
        head = CommitId.zero();
        if (reader != null) {
            com.miratra.svngitkit.core.internal.Resources.closeQuietly(reader);
            reader = null;
        }
        if (inserter != null) {
            com.miratra.svngitkit.core.internal.Resources.closeQuietly(inserter);
            inserter = null;
        }
    }
}
