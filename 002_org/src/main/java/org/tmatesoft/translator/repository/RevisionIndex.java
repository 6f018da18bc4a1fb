/*
 * Builds an in-memory map from a branch binding and Subversion revision to a Git commit, for
 * commits whose stored metadata ties them to a branch of the svn remote's layout at a revision,
 * while the stored entries for that branch and revision do not list that commit. One factory scans
 * the metadata storage's mappings, and the other walks Git history from the refs the layout
 * matches. Both return NO_NOTES when nothing is found, and otherwise wrap the map in an instance,
 * which answers findNote lookups and lists its entries as ref targets.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RevisionNoteStore;
import com.miratra.svngitkit.core.internal.Metadata;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.RemoteInfo;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RevisionStore;
import com.miratra.svngitkit.core.fetch.Location;
import com.miratra.svngitkit.core.fetch.RangeBound;
import com.miratra.svngitkit.core.fetch.RefTarget;
import com.miratra.svngitkit.core.fetch.RevisionRange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Builds an index of translated SVN revisions and their origin Git commits.
 */
public class RevisionIndex implements RevisionNoteStore {

    /**
     * Indexes commits whose mapping is bound to a branch of the svn remote's layout but that the
     * location's stored mappings do not list for that branch and revision. Returns NO_NOTES when no
     * such commit exists.
     */
    public static RevisionNoteStore createBranchIndex(GitSvnRepository context) {
        // Requires the repository's commit handler to be a NoteMetadataStorage; any other type
        // fails with ClassCastException.
        final NoteMetadataStorage metadataStorage = (NoteMetadataStorage) context.getCommitHandler();
        // Fails fast if no svn remote is configured.
        final RemoteInfo refRule = (RemoteInfo) Log.notNull(context.getRemoteConfig().findRemote(Location.SVN));

        final FetchState location = context.createFetchState(refRule);

        final Map index = new HashMap();

        try {
            final String uuid = location.getUuid();
            final long lastRevisionNumber = location.getFetchedRevision();

            // Asks the storage for its mappings using the revision one past the last fetched
            // revision.
            final Map lastMappings = metadataStorage.getMappings(lastRevisionNumber + 1);
            for (Map.Entry entry : (Set<Map.Entry>) lastMappings.entrySet()) {
                final CommitId commitId = (CommitId) entry.getKey();
                final Metadata mapping = (Metadata) entry.getValue();
                final BranchBinding branch = mapping.getAuthor(refRule);
                if (branch != null) {
                    final List svnMappings;
                    // Stored entries are consulted only when something has been fetched and the
                    // commit's revision is within it. With fetched revision 10, a commit mapped to
                    // revision 12 gets an empty list and is indexed, while one mapped to 7 is
                    // checked against the entries for that branch in the single-revision range 7
                    // to 7.
                    if (mapping.getRevision() <= lastRevisionNumber && lastRevisionNumber > 0) {
                        svnMappings = metadataStorage.listEntries(
                                uuid,
                                branch.getGitReference(),
                                new RevisionRange(mapping.getRevision(),
                                        RangeBound.INCLUDING, mapping.getRevision(), RangeBound.INCLUDING, 1L)
                        );
                    } else {
                        svnMappings = Collections.emptyList();
                    }

                    if (!containsCommit(svnMappings, commitId)) {
                        // If two commits share a branch and revision, the later put wins, and the
                        // order follows HashMap iteration.
                        index.put(new BranchRevision(mapping.getAuthor(refRule), mapping.getRevision()), commitId);
                    }
                }
            }
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }

        if (index.size() == 0) {
            return NO_NOTES;
        }

        return new RevisionIndex(index);
    }

