/*
 * Gives subclasses lazily opened access to a bare Git repository in a fixed directory. It also
 * offers a shared RevWalk and ObjectInserter, ref helpers, and per-ref caches of Git notes.
 * getNote and setNote load a ref's NoteMap on first use from the tree the ref points at, then keep
 * it in memory. Changes reach the repository only when flushNoteMap writes the map's tree and
 * force-moves the ref to it. close drops all cached maps, unflushed ones included, and releases
 * the walk and repository, so a later call reopens them.
 */
package org.tmatesoft.translator.history;

import com.miratra.svngitkit.core.internal.CommitBuilders;
import com.miratra.svngitkit.core.internal.Resources;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.notes.NoteMap;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

public abstract class GitRepositoryBase extends ForwardingSyncListener {

    private final File directory;

    /**
     * Note maps keyed by ref name. A loaded map is reused instead of rereading the ref until it is
     * removed, or flushed with remove set.
     */
    private final Map noteMaps = new HashMap();

    private Repository repository;
    private RevWalk revWalk;
    private ObjectInserter inserter;

    protected GitRepositoryBase(File directory) {
        this.directory = directory;
    }

    /**
     * Moves refName to current, or deletes the ref when current is null. When old is given, the
     * update succeeds only if the ref still points at old; when old is null it is forced. The
     * outcome comes back as a RefUpdate.Result rather than an exception.
     */
    protected RefUpdate.Result updateRef(String refName, ObjectId old, ObjectId current) throws IOException {
        try {
            RefUpdate refUpdate = getRepository().updateRef(refName);
            if (current != null) {
                refUpdate.setNewObjectId(current);
            }
            if (old != null) {
                refUpdate.setExpectedOldObjectId(old);
            } else {
                refUpdate.setForceUpdate(true);
            }
            if (current == null) {
                return refUpdate.delete(getRevWalk());
            }
            return refUpdate.update(getRevWalk());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    protected ObjectId resolveRef(String refName) throws IOException {
        try {
            Ref bookRef = getRepository().findRef(refName);
            ObjectId lastBookCommit = bookRef != null ? bookRef.getObjectId() : null;
            return lastBookCommit;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    protected long resolveRevision(String refName) throws IOException {
        ObjectId commit = resolveRef(refName);
        // -1 means either that there is no such ref or that the commit's message carries no "r"
        // revision.
        return commit == null ? -1 : getRevisionOf(commit);
    }

    protected long getRevisionOf(ObjectId lastCommit) throws IOException {
        try {
            RevCommit commit = getRevWalk().parseCommit(lastCommit);
            long revision = CommitBlobs.getRevision(commit);
            return revision;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * CommitBuilders.configure is applied to the builder before setup so it can affect how the
     * repository is built.
     */
    protected Repository getRepository() {
        try {
            if (repository == null) {
                FileRepositoryBuilder builder = new FileRepositoryBuilder();
                // Opened bare at exactly this directory, built once and reused until close.
                builder.setBare();
                builder.setGitDir(directory);
                CommitBuilders.configure(builder);
                builder.setup();
                repository = builder.build();
            }
            return repository;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    protected RevWalk getRevWalk() {
        if (revWalk == null) {
            revWalk = new RevWalk(getRepository());
        }
        return revWalk;
    }

    protected ObjectInserter getInserter() {
        if (inserter == null) {
            // Created on first use and shared by every insert made here, including note value
            // blobs and note trees.
            inserter = getRepository().newObjectInserter();
        }
        return inserter;
    }

    private NoteMap getNoteMap(String refName) {
        try {
            if (noteMaps.containsKey(refName)) {
                return (NoteMap) noteMaps.get(refName);
            }

            // The first read of a ref loads its map from the object the ref points at, which
            // parseTree resolves to a tree; a missing ref starts an empty map.
            ObjectId lastNotes = resolveRef(refName);
            NoteMap noteMap;
            if (lastNotes != null) {
                RevTree notesTree = getRevWalk().parseTree(lastNotes);
                noteMap = NoteMap.read(getRevWalk().getObjectReader(), notesTree);
            } else {
                noteMap = NoteMap.newEmptyMap();
            }
            noteMaps.put(refName, noteMap);
            return noteMap;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    protected ObjectId getNote(String refName, ObjectId key) throws IOException {
        return getNote(refName, key, false);
    }

    /**
     * With blob set, the note points at a blob whose bytes are a raw object id, and that id is
     * returned instead of the blob's. getBytes, limited to the id length, fails on a larger blob.
     * Returns null when the key has no note.
     */
    protected ObjectId getNote(String refName, ObjectId key, boolean blob) throws IOException {
        try {
            ObjectId value = getNoteMap(refName).get(key);
            if (blob && value != null) {
                byte[] data = getRevWalk().getObjectReader().open(value).getBytes(Constants.OBJECT_ID_LENGTH);
                if (data != null) {
                    value = ObjectId.fromRaw(data);
                }
            }
            return value;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    protected void setNote(String refName, ObjectId key, ObjectId value) throws IOException {
        setNote(refName, key, value, false);
    }

    /**
     * Changes only the cached map. With blob set, the raw bytes of value go into a new blob and
     * the note points at that blob, the form getNote reads back with blob set.
     */
    protected void setNote(String refName, ObjectId key, ObjectId value, boolean blob) throws IOException {
        try {
            NoteMap noteMap = getNoteMap(refName);
            if (blob) {
                byte[] data = new byte[Constants.OBJECT_ID_LENGTH];
                value.copyRawTo(data, 0);
                value = getInserter().insert(Constants.OBJ_BLOB, data);
            }
            noteMap.set(key, value);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Discards the cached map along with changes not yet flushed; the ref is left as it is.
     */
    protected void removeNoteMap(String refName) throws IOException {
        if (refName != null) {
            noteMaps.remove(refName);
        }
    }

    /**
     * A null refName flushes every cached map. It iterates over a copy of the keys because remove
     * deletes entries during the loop. A ref with no cached map is left untouched.
     */
    protected void flushNoteMap(String refName, boolean remove) throws IOException {
        try {
            if (refName == null) {
                for (Iterator iterator = new HashSet(noteMaps.keySet()).iterator(); iterator.hasNext();){
                    flushNoteMap((String) iterator.next(), remove);
                }
                return;
            }
            if (!noteMaps.containsKey(refName)) {
                return;
            }
            NoteMap noteMap = (NoteMap) noteMaps.get(refName);
            // The ref is forced, with no expected old value, to point straight at the notes tree
            // rather than at a commit.
            updateRef(refName, null, noteMap.writeTree(getInserter()));

            if (remove) {
                noteMaps.remove(refName);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Note changes that were never flushed are lost here.
     */
    public void close() {
        noteMaps.clear();
        if (revWalk != null) {
            Resources.closeQuietly(revWalk);
        }
        if (repository != null) {
            repository.close();
        }
        revWalk = null;
        inserter = null;
        repository = null;
    }

    // Rethrows the exception unchanged, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
