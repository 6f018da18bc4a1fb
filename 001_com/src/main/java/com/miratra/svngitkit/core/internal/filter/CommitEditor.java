/*
 * Turns each fetched svn revision of a branch into a git commit, then moves the branch ref, attic
 * refs and, for tag paths, an annotated tag. The caller must bind a branch with bindCopy or
 * bindPath, and must already have set a repository view, because logFetching reads both. Property
 * changes pass through to the history node editor, and start finishes the tree so that
 * commitFetched can build the commit. All ref writes go through deleteRef and updateRef, which
 * hand off to the delegate listener when one is set. currentBranch and currentCommit are shared
 * state that is reset between revisions.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.internal.RevisionNoteStore;
import com.miratra.svngitkit.core.internal.AtticRefFactory;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.CommitMessageRewriter;
import com.miratra.svngitkit.core.fetch.PositionTracker;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RefUpdate2;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.fetch.RevisionMappingListener;
import com.miratra.svngitkit.core.internal.ChangedPath;
import com.miratra.svngitkit.core.internal.CommitRange;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.Metadata;
import com.miratra.svngitkit.core.internal.RevisionEntry;
import com.miratra.svngitkit.core.internal.properties.DirectoryEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.TagBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class CommitEditor extends AbstractEditor implements TreeEditor, RepositoryListener {

    /**
     * Repository that every tree, commit, tag and ref is written to, and whose metadata store
     * links commits to svn locations.
     */
    private final GitSvnRepository session;
    private final FetchState context;
    private final EditorContext treeEditor;
    /**
     * Node editor that tracks the branch source, the target and the merge candidates;
     * getParentCommits reads its nodes and children.
     */
    private final NodeEditor history;
    private final boolean mergeInfoEnabled;
    private final PositionTracker progress;

    private ListMerger parentSelector;
    private RevisionEntry repositoryView;
    private BranchBinding currentBranch;
    private RevisionMappingListener listener;
    private CommitId currentCommit;
    /**
     * Revision for which pendingCommits replace the history's children as merge parents; the
     * initial -1 keeps that from happening until it is set.
     */
    private long fetchRevision;
    private Collection<CommitId> pendingCommits;
    private RepositoryListener delegate;
    private AtticRefFactory commitInfoFactory;
    private EntryFilter mergeInfoPolicy;
    private RevisionNoteStore copyTracker;
    private CommitMessageRewriter commitMessages;
    /**
     * When true, isNewCommit stays true even if a commit is already noted for the revision, so
     * refs are still moved to it.
     */
    private final boolean allowSkip;

    public CommitEditor(EditorContext treeEditor, GitSvnRepository session, FetchState state, ListMerger parentSelector, NodeEditor history, boolean mergeInfoEnabled, PositionTracker progress, boolean allowSkip)
    {
        this.session = session;
        this.context = state;
        this.treeEditor = treeEditor;
        this.parentSelector = parentSelector;
        this.history = history;
        this.mergeInfoEnabled = mergeInfoEnabled;
        this.progress = progress;
        this.listener = RevisionMappingListener.NOOP;
        this.fetchRevision = -1;
        this.commitInfoFactory = AtticRefFactory.ATTIC_SVN_FACTORY;
        this.mergeInfoPolicy = EntryFilter.DEFAULT;
        this.copyTracker = RevisionNoteStore.NO_NOTES;
        this.commitMessages = CommitMessageRewriter.NOOP;
        this.allowSkip = allowSkip;
    }

    public CommitEditor(EditorContext treeEditor, GitSvnRepository session, FetchState state, boolean mergeInfoCommits, String prefix, boolean mergeInfoEnabled, PositionTracker progress, boolean allowSkip)
    {
        // One flag chooses both the parent selector and the node editor: MERGE_INFO with
        // MergeInfoCommits, or DEFAULT with MergeInfoEditor.
        this(treeEditor, session, state,
                mergeInfoCommits ? ListMerger.MERGE_INFO : ListMerger.DEFAULT,
                mergeInfoCommits ? new MergeInfoCommits(treeEditor, session, state, prefix) : new MergeInfoEditor(treeEditor, session, state, prefix),
                mergeInfoEnabled, progress, allowSkip);
    }

    @Override
    public CommitId getCurrentCommit()
    {
        return currentCommit;
    }

    @Override
    public void setParentSelector(ListMerger parentSelector)
    {
        this.parentSelector = parentSelector;
    }

    @Override
    public ListMerger getParentSelector()
    {
        return parentSelector;
    }

    @Override
    public void setIncremental(boolean isIncrementalImport)
    {
        treeEditor.setIncremental(isIncrementalImport);
    }

    @Override
    public void setPendingCommits(Collection<CommitId> pendingCommits)
    {
        this.pendingCommits = pendingCommits;
    }

    @Override
    public void setFetchRevision(long fetchRevision)
    {
        this.fetchRevision = fetchRevision;
    }

    @Override
    public void setRepositoryView(RevisionEntry repositoryView)
    {
        // The node editor gets the same view, so both work on the same revision.
        history.setEditor(repositoryView);
        this.repositoryView = repositoryView;
    }

    @Override
    public void setCommitInfoFactory(AtticRefFactory commitInfoFactory)
    {
        this.commitInfoFactory = commitInfoFactory;
    }

    @Override
    public void setMergeInfoPolicy(EntryFilter mergeInfoPolicy)
    {
        this.mergeInfoPolicy = mergeInfoPolicy;
    }

    @Override
    public void setCopyTracker(RevisionNoteStore copyTracker)
    {
        this.copyTracker = copyTracker;
    }

    @Override
    public void setCommitMessages(CommitMessageRewriter commitMessages)
    {
        this.commitMessages = commitMessages;
    }

    @Override
    public void targetRevision(long revision)
    {
    }

    @Override
    public void deleteRef(GitSvnRepository session, Ref2 reference)
    {
        // A delegate takes over the ref change completely; otherwise the ref is set and then
        // removed from the session.
        if (delegate != null) {
            delegate.deleteRef(session, reference);
        } else {
            RefUpdate2.setRef(session, reference);
            session.removeRef(reference);
        }
    }

    @Override
    public void updateRef(GitSvnRepository session, Ref2 reference, CommitId commitId, boolean result)
    {
        if (delegate != null) {
            delegate.updateRef(session, reference, commitId, result);
        } else {
            // The repository is reopened after the write so that later reads in the session see
            // the moved ref.
            RefUpdate2.setRefKeepLog(session, reference, commitId, result);
            session.reopenRepository();
        }
    }

    @Override
    public void bindCopy(@NotNull BranchBinding branch, @Nullable String prefix, long revision)
    {
        history.addBranch(branch, prefix, revision);
        currentBranch = branch;
        logFetching();
        currentCommit = null;
    }

    @Override
    public void bind(@NotNull BranchBinding branch)
    {
        // Outside compatibility mode, the branch's last commit before this revision is kept under
        // an attic ref before the branch ref is deleted. For example, with the view at revision 20
        // it looks up the commit at 19 and names the attic ref by the revision findRevision
        // returns.
        if (!session.isCompatibilityMode()) {
            long parentRevision = repositoryView.getRevision();
            CommitRange nodeList = context.getCommitRange(branch.getGitReference());

            CommitId lastCommit = nodeList.getCommit(parentRevision - 1);
            if (lastCommit != null) {
                long lastRevision = nodeList.findRevision(parentRevision - 1, 1);
                Ref2 deleteRef = commitInfoFactory.atticRefName(context.getRemote().getBranchInfo(), branch, lastRevision);
                updateRef(session, deleteRef, lastCommit, true);
            }
        }
        // The branch ref is deleted in every mode, whether or not an attic ref was written.
        deleteRef(session, branch.getGitReference());
    }

    @Override
    public SVNCommitInfo closeEdit()
    {
        return null;
    }

    @Override
    public void changeDirProperty(@NotNull String name, SVNPropertyValue value)
    {
        history.changeDirProperty(name, value);
    }

    @Override
    public void bindPath(@NotNull BranchBinding branch, long index)
    {
        // Clearing currentCommit makes getCurrentCommit return null until start produces the
        // commit for this branch.
        history.openBranch(branch, index);
        currentBranch = branch;
        logFetching();
        currentCommit = null;
    }

    @Override
    public void start()
    {
        // The node editor closes its branch first, so its source, target and children are settled
        // before getParentCommits reads them.
        history.closeBranch();
        // The tree must be finished (its content stored) before its id is read in the next step.
        treeEditor.finishNode();
        commitFetched(treeEditor.getTreeId());
    }

    @Override
    public void setDelegate(@Nullable RepositoryListener delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public void setListener(RevisionMappingListener listener)
    {
        this.listener = listener;
    }

    /**
     * Builds or reuses the commit for currentBranch at the view's revision, then records it in the
     * commit range, refs, tags and listener. There are four cases: a noted commit is reused, a new
     * commit is created, an empty commit not required by the policy falls back to the first
     * parent, or, with no parents, no commit is made at all.
     */
    private void commitFetched(CommitId commitId)
    {
        // With no tree id, for example when nothing was written, an empty directory tree is stored
        // and used.
        if (commitId == null) {
            DirectoryEntry emptyDir = new DirectoryEntry();
            commitId = emptyDir.writeTree(session);
        }

        // A snapshot location gets no parents, so each snapshot commit is a root commit.
        List<CommitId> parentCommits = session.isSnapshot(context.getLocation()) ? Collections.emptyList() : getParentCommits(repositoryView.getRevision());

        boolean existingBranch = hasExistingBranch(context, currentBranch);
        // A commit counts as empty only with exactly one parent whose tree equals the new tree;
        // merges and root commits are never empty.
        boolean emptyCommit =
                parentCommits.size() == 1 &&
                commitId.equals(session.getTreeId(parentCommits.get(0)));

        boolean datesChanged = canReuseCommit(currentBranch, repositoryView, parentCommits, commitId, emptyCommit);

        // Only an empty commit can be skipped, and only if the merge-info policy does not require
        // it.
        boolean commitNotNeeded = (emptyCommit && !mergeInfoPolicy.isCommitRequired(session, context, currentBranch, repositoryView, parentCommits, existingBranch, datesChanged));

        CommitId knownCommit = copyTracker != null ? copyTracker.findNote(currentBranch, repositoryView.getRevision()) : null;
        boolean hasCommit = true;
        // A noted commit normally means the refs already point where they should, so they are left
        // alone unless allowSkip forces the update.
        boolean isNewCommit = knownCommit == null || allowSkip;

        if (knownCommit != null) {
            currentCommit = knownCommit;

            Metadata commitInfo0 =
                    session.getMetadataStore().get(currentCommit);
            // A reused commit that has no metadata gets metadata built the same way as for a new
            // commit.
            if (commitInfo0 == null) {
                String fullName = currentBranch.getSvnPattern();
                RepositoryLocation repositoryLocation = repositoryView.getKind().appendPathWithFlag(fullName, false);
                Metadata metaData =
                        new Metadata(repositoryLocation, repositoryView.getRevision(),
                                repositoryView.getRevisionLabel());
                session.getMetadataStore().put(currentCommit, metaData);
            }
        } else if (!commitNotNeeded) {
            PersonIdent author = repositoryView.getAuthor();
            // The committer is the same ident as the author, taken from the svn revision.
            PersonIdent committer = repositoryView.getAuthor();

            CommitBuilder commitBuilder = new CommitBuilder();
            commitBuilder.setTreeId(CommitId.toObjectId(commitId));
            commitBuilder.setAuthor(author);
            commitBuilder.setCommitter(committer);
            // Parent order follows the list returned by the parent selector, so the first entry
            // becomes the git first parent.
            ObjectId[] parents = new ObjectId[parentCommits.size()];
            for (int i = 0; i < parents.length; i++) {
                parents[i] = parentCommits.get(i).getObjectId();
            }
            commitBuilder.setParentIds(parents);

            String fullName = currentBranch.getSvnPattern();
            RepositoryLocation repositoryLocation = repositoryView.getKind().appendPathWithFlag(fullName, false);
            Metadata metaData =
                    new Metadata(repositoryLocation, repositoryView.getRevision(),
                            repositoryView.getRevisionLabel());
            String message =
                    commitMessages.rewriteCommitMessage(author, committer,
                            repositoryView.getSvnAuthor(), fullName,
                            repositoryView.getRevision(),
                            repositoryView.getMessage());
            // The metadata store writes the commit and links it to the svn location and revision.
            currentCommit = session.getMetadataStore().createCommit(commitBuilder, message, metaData);
        } else if (parentCommits.size() > 0) {
            // A skipped empty commit makes the branch point at its single parent.
            currentCommit = parentCommits.get(0);
        } else {
            // With no parents and no commit needed, nothing is recorded; only currentBranch is
            // cleared below.
            currentCommit = null;
            hasCommit = false;
        }

        if (hasCommit) {
            Log.get().info("fetched: hash = " + currentCommit + ", branch = " + currentBranch.getGitReference() + ", revision = " + repositoryView.getRevision());

            // Write operations on the fetch state are switched off while the previous commit is
            // checked, then set back to their earlier value.
            boolean runWriteOps = context.isWriteEnabled();
            context.setWriteEnabled(false);

            CommitRange nodeList = context.getCommitRange(currentBranch.getGitReference());
            addPreviousCommit(currentBranch, nodeList, repositoryView.getRevision(), parentCommits);

            context.setWriteEnabled(runWriteOps);

            if (isNewCommit) {
                updateRef(session, currentBranch.getGitReference(), currentCommit, true);
            }

            // Tags are written only when merge info is enabled and the branch's svn path matches
            // the tags binding of the remote.
            if (mergeInfoEnabled && existingBranch) {
                CommitId target =
                        createTag(currentCommit, datesChanged,
                                commitNotNeeded, parentCommits);

                // The tag object goes to the ref the layout maps the svn tag to.
                Ref2 tag = commitInfoFactory.mapToLocal(currentBranch.getGitReference());
                // When the layout has no local mapping, the tag ref is derived from the tags
                // binding's mapped path.
                if (tag == null) {
                    tag = branchRef(context, currentBranch);
                }
                if (isNewCommit) {
                    updateRef(session, tag, target, true);
                }
            }

            listener.onRevisionMapped(currentCommit, currentBranch, repositoryView.getRevision());
            // For a snapshot the range is cleared first, so it holds only this revision's commit.
            if (session.isSnapshot(context.getLocation())) {
                nodeList.clear();
            }
            nodeList.store(currentCommit, repositoryView.getRevision());

            if (copyTracker != null && knownCommit != null) {
                copyTracker.putNote(knownCommit, currentBranch,
                        repositoryView.getRevision());
            }
        }

        // Clearing the branch means the next commit needs another bindCopy or bindPath first.
        currentBranch = null;
    }

    /**
     * Writes an annotated tag named after the branch's git ref, with the svn message and author,
     * pointing at the commit chosen by selectCommit.
     */
    @NotNull
    private CommitId createTag(@NotNull CommitId dateChangedCommit, boolean datesChanged, boolean commitNotNeeded, @NotNull List<CommitId> parentCommits)
    {
        CommitId source =
                selectCommit(dateChangedCommit, datesChanged,
                        commitNotNeeded, parentCommits);

        TagBuilder tagBuilder = new TagBuilder();
        String tagMessage = repositoryView.getMessage();
        tagBuilder.setMessage(tagMessage);
        tagBuilder.setObjectId(source.getObjectId(),
                Constants.OBJ_COMMIT);
        tagBuilder.setTagger(repositoryView.getAuthor());
        tagBuilder.setTag(currentBranch.getGitReference().getName());
        return session.insertTag(tagBuilder);
    }

    @NotNull
    private CommitId selectCommit(@NotNull CommitId real, boolean datesChanged, boolean commitNotNeeded, @NotNull List<CommitId> parentCommits)
    {
        boolean merge = !commitNotNeeded;
        if (!merge) {
            return real;
        }

        boolean mergesPaths = datesChanged;
        if (!mergesPaths) {
            return real;
        }
        Log.assertEquals(1, parentCommits.size());
        return parentCommits.get(0);
    }

    private boolean canReuseCommit(@NotNull final BranchBinding branch,
                                   @NotNull final RevisionEntry repositoryView,
                                   @NotNull final List<CommitId> commitId,
                                   @NotNull CommitId commit,
                                   boolean emptyCommit)
    {
        ChangedPath change = repositoryView.getChangedPaths().get(branch.getSvnPattern());
        return (change != null && change.isDirectory() && (change.isAdded() || change.isReplaced())) && emptyCommit;
    }

    /**
     * If the branch's last recorded commit before revisionNo is not among the new parents, for
     * example because the branch was recreated, that commit is kept under an attic ref, so it is
     * not lost when the branch ref moves. Example: fetching 30 when the range last held commit X
     * at 25, with X not a parent, points the attic ref for 25 at X.
     */
    private void addPreviousCommit(BranchBinding branch, CommitRange nodeList, long revisionNo, List<CommitId> parents)
    {
        long lastRevision = nodeList.findRevision(revisionNo - 1, 0);
        if (lastRevision == -1) {
            return;
        }
        CommitId lastCommit = nodeList.getCommit(lastRevision);
        if (lastCommit == null) {
            return;
        }

        boolean isParent = false;
        for (CommitId parent : parents) {
            if (parent.equals(lastCommit)) {
                isParent = true;
            }
        }
        if (!isParent) {
            Ref2 lastRef = commitInfoFactory.atticRefName(context.getRemote().getBranchInfo(), branch, lastRevision);
            updateRef(session, lastRef, lastCommit, false);
        }
    }

    private List<CommitId> getParentCommits(long revision)
    {
        CommitId lastNode = history.getSourceNode();
        CommitId mainNode = history.getTargetNode();

        List<CommitId> mergeRevisions;
        // Pending commits apply only to the one revision named by setFetchRevision; they are
        // copied so the selector gets its own list.
        if (pendingCommits != null && fetchRevision == revision) {
            mergeRevisions = new ArrayList<>();
            mergeRevisions.addAll(pendingCommits);
        } else {
            mergeRevisions = history.getChildren();
        }

        // The parent selector combines the source node, the target node and the merge candidates
        // into the final ordered parent list.
        return parentSelector.merge(lastNode, mainNode, mergeRevisions);
    }

    private void logFetching()
    {
        Log.get().debug("fetching: branch = " + currentBranch.getGitReference() + ", revision = " + repositoryView.getRevision() + ", receivedFileCount=" + progress.getCount());
    }

    /**
     * True when the remote has a tags binding and that binding can be rebound to the branch's svn
     * path.
     */
    private static boolean hasExistingBranch(FetchState context, @NotNull BranchBinding branch)
    {
        BranchBinding existing = context.getRemote().getBranchInfo().getTagsRef();

        return existing != null && existing.rebindIfMatches(branch.getSvnPattern()) != null;
    }

    @NotNull
    private static Ref2 branchRef(@NotNull FetchState context, @NotNull BranchBinding branch)
    {
        // Both lookups fail through Log.notNull rather than return null; callers reach this only
        // after hasExistingBranch matched.
        BranchBinding existingBranch = Log.notNull(context.getRemote().getBranchInfo().getTagsRef());
        String rebound = Log.notNull(existingBranch.getMappedPath(branch.getSvnPattern()));

        return Ref2.tag(rebound);
    }
}
