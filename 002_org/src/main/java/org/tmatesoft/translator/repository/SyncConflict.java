/*
 * Groups the unsynced commits found for one conflict under a numeric string id, and moves their
 * state to and from ref storage. The create method builds a new conflict from the untranslated
 * pending nodes of a plan. It skips commits that earlier conflicts already hold and gives the
 * result the next free id. After that, reportUnsynced or updateUnsynced writes the entries' state
 * and makes one storage commit, syncRefs only reloads state, and setRefId marks every entry with a
 * recovery value. Equality uses the id and the ordered list of entries.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.translator.graph.CommitNode;
import org.tmatesoft.translator.graph.RefKey;
import org.tmatesoft.translator.graph.TranslationPlan;
import org.tmatesoft.translator.log.Log;

public class SyncConflict {
    public static final Comparator ID_COMPARATOR = new ConflictIdComparator();
    final String id;
    /**
     * UnsyncedCommit entries; the constructor requires each entry's name to equal the conflict id.
     */
    final List refs;

    /**
     * Returns one more than the largest numeric id, so an empty list gives "1" and ids "2" and "5"
     * give "6"; ids that do not parse are logged and ignored.
     */
    public static String nextId(List conflicts) {
        int maxId = 0;

        for (Object item : conflicts) {
            SyncConflict conflict = (SyncConflict) item;

            try {
                int parsedId = Integer.parseInt(conflict.getId());
                if (parsedId > maxId) {
                    maxId = parsedId;
                }
            } catch (NumberFormatException exception) {
                Log.get().log("Unexpected conflict id: %s", conflict.getId());
            }
        }

        return String.valueOf(maxId + 1);
    }

    /**
     * Returns null when no new unsynced commit is found, so callers must check the result before
     * using it.
     */
    public static SyncConflict create(TranslationPlan plan, List allConflicts) {
        String nextId = nextId(allConflicts);
        List unsyncedCommits = new ArrayList();

        // Translated nodes, and commits already listed in an existing conflict, are skipped so that
        // no commit is reported twice.
        for (Object item : plan.getPendingNodes()) {
            CommitNode node = (CommitNode) item;
            if (node.isTranslated()) {
                continue;
            }

            boolean found = false;

            // Linear scan over every existing conflict for each node, so the cost grows with nodes
            // times stored entries.
            for (Object allConflict : allConflicts) {
                SyncConflict conflict = (SyncConflict) allConflict;

                if (conflict.containsCommit(node.getCommitId())) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                // One entry is added for each ref the target graph has at the commit, all named
                // with the new id; a node with no refs there adds nothing.
                for (Object refItem : plan.getTargetGraph().getRefsAt(node.getCommitId())) {
                    RefKey sourceRefName = (RefKey) refItem;
                    unsyncedCommits.add(UnsyncedCommit.create(sourceRefName.getName(), nextId, node.getCommitId()));
                }
            }
        }

        if (unsyncedCommits.isEmpty()) {
            return null;
        }

        return new SyncConflict(nextId, unsyncedCommits);
    }

    /**
     * Fails through Log.check when any entry's name differs from id; the list is kept as given,
     * not copied, so later changes to it show through getRefs.
     */
    public SyncConflict(String id, List refs) {
        this.id = id;
        this.refs = refs;
        Iterator iterator = refs.iterator();

        while (iterator.hasNext()) {
            UnsyncedCommit ref = (UnsyncedCommit) iterator.next();
            com.miratra.svngitkit.core.internal.Log.check(id.equals(ref.getName()), "Internal error: unsynced ref \'" + ref.getStoredRef() + "\' has non valid ID (\'" + ref.getName() + "\'); expected \'" + id + "\'");
        }

    }

    public String getId() {
        return this.id;
    }

    public List getRefs() {
        return this.refs;
    }

    /**
     * Keeps first-seen order and drops duplicate original refs, returning a read-only view.
     */
    public Set getRefNames() {
        LinkedHashSet result = new LinkedHashSet();
        Iterator iterator = this.refs.iterator();

        while (iterator.hasNext()) {
            UnsyncedCommit ref = (UnsyncedCommit) iterator.next();
            result.add(ref.getOriginalRef());
        }

        return Collections.unmodifiableSet(result);
    }

    /**
     * Linear search over entries by commit id; a null id never matches.
     */
    private boolean containsCommit(CommitId id) {
        if (id == null) {
            return false;
        } else {
            Iterator iterator = this.refs.iterator();

            UnsyncedCommit ref;
            do {
                if (!iterator.hasNext()) {
                    return false;
                }

                ref = (UnsyncedCommit) iterator.next();
            } while (!id.equals(ref.getCommitId()));

            return true;
        }
    }

    /**
     * Only reloads each entry's state from storage; nothing is written or committed.
     */
    public void syncRefs(RefStorage refStorage) {
        Iterator iterator = this.refs.iterator();

        while (iterator.hasNext()) {
            UnsyncedCommit ref = (UnsyncedCommit) iterator.next();
            ref.updateState(refStorage);
        }

    }

    /**
     * Each state is refreshed first, and only entries with no state stored yet are stamped with
     * the ident's time and persisted. After that, one storage commit lists every stored ref.
     */
    public void reportUnsynced(RefStorage refStorage, PersonIdent name) {
        Iterator refIterator = this.refs.iterator();

        UnsyncedCommit ref;
        while (refIterator.hasNext()) {
            ref = (UnsyncedCommit) refIterator.next();
            ref.updateState(refStorage);
            if (ref.getState().isEmpty()) {
                // Stamping only empty states keeps the first detection time of entries that
                // storage already holds.
                ref.markDetected(name.getWhen());
                ref.persistState(refStorage);
            }
        }

        StringBuilder commitBuilder = new StringBuilder();
        commitBuilder.append("Detected unsynced commits:");
        Iterator iterator = this.refs.iterator();

        while (iterator.hasNext()) {
            UnsyncedCommit storedRef = (UnsyncedCommit) iterator.next();
            commitBuilder.append("\n");
            commitBuilder.append(storedRef.getStoredRef());
        }

        refStorage.commit(name, commitBuilder.toString());
    }

    /**
     * Unlike reportUnsynced, state is not reloaded from storage first and every entry is
     * persisted; entries whose state is empty get the ident's time, and the commit message names
     * this conflict's id.
     */
    public void updateUnsynced(RefStorage refStorage, PersonIdent name) {
        Iterator iterator = this.refs.iterator();

        while (iterator.hasNext()) {
            UnsyncedCommit ref = (UnsyncedCommit) iterator.next();
            if (ref.getState().isEmpty()) {
                ref.markDetected(name.getWhen());
            }

            ref.persistState(refStorage);
        }

        refStorage.commit(name, "Updated unsynced commits: " + this.id);
    }

    /**
     * Passes the given value to markRecoveryFailed on every entry; nothing is persisted here.
     */
    public void setRefId(String name) {
        Iterator iterator = this.refs.iterator();

        while (iterator.hasNext()) {
            UnsyncedCommit ref = (UnsyncedCommit) iterator.next();
            ref.markRecoveryFailed(name);
        }

    }

    /**
     * List equality depends on order, so the same entries in another order make two conflicts
     * unequal; hashCode combines the same two fields to stay consistent.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            SyncConflict that = (SyncConflict) o;
            if (!this.id.equals(that.id)) {
                return false;
            } else return this.refs.equals(that.refs);
        } else {
            return false;
        }
    }

    public int hashCode() {
        int result = this.id.hashCode();
        result = 31 * result + this.refs.hashCode();
        return result;
    }

    /**
     * Holds the same content as toString in longer wording; "; " goes only between entries, and
     * with no entries only the prefix is returned.
     */
    public String describeDetailed() {
        StringBuilder builder = new StringBuilder();
        builder.append("unsynced commits: ");
        Iterator iterator = this.refs.iterator();

        while (iterator.hasNext()) {
            UnsyncedCommit uc = (UnsyncedCommit) iterator.next();
            builder.append(uc.getCommitId());
            builder.append(" initially referred by ");
            builder.append(uc.getOriginalRef());
            builder.append(" and now stored at ");
            builder.append(uc.getStoredRef());
            if (iterator.hasNext()) {
                builder.append("; ");
            }
        }

        return builder.toString();
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("unsynced commits: ");
        Iterator iterator = this.refs.iterator();

        while (iterator.hasNext()) {
            UnsyncedCommit uc = (UnsyncedCommit) iterator.next();
            builder.append(uc.getCommitId());
            builder.append(" ref: ");
            builder.append(uc.getOriginalRef());
            builder.append(", backup: ");
            builder.append(uc.getStoredRef());
            if (iterator.hasNext()) {
                builder.append("; ");
            }
        }

        return builder.toString();
    }
}