    /**
     * Walks Git history from every ref the svn remote's layout matches and indexes the mapped commits that
     * the location does not list. The walk stops at the first listed commit on each path.
     */
    public static RevisionNoteStore createHistoryIndex(GitSvnRepository context) {

        final RevisionStore metadataStorage = context.getCommitHandler();
        final RemoteInfo refRule = (RemoteInfo) Log.notNull(context.getRemoteConfig().findRemote(Location.SVN));
        final BranchInfo matcher = refRule.getBranchInfo();

        final FetchState location = context.createFetchState(refRule);
        final String uuid;
        try {
            // Looks up the uuid once up front; a failure stops the build before any walk starts.
            uuid = location.resolveUuid(false);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }

        final Map index = new HashMap();

        final RevWalk revWalk = new RevWalk(context.getRepository());
        // Resets the walk so that only the start commits marked below are walked.
        revWalk.reset();

        try {
            long lastRevisionNumber = location.getFetchedRevision();

            Collection refs = context.listRefs();
            for (Ref2 ref : (Collection<Ref2>) refs) {
                // Refs that the svn remote's layout does not match are never walked.
                if (matcher.findMatching(ref) == null) {
                    continue;
                }

                // A ref's tip is added to the walk only if it is not itself listed for its branch
                // and revision; a listed tip means nothing is walked from that ref.
                CommitId startId = context.findCommitId(ref);
                try {
                    boolean addStartToWalk = true;
                    Metadata mapping = metadataStorage.findRef(startId);
                    if (mapping != null) {
                        BranchBinding branch = mapping.getAuthor(refRule);
                        if (branch != null) {
                            final List svnMappings;
                            if (mapping.getRevision() <= lastRevisionNumber && lastRevisionNumber > 0) {
                                svnMappings = metadataStorage.listEntries(
                                        uuid,
                                        branch.getGitReference(),
                                        new RevisionRange(mapping.getRevision(),
                                                RangeBound.INCLUDING, mapping.getRevision(), RangeBound.INCLUDING, 1L)
                                );
                            } else {
                                svnMappings = Collections.emptyList();
                            }
                            addStartToWalk = !containsCommit(svnMappings, startId);
                        }
                    }

                    if (addStartToWalk) {
                        RevCommit revCommit = revWalk.parseCommit(startId.getObjectId());
                        revWalk.markStart(revCommit);
                    }
                } catch (IncorrectObjectTypeException e) {
                    // skip, not a commit
                } catch (IOException e) {
                    throw TranslatorException.wrap(e);
                }
            }

            RevCommit revCommit;
            // Visits every commit reachable from the chosen tips. Commits without a mapping, or
            // whose mapping has no branch in the layout, are passed over but their parents are
            // still walked; a listed commit is marked uninteresting so its ancestors are left out.
            while ((revCommit = revWalk.next()) != null) {
                CommitId commitId = CommitId.ofNonZero(revCommit);
                Metadata mapping = metadataStorage.findRef(commitId);
                if (mapping != null) {
                    BranchBinding branch = mapping.getAuthor(refRule);
                    if (branch != null) {
                        final List svnMappings;
                        if (mapping.getRevision() <= lastRevisionNumber && lastRevisionNumber > 0) {
                            svnMappings = metadataStorage.listEntries(
                                    uuid,
                                    branch.getGitReference(),
                                    new RevisionRange(mapping.getRevision(),
                                            RangeBound.INCLUDING, mapping.getRevision(), RangeBound.INCLUDING, 1L)
                            );
                        } else {
                            svnMappings = Collections.emptyList();
                        }

                        if (containsCommit(svnMappings, commitId)) {
                            revWalk.markUninteresting(revCommit);
                        } else {
                            // A commit reached from several refs maps to the same key, so putting
                            // it again keeps the same value.
                            index.put(new BranchRevision(branch, mapping.getRevision()), commitId);
                        }
                    }
                }
            }

        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        } finally {
            // Releases the walk's parsed commits on every path, including after an exception.
            revWalk.dispose();
        }

        if (index.size() == 0) {
            return NO_NOTES;
        }

        return new RevisionIndex(index);
    }


    /**
     * Linear scan comparing the commit id with each entry's object id; an empty list always gives
     * false.
     */
    private static boolean containsCommit(List mappings, CommitId commitId) {
        for (RefTarget mapping : (List<RefTarget>) mappings) {
            if (commitId.equals(mapping.getObjectId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keys are BranchRevision and values are CommitId; the constructor keeps the map it is given
     * without copying it.
     */
    private final Map index;

    public RevisionIndex(Map index) {
        this.index = index;
    }

    /**
     * Returns null when no commit is indexed for that branch and revision.
     */
    public CommitId findNote(BranchBinding branch, long revisionNumber) {
        return (CommitId) index.get(new BranchRevision(branch, revisionNumber));
    }

    public void putNote(CommitId commitId, BranchBinding branch, long revisionNumber) {
    }

    /**
     * Builds one ref target per entry from the branch's Git reference, the revision and the
     * commit; the order follows HashMap iteration.
     */
    public List listNotes() {
        List result = new ArrayList(index.size());
        for (Map.Entry entry : (Set<Map.Entry>) index.entrySet()) {
            BranchRevision revision = (BranchRevision) entry.getKey();
            CommitId commitId = (CommitId) entry.getValue();
            RefTarget mapping = new RefTarget(revision.branch.getGitReference(), revision.revision, commitId);
            result.add(mapping);
        }
        return result;

    }
}
