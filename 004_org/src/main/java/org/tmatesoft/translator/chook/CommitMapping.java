/*
 * Builds an in-memory map from (branch binding, Subversion revision) to Git commit for commits
 * whose mapping is not yet recorded as synchronized, and serves it through the RevisionNoteStore
 * interface. fromRevision takes its candidates from the commit store, starting after the last
 * fetched revision. fromCommits instead walks Git history from the refs that match the remote's
 * branch layout. Both keep a commit only when the store lists no entry with that same commit at
 * its exact revision, and both return NO_NOTES when nothing is kept. findNote, listNotes and
 * getRecords read the map; putNote ignores writes.
 */
package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.Location;
import com.miratra.svngitkit.core.fetch.RangeBound;
import com.miratra.svngitkit.core.fetch.RefTarget;
import com.miratra.svngitkit.core.fetch.RevisionRange;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Metadata;
import com.miratra.svngitkit.core.internal.RemoteInfo;
import com.miratra.svngitkit.core.internal.RevisionNoteStore;
import com.miratra.svngitkit.core.internal.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The class itself never alters its entries after the constructor, so the factories decide the
 * whole content.
 */
public class CommitMapping implements RevisionNoteStore {

    /**
     * findNote looks entries up with a freshly built BranchRevision, so a lookup hits only if
     * BranchRevision compares binding and revision by value.
     */
    @NotNull
    private final Map<BranchRevision, com.miratra.svngitkit.core.fetch.CommitId> entries;


    @NotNull
    @SneakyThrows
    public static RevisionNoteStore fromRevision(@NotNull final GitSvnRepository context) {
        // Throws UnsupportedOperationException unless the context's index is a note store (006
        // NoteMappingStore, 002 NoteMetadataStorage), the stores that answer getCommitsFrom.
        final com.miratra.svngitkit.core.fetch.RevisionStore indices = context.getCommitHandler();
        final RemoteInfo remoteConfig = Log.notNull(context.getRemoteConfig().findRemote(Location.SVN));
        final FetchState remoteState = context.createFetchState(remoteConfig);
        Map<BranchRevision, com.miratra.svngitkit.core.fetch.CommitId> commits = new HashMap<>();
        try {
            // The remote's UUID serves as the branch name when listing synchronized entries below.
            final String branchName = remoteState.getUuid();
            final long lastSynchronizedRevision = remoteState.getFetchedRevision();
            // Candidates start at the revision after the last fetched one, for example 101 when
            // revision 100 was fetched.
            final Map<com.miratra.svngitkit.core.fetch.CommitId, Metadata> items = indices.getCommitsFrom(lastSynchronizedRevision + 1);
            for (Map.Entry<com.miratra.svngitkit.core.fetch.CommitId, Metadata> entry : items.entrySet()) {
                final com.miratra.svngitkit.core.fetch.CommitId commitId = entry.getKey();
                final Metadata item = entry.getValue();
                final BranchBinding binding = item.getAuthor(remoteConfig);
                // Metadata with no binding for this remote cannot be keyed, so the commit is
                // skipped.
                if (binding == null) {
                    continue;
                }
                List<RefTarget> syncedMappings;
                // A revision past the last fetched one, or a remote with nothing fetched yet (0 or
                // less), cannot have a synchronized entry, so the store is not queried. With 100
                // fetched, revision 105 is kept at once, while revision 90 is checked against the
                // store.
                if (item.getRevision() > lastSynchronizedRevision || lastSynchronizedRevision <= 0) {
                    syncedMappings = Collections.emptyList();
                } else {
                    // Looks up mappings for exactly this one revision (range item.getRevision()..item.getRevision())
                    // on this branch.
                    syncedMappings = indices.listEntries(branchName, binding.getGitReference(),
                            new RevisionRange(item.getRevision(), RangeBound.INCLUDING, item.getRevision(),
                                    RangeBound.INCLUDING, 1));
                }
                // The commit is kept unless an entry at its revision already points at this very
                // commit; an entry at that revision pointing at another commit does not stop it.
                if (!containsKey(syncedMappings, commitId)) {
                    commits.put(new BranchRevision(item.getAuthor(remoteConfig), item.getRevision()), commitId);
                }
            }
        } catch (com.miratra.svngitkit.core.error.GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }

        // An empty result maps to the shared NO_NOTES store rather than to an empty CommitMapping.
        return commits.size() == 0 ? RevisionNoteStore.NO_NOTES : new CommitMapping(commits);
    }

    /**
     * Despite its name, this scans the list linearly and compares each entry's object id with the
     * commit id.
     */
    private static boolean containsKey(@NotNull final List<RefTarget> mappings, @NotNull com.miratra.svngitkit.core.fetch.CommitId key) {
        for (RefTarget mapping : mappings) {
            if (key.equals(mapping.getObjectId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param context    interface to the repository
     */
    @NotNull
    @SneakyThrows
    public static RevisionNoteStore fromCommits(@NotNull final GitSvnRepository context) {
        final com.miratra.svngitkit.core.fetch.RevisionStore indices = context.getCommitHandler();
        final RemoteInfo remoteConfig = Log.notNull(context.getRemoteConfig().findRemote(Location.SVN));
        // The branch layout decides which refs are walked: refs it does not match are skipped
        // below.
        final com.miratra.svngitkit.core.internal.BranchInfo refMapping = remoteConfig.getBranchInfo();
        final FetchState remoteState = context.createFetchState(remoteConfig);
        final String branchName;
        try {
            branchName = remoteState.resolveUuid(false);
        } catch (com.miratra.svngitkit.core.error.GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        }
        Map<BranchRevision, com.miratra.svngitkit.core.fetch.CommitId> commits = new HashMap<>();
        final RevWalk walker = new RevWalk(context.getRepository());
        walker.reset();
        try {
            // The same bound as in fromRevision decides whether a revision can already be
            // synchronized.
            long lastSynchronizedRevision = remoteState.getFetchedRevision();
            for (com.miratra.svngitkit.core.fetch.Ref2 lca : context.listRefs()) {
                if (refMapping.findMatching(lca) == null) {
                    continue;
                }
                final com.miratra.svngitkit.core.fetch.CommitId commitId = context.findCommitId(lca);
                try {
                    // A ref tip with no metadata or no binding is always a walk start, since
                    // nothing shows it as synchronized.
                    boolean startWalk = true;

                    final Metadata item = indices.findRef(commitId);
                    if (item != null) {
                        final BranchBinding binding = item.getAuthor(remoteConfig);
                        if (binding != null) {
                            List<RefTarget> syncedMappings;
                            if (item.getRevision() > lastSynchronizedRevision || lastSynchronizedRevision <= 0) {
                                syncedMappings = Collections.emptyList();
                            } else {
                                syncedMappings = indices.listEntries(branchName, binding.getGitReference(),
                                        new RevisionRange(item.getRevision(), RangeBound.INCLUDING, item.getRevision(),
                                                RangeBound.INCLUDING, 1));
                            }
                            // A tip already recorded as synchronized is not a start, so its
                            // history is reached only through other refs.
                            startWalk = !containsKey(syncedMappings, commitId);
                        }
                    }

                    if (startWalk) {
                        walker.markStart(walker.parseCommit(commitId.getObjectId()));
                    }
                } catch(IncorrectObjectTypeException ex1) {
                    // refs that do not point to a commit are skipped
                } catch (IOException ex2) {
                    throw TranslatorException.wrapCause(ex2);
                }
            }

            RevCommit rc;
            // Every commit reachable from the starts is examined, not only the tips, so
            // unsynchronized commits behind an unsynchronized tip are collected too.
            while ((rc = walker.next()) != null) {
                final com.miratra.svngitkit.core.fetch.CommitId commitId = com.miratra.svngitkit.core.fetch.CommitId.ofNonZero(rc);
                final Metadata item = indices.findRef(commitId);
                if (item == null) {
                    continue;
                }
                final BranchBinding binding = item.getAuthor(remoteConfig);
                if (binding == null) {
                    continue;
                }
                List<RefTarget> syncedMappings;
                if (item.getRevision() > lastSynchronizedRevision || lastSynchronizedRevision <= 0) {
                    syncedMappings = Collections.emptyList();
                } else {
                    syncedMappings = indices.listEntries(branchName, binding.getGitReference(),
                            new RevisionRange(item.getRevision(), RangeBound.INCLUDING, item.getRevision(),
                                    RangeBound.INCLUDING, 1));
                }
                if (containsKey(syncedMappings, commitId)) {
                    // Marking a synchronized commit uninteresting lets the walk treat the history
                    // behind it as already handled instead of collecting it.
                    walker.markUninteresting(rc);
                } else {
                    // Unlike fromRevision, the key uses the binding rather than
                    // item.getAuthor(remoteConfig).
                    commits.put(new BranchRevision(binding, item.getRevision()), commitId);
                }
            }
        } catch (IOException e) {
            throw TranslatorException.wrapCause(e);
        } catch (com.miratra.svngitkit.core.error.GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        } finally {
            // Runs on success and on every failure path, releasing the walk's resources.
            walker.dispose();
        }

        return commits.size() == 0 ? RevisionNoteStore.NO_NOTES : new CommitMapping(commits);
    }

    /**
     * The map is stored as given and becomes the store's content.
     */
    public CommitMapping(@NotNull final Map<BranchRevision, com.miratra.svngitkit.core.fetch.CommitId> commits) {
        entries = commits;
    }


    @Override
    public void putNote(@NotNull final com.miratra.svngitkit.core.fetch.CommitId commit, @NotNull final BranchBinding binding, final long revision) {
        // the mapping is fixed at construction; new bindings are not recorded
    }

    @Override
    public com.miratra.svngitkit.core.fetch.CommitId findNote(@NotNull BranchBinding binding, final long revision) {
        // Returns null when no commit was collected for that binding and revision.
        return entries.get(new BranchRevision(binding, revision));
    }

    @Override
    public List<RefTarget> listNotes() {
        // Each entry becomes a RefTarget of the binding's Git ref, the revision and the commit, in
        // HashMap iteration order.
        final ArrayList<RefTarget> mappings = new ArrayList<RefTarget>(entries.size());
        for (Map.Entry<BranchRevision, com.miratra.svngitkit.core.fetch.CommitId> entry : entries.entrySet()) {
            final BranchRevision key = entry.getKey();
            final com.miratra.svngitkit.core.fetch.CommitId value = entry.getValue();
            mappings.add(new RefTarget(key.binding.getGitReference(), key.revision, value));
        }
        return mappings;
    }

    /**
     * The mapped commits as (branch path, revision, commit) records, in no fixed order (006
     * TranslationLocation's pending Git-made revisions, RemoteRepo.getRecords).
     */
    @NotNull
    public List<com.miratra.svngitkit.core.model.MappingRecord> getRecords() {
        // Unlike listNotes, each record carries the binding's Subversion path rather than its Git
        // ref.
        final List<com.miratra.svngitkit.core.model.MappingRecord> records = new ArrayList<com.miratra.svngitkit.core.model.MappingRecord>(entries.size());
        for (Map.Entry<BranchRevision, com.miratra.svngitkit.core.fetch.CommitId> entry : entries.entrySet()) {
            records.add(new com.miratra.svngitkit.core.model.MappingRecord(entry.getKey().binding.getSvnPath(), entry.getKey().revision, entry.getValue()));
        }
        return records;
    }
}
