/*
 * Turns each batch of Git reference updates into Subversion commits, then records which SVN
 * revision each new Git commit became. commitTask merges consecutive commands that target the same
 * mapped SVN path, folds every deletion into the first remaining change, and sends each resulting
 * CommitNode through commitChange. commitChange builds and runs a configured commit command
 * through createCommitCommand and verifies that modified branches were up to date. It then stores
 * per-path revisions, metadata, notes and MappingRecords and moves the Git refs. commitRevisions
 * and lastRevision carry state across every task handled by one instance, and the is...Enabled
 * gates all return true when options is null.
 */
package org.tmatesoft.translator.commit;

import com.miratra.svngitkit.core.error.FlaggedException;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.Metadata;
import com.miratra.svngitkit.core.internal.AtticRefFactory;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.TextUtil;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;
import com.miratra.svngitkit.core.fetch.ExecutionTiming;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.CommitOption;
import com.miratra.svngitkit.core.fetch.TransactionTiming;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.CommitMode;
import com.miratra.svngitkit.core.fetch.RefChangeListener;
import com.miratra.svngitkit.core.fetch.RevisionStore;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.RangeBound;
import com.miratra.svngitkit.core.fetch.RefTarget;
import com.miratra.svngitkit.core.model.MappingRecord;
import com.miratra.svngitkit.core.fetch.RevisionRange;
import com.miratra.svngitkit.core.fetch.RetryPolicy;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.notes.NoteMap;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.fs.FSRepository;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.ISVNRepositoryPool;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.hook2.NoteMappingStore;
import org.tmatesoft.translator.hook2.RefUpdater;
import org.tmatesoft.translator.chook.WorkspaceLayout;
import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.repository.RevisionPropertyMapping;
import org.tmatesoft.translator.repository.RevisionMetadataMode;
import org.tmatesoft.translator.repository.TranslationOptions;
import org.tmatesoft.translator.auth.SvnAuthProvider;
import org.tmatesoft.translator.config.CommitMessageTemplate;
import org.tmatesoft.translator.config.NoteConfig;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.push.ChangeContext;
import org.tmatesoft.translator.push2.ChangeType;
import org.tmatesoft.translator.push2.RevisionRef;
import org.tmatesoft.translator.hooks.GitLayoutChange;

/**
 * One instance holds the per-path revision map and last committed revision, so tasks processed
 * through the same object see the revisions written by earlier tasks.
 */
@SuppressWarnings("WeakerAccess")
public class SvnCommitter {

    /**
     * Fallback notes ref for a "note" placeholder in the message template whose argument is null
     * or blank.
     */
    public static final String NOTES_REF = "refs/notes/commits";

    private final GitSvnRepository context;
    /**
     * Supplies SVN sessions, the repository UUID, the fetched, latest and per-branch revisions and
     * the SVN root URL, and receives the new revision in setCurrentRevision.
     */
    final FetchState svnAccess;
    private final RepositoryKey repositoryKey;
    private final WorkspaceLayout workspaceLayout;
    private final AtticRefFactory atticRefFactory;
    private final RepositoryLayout layout;
    private final IdentityResolver authorsResolver;

    /**
     * Passed as the retry-on-conflict flag of every RefUpdater created by sendCommitNote and
     * sendBranchRemoval.
     */
    private final boolean allowInvalidCommitters;
    /**
     * Passed to the commit command's setDetectRenames in createCommitCommand.
     */
    private final boolean cleanStaleRefLocks;
    /**
     * When true, adjustDate returns the Git date unchanged instead of raising it to the latest SVN
     * revision date.
     */
    private final boolean keepGitCommitTime;
    /**
     * Passed to the commit command's setRetryOnConflict.
     */
    private final boolean partialSync;
    /**
     * Inverted into setSkipEmptyCommit, so by default a commit that changes nothing creates no
     * revision.
     */
    private final boolean createEmptySvnCommits;
    final boolean useSubGitLock;


    private final RevisionPropertyMapping revisionPropertyMapping;
    private final CommitMessageTemplate messageTemplate;

    /**
     * When null, refreshAuthentication does nothing and openRepository keeps the session's own
     * authentication manager.
     */
    @Nullable private SvnAuthProvider authProvider;

    /**
     * When null, every is...Enabled gate returns true, both hook flags return false, and defaults
     * are used for the date, author and metadata modes and the retry count.
     */
    @Nullable private TranslationOptions options;
    private final CommitOption commitPolicy;

    /**
     * Maps an SVN path to the last revision this instance committed on or for it; the same map is
     * given to each commit command through setRevisionsByPath.
     */
    private Map<String, Long> commitRevisions;
    /**
     * Stays at -1 until the first commit produces a revision, and resolveRevision uses it only
     * once it is positive.
     */
    private long lastRevision;

    /**
     * Sink for MappingRecords written by addRevisionEntry; when null, no records are collected.
     */
    @Nullable private List<MappingRecord> collected;

    public SvnCommitter(@NotNull GitSvnRepository context, @NotNull FetchState svnAccess,
            @NotNull RepositoryKey repositoryKey, @NotNull WorkspaceLayout workspaceLayout, @NotNull IdentityResolver authorsResolver,
            @NotNull RepositoryLayout layout, AtticRefFactory atticRefFactory,
            boolean allowInvalidCommitters, boolean cleanStaleRefLocks, boolean keepGitCommitTime, boolean partialSync, boolean createEmptySvnCommits, boolean useSubGitLock,
            @Nullable RevisionPropertyMapping revisionPropertyMapping, @Nullable CommitMessageTemplate messageTemplate, @Nullable SvnAuthProvider authProvider,
            @Nullable TranslationOptions options, @Nullable List<MappingRecord> collected, @NotNull CommitOption commitPolicy) {
        // The constructor only stores its arguments, with commitRevisions starting empty and
        // lastRevision at -1.
        super();
        this.context = context;
        this.svnAccess = svnAccess;
        this.repositoryKey = repositoryKey;
        this.workspaceLayout = workspaceLayout;
        this.authorsResolver = authorsResolver;
        this.layout = layout;
        this.atticRefFactory = atticRefFactory;
        this.allowInvalidCommitters = allowInvalidCommitters;
        this.cleanStaleRefLocks = cleanStaleRefLocks;
        this.keepGitCommitTime = keepGitCommitTime;
        this.partialSync = partialSync;
        this.createEmptySvnCommits = createEmptySvnCommits;
        this.useSubGitLock = useSubGitLock;
        this.revisionPropertyMapping = revisionPropertyMapping;
        this.messageTemplate = messageTemplate;
        this.authProvider = authProvider;
        this.options = options;
        this.collected = collected;
        this.commitPolicy = commitPolicy;

        this.commitRevisions = new HashMap<String, Long>();
        this.lastRevision = -1;
    }

    @NotNull
    public TaskResult commitTask(@NotNull CommitTask task) {
        // A skipped task yields a result with an empty commit list, and nothing is sent to SVN.
        if (task.getSkipped() != null) {
            return new TaskResult(task, Collections.<SVNCommitInfo>emptyList());
        }
        // The message, author and date are computed once and shared by every group of this task,
        // so all revisions produced for it carry the same text and author.
        String commitMessage = task.describeCommit(layout);
        String author = task.describeEntry(authorsResolver);
        Date creationDate = task.date();
        ChangeContext change = task.getContext();
        List<ReferenceCommand> mergedChanges = getChangesOf(task);
        // For example, commands [delete A, modify B, modify C] become groups [B with dependent A,
        // C], which gives two SVN commits.
        List<CommitNode> groups = buildGroups(mergedChanges);
        List<SVNCommitInfo> commits = new ArrayList<SVNCommitInfo>();
        // Runs before any group is committed so that the empty-repository check still sees
        // revision 0.
        if (isDateSyncEnabled()) {
            setRepositoryDate(creationDate);
        }
        for (CommitNode group : groups) {
            // commitChange may return null when no revision was created, so the list can contain
            // null entries.
            SVNCommitInfo commit = commitChange(commitMessage, author, creationDate, change, group);
            commits.add(commit);
        }
        return new TaskResult(task, commits);
    }

    @NotNull
    private List<CommitNode> buildGroups(@NotNull List<ReferenceCommand> changes) {
        // Empty input yields no groups, so commitTask returns an empty commit list for this task.
        if (changes.size() == 0) {
            return Collections.emptyList();
        }
        List<ReferenceCommand> deletions = new ArrayList<ReferenceCommand>();
        List<ReferenceCommand> rest = new ArrayList<ReferenceCommand>();
        splitByDeletion(changes, deletions, rest);
        return createCommits(deletions, rest);
    }

    @NotNull
    private List<CommitNode> createCommits(@NotNull List<ReferenceCommand> deletions, @NotNull List<ReferenceCommand> rest) {
        List<CommitNode> groups = new ArrayList<CommitNode>(rest.size());
        if (rest.size() == 0) {
            for (ReferenceCommand change : deletions) {
                groups.add(new CommitNode(this, change));
            }

        } else {
            // the deletions are committed together with the first remaining change
            CommitNode group = new CommitNode(this, rest.get(0));
            group.setDependents(new HashSet<ReferenceCommand>(deletions));
            groups.add(group);
            for (int i = 1; i < rest.size(); i++) {
                groups.add(new CommitNode(this, rest.get(i)));
            }
        }
        return groups;
    }

    /**
     * Sorts each command into deletions or rest by the type of its branch modification, keeping
     * input order within each list.
     */
    private void splitByDeletion(@NotNull List<ReferenceCommand> changes, @NotNull List<ReferenceCommand> deletions, @NotNull List<ReferenceCommand> rest) {
        for (ReferenceCommand change : changes) {
            if (change.getBranchModification().getType() == ChangeType.DELETION) {
                deletions.add(change);
            } else {
                rest.add(change);
            }
        }
    }

    private void setRepositoryDate(@NotNull Date creationDate) {
        // The date of revision 0 is changed only when the repository holds nothing but revision 0.
        if (!isRepositoryEmpty()) {
            return;
        }
        SVNRepository repository = openRepository();
        // For a local FS repository, hooks are switched off so that changing the revision property
        // of r0 runs no repository hooks.
        if (repository instanceof FSRepository) {
            ((FSRepository) repository).setHooksEnabled(false);
        }
        try {
            updateCreationDate(repository, creationDate);
        } finally {
            // The session is closed even if the update fails; updateCreationDate itself only logs
            // SVN errors.
            repository.closeSession();
        }
    }

    /**
     * A positive fetched revision answers without opening a session. Otherwise the server's latest
     * revision is asked for, and 0 means the repository is empty. SVN errors are rethrown wrapped
     * as GitKitException2.
     */
    private boolean isRepositoryEmpty() {
        try {
            if (svnAccess.getFetchedRevision() > 0) {
                return false;
            }
            SVNRepository repository = openRepository();
            try {
                return repository.getLatestRevision() == 0;
            } finally {
                repository.closeSession();
            }
        } catch (SVNException e) {
            throw GitKitException2.wrap(e);
        }
    }

    @NotNull
    private SVNRepository openRepository() {
        // Only this helper applies the provider's authentication manager; readRepositoryDate and
        // commitChange open sessions directly through svnAccess.
        SVNRepository repository = svnAccess.openRepository();
        SvnAuthProvider authData = authProvider;
        if (authData != null) {
            authData.isReadOnly();
            repository.setAuthenticationManager(authData.getAuthManager());
        }
        return repository;
    }

    private void updateCreationDate(@NotNull SVNRepository repository, @NotNull Date creationDate) {
        // The date is written as an svn:date value; a failure is only logged, so the commit goes
        // on with the old r0 date.
        SVNPropertyValue newValue = SVNPropertyValue.create(SVNDate.formatDate(creationDate, true));
        try {
            repository.setRevisionPropertyValue(0, "svn:date", newValue);
        } catch (SVNException e) {
            Log2.get().warn(e, "Unable to update repository creation date.");
        }
    }

    /**
     * Sends one group to SVN and records the outcome. The author is cleaned and used for
     * authentication, the date is adjusted, and the base revision is found before the commit so
     * that it reflects the state beforehand. After a MODIFICATION, the branch path is checked
     * against that base. Returns null when the command created no revision, in which case the Git
     * commit is mapped to the base revision instead.
     */
    @Nullable
    public SVNCommitInfo commitChange(@NotNull String commitMessage, @NotNull String author,
            @NotNull Date creationDate, @NotNull ChangeContext change, @NotNull CommitNode group) {
        // ASCII control characters are removed before the author name is used as the username and
        // the commit author.
        author = stripControlChars(author);
        refreshAuthentication(context, author);
        // Unless keepGitCommitTime is set, this keeps SVN dates from going backwards. For example,
        // a Git date of 10:00 with the latest svn:date at 10:05 commits at 10:05.
        creationDate = adjustDate(creationDate);
        BranchBinding oldPath = getTargetPath(group.getTask());
        long baseRevision = findBaseRevision(group);
        SVNCommitInfo commitInfo = performCommit(commitMessage, author, creationDate, change, group, oldPath, baseRevision);
        if (group.getTask().getBranchModification().getType() == ChangeType.MODIFICATION) {
            BranchBinding newPath = Log.notNull(resolvePath(group.getTask().getBranch()));
            SVNRepository repo = svnAccess.openRepository();
            try {
                // The entry is read at the revision just before the new one, or at HEAD's number
                // when nothing was committed. For example, with new revision 42 and base 40, info
                // at r41 showing last change 41 throws. The check runs after the commit, so a
                // failure here skips all of the recording below.
                SVNDirEntry info = repo.info(newPath.getSvnPath(), commitInfo == null ? SVNRevision.HEAD.getNumber() : (commitInfo.getNewRevision()
                        - 1));
                checkUpToDate(info, newPath, baseRevision);
            } catch (SVNException e) {
                throw GitKitException2.wrap(e);
            } finally {
                repo.closeSession();
            }
        }
        if (commitInfo != null) {
            long revision = commitInfo.getNewRevision();
            // Remembered so that resolveRevision names attic refs after this revision rather than
            // the branch's last fetched one.
            lastRevision = revision;
            BranchBinding transformedPath = resolvePath(group.getTask().getBranch());
            // A created or modified branch records the revision on its own path. A deleted branch
            // records it on the parent directory, for example "branches" for "branches/foo". A
            // deletion of the root path ("") records nothing.
            if (group.getTask().getBranchModification().getType() != ChangeType.DELETION) {
                if (transformedPath != null) {
                    String targetPath = transformedPath.getSvnPath();
                    setRevisionFor(targetPath, revision);
                }
            } else if (transformedPath != null && transformedPath.getSvnPath().length() > 0) {
                setRevisionFor(PathUtils.getParent(transformedPath.getSvnPath()), revision);
            }
            // Dependent deletions folded into this group share its revision.
            recordGroupRevision(group, revision);
            if (isBranchSyncEnabled()) {
                applyGroup(group);
            }
            if (isRevisionEnabled()) {
                setCurrentRevision(revision);
            }
        } else {
            // With no new revision, the Git commit can only be mapped to an existing revision of
            // its old path. Without both an old path and a non-negative base revision, no mapping
            // is possible and the method fails.
            if (oldPath != null && baseRevision >= 0) {
                recordCommitMetadata(group.getTask(), oldPath, baseRevision);
                if (isBranchSyncEnabled()) {
                    applyChange(group.getTask());
                }
            } else {
                throw new GitKitException2("Commit " + group.getTask().getReferenceModification().getNewCommit().toObjectId() +
                        " wasn't translated to any of SVN revisions, so we can't set commit to revision mapping on it");
            }
        }
        return commitInfo;
    }

    /**
     * Passes only when the entry exists and its last changed revision is at most baseRevision. A
     * null entry means the path was deleted, and a higher revision means someone else changed it.
     * Either case throws a FlaggedException that asks for a retry.
     */
    void checkUpToDate(@Nullable SVNDirEntry info, @NotNull BranchBinding path, long baseRevision) {
        if (info == null || info.getRevision() > baseRevision) {
            if (info != null) {
                throw new FlaggedException("'" + path.getSvnPath() + "@" + baseRevision + "' is out of date: it has been modified externally at r" +
                        info.getRevision() + "; retry the operation once again");
            } else {
                throw new FlaggedException("'" + path.getSvnPath() + "' is out of date: it has been deleted externally");
            }
        }
    }

    @Nullable
    private SVNCommitInfo performCommit(@NotNull String commitMessage, @Nullable String author,
            @Nullable Date creationDate, @NotNull ChangeContext change, @NotNull CommitNode group,
            @Nullable BranchBinding oldPath, long baseRevision) {
        // Fully qualified because the command type has the same simple name as this class.
        com.miratra.svngitkit.core.fetch.SvnCommitter command = createCommitCommand(commitMessage, author, creationDate, change, group, oldPath, baseRevision);
        try {
            command.finish(commitPolicy);
        } catch (FlaggedException e) {
            // On a FlaggedException the ref mapper is reset before rethrowing; other exceptions
            // propagate without the reset.
            context.getRefMapper().reset();
            throw e;
        }
        // May be null when the command produced no revision.
        return command.getCommitInfo();
    }

    private void refreshAuthentication(GitSvnRepository repository, String author) {
        SvnAuthProvider provider = authProvider;
        if (provider == null) {
            return;
        }
        // When the username derived from the author changes, pooled sessions are disposed so
        // they do not keep authenticating as the previous user.
        boolean changed = provider.changeUsername(author);
        ISVNAuthenticationManager authManager = provider.getAuthManager();

        // The pool always gets the current authentication manager, even when the username is
        // unchanged.
        ISVNRepositoryPool repoPool = repository.getRefMapper().getPool();
        if (changed) {
            repoPool.dispose();
        }
        repoPool.setAuthenticationManager(authManager);
    }

    /**
     * Maps the group's main command and each dependent deletion to the same revision.
     */
    private void recordGroupRevision(@NotNull CommitNode group, long revision) {
        recordChangeRevision(group.getTask(), revision);
        Set<ReferenceCommand> dependents = group.getDependents();
        if (dependents != null) {
            for (ReferenceCommand dependent : dependents) {
                recordChangeRevision(dependent, revision);
            }
        }
    }

    /**
     * A command with a new commit gets a notes entry (when notes are enabled), metadata and a
     * MappingRecord. A command without one, such as a deletion, gets only a MappingRecord with the
     * zero commit id. Branches without a mapped SVN path are skipped.
     */
    private void recordChangeRevision(@NotNull ReferenceCommand command, long revision) {
        CommitId newCommit = command.getReferenceModification().getNewCommit();
        if (newCommit != null) {
            String uuid = svnAccess.getUuid();
            BranchBinding transformedPath = resolvePath(command.getBranch());
            if (transformedPath != null) {
                Ref2 gitLocation = transformedPath.getGitLocation();
                RevisionStore refs = context.getCommitHandler();
                if (isNoteEnabled()) {
                    refs.storeRevision(uuid, gitLocation, revision, newCommit);
                }
                recordCommitMetadata(command, transformedPath, revision);
                addRevisionEntry(transformedPath, revision, newCommit);
            }
        } else {
            BranchBinding transformedPath = resolvePath(command.getBranch());
            if (transformedPath != null) {
                addRevisionEntry(transformedPath, revision, CommitId.zero());
            }
        }
    }

    /**
     * Writes metadata only when tree updates are enabled and the commit has none yet, so the first
     * revision recorded for a commit is kept. The URL is the SVN root resolved with the branch
     * path.
     */
    private void recordCommitMetadata(@NotNull ReferenceCommand command, @NotNull BranchBinding transformedPath, long revision) {
        CommitId newCommit = command.getReferenceModification().getNewCommit();
        RevisionStore refs = context.getCommitHandler();
        if (newCommit != null && isTreeEnabled() && refs.getMetadata(newCommit) == null) {
            String uuid = svnAccess.getUuid();
            RepositoryLocation targetPath = svnAccess.getSvnUrl().resolve(transformedPath.getSvnPath(), false);
            refs.put(newCommit, new Metadata(targetPath, revision, uuid));
        }
    }

    private void addRevisionEntry(@NotNull BranchBinding location, long revision, @NotNull CommitId newCommit) {
        // The MappingRecord stores the SVN path, the revision and the commit id, which is zero for
        // a deletion.
        List<MappingRecord> revisions = getCollectedRevisions();
        if (revisions != null) {
            revisions.add(new MappingRecord(location.getSvnPath(), revision, newCommit));
        }
    }

    /**
     * Updates Git refs for the main command first, then for dependents in the HashSet's
     * unspecified order.
     */
    private void applyGroup(@NotNull CommitNode group) {
        applyChange(group.getTask());
        Set<ReferenceCommand> dependents = group.getDependents();
        if (dependents != null) {
            for (ReferenceCommand dependent : dependents) {
                applyChange(dependent);
            }
        }
    }

    /**
     * CREATION and MODIFICATION move the branch ref to the new commit. DELETION saves a created
     * branch's old commit under an attic ref and then removes the branch ref. REPLACEMENT saves to
     * the attic first and then continues into the writing branch. Any other type throws
     * IllegalStateException.
     */
    private void applyChange(@NotNull ReferenceCommand command) {
        RevisionRef modification = command.getBranchModification();
        switch (modification.getType()) {
            case REPLACEMENT:
                removeCreatedBranch(command);
                writeChange(command);
                // falls through
            case CREATION:
            case MODIFICATION:
                writeChange(command);
                break;
            case DELETION:
                removeCreatedBranch(command);
                removeChange(command);
                break;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Applies only to commands whose copy mode is CREATE. The old commit is kept under an attic
     * ref named by atticRefFactory; nothing happens when the branch has no mapped path.
     */
    private void removeCreatedBranch(@NotNull ReferenceCommand command) {
        if (!isCreation(command)) {
            return;
        }
        CommitId oldCommit = oldCommitOf(command);
        Ref2 branch = resolveBranch(command);
        if (branch != null) {
            sendCommitNote(branch, oldCommit);
        }
    }

    private boolean isCreation(@NotNull ReferenceCommand command) {
        return command.getReferenceModification().getCopyMode() == CopyMode.CREATE;
    }

    private void writeChange(@NotNull ReferenceCommand command) {
        BranchBinding transformedPath = resolvePath(command.getBranch());
        if (transformedPath != null) {
            Ref2 gitLocation = transformedPath.getGitLocation();
            CommitId newCommit = newCommitOf(command);
            sendCommitNote(gitLocation, newCommit);
        }
    }

    private void removeChange(@NotNull ReferenceCommand command) {
        BranchBinding transformedPath = resolvePath(command.getBranch());
        if (transformedPath != null) {
            Ref2 branch = transformedPath.getGitLocation();
            sendBranchRemoval(branch);
        }
    }

    @NotNull
    private CommitId newCommitOf(@NotNull ReferenceCommand command) {
        return Log.notNull(command.getReferenceModification().getNewCommit());
    }

    @NotNull
    private CommitId oldCommitOf(@NotNull ReferenceCommand command) {
        return Log.notNull(command.getReferenceModification().getOldCommit());
    }

    /**
     * The attic ref name comes from the branch layout, the mapped path and resolveRevision's
     * revision; null when the branch is unmapped.
     */
    @Nullable
    private Ref2 resolveBranch(@NotNull ReferenceCommand command) {
        long revision = resolveRevision(command);
        BranchBinding transformedPath = resolvePath(command.getBranch());
        if (transformedPath == null) {
            return null;
        }
        BranchInfo repositoryLayout = getRepositoryLayout();
        return atticRefFactory.atticRefName(repositoryLayout, transformedPath, revision);
    }

    @NotNull
    private BranchInfo getRepositoryLayout() {
        return svnAccess.getRemoteInfo().getBranchInfo();
    }

    /**
     * Prefers the revision this instance last committed. Before any commit it falls back to the
     * branch's last fetched revision, or to 0 when the branch is unmapped.
     */
    private long resolveRevision(@NotNull ReferenceCommand command) {
        if (lastRevision > 0) {
            return lastRevision;
        }
        BranchBinding transformedPath = resolvePath(command.getBranch());
        if (transformedPath == null) {
            return 0;
        }
        return headRevisionOf(transformedPath);
    }


    private long headRevisionOf(@NotNull BranchBinding location) {
        return svnAccess.getBranchState(location.getGitLocation()).getLastRevision();
    }

    /**
     * Moves the Git ref at gitLocation to newCommit through RefUpdater, with the shared committer
     * identity, lock cleaning and retries. The reflog message uses the first seven characters of
     * the commit id's string form.
     */
    private void sendCommitNote(@NotNull Ref2 gitLocation, @NotNull CommitId newCommit) {
        RefUpdater call = RefUpdater.createForRepository(context, repositoryKey, workspaceLayout, gitLocation, newCommit);
        call.setCommitter(NoteMappingStore.committerIdent());
        call.setReflogMessage("Commit " + newCommit.toString().substring(0, 7) + " was sent to SVN repository");
        call.setCleanLocks(true);
        call.setRetryOnConflict(allowInvalidCommitters);
        call.updateWithRetries();
    }

    /**
     * Same RefUpdater setup as sendCommitNote, but with a null target commit and a removal reflog
     * message.
     */
    private void sendBranchRemoval(@NotNull Ref2 gitLocation) {
        RefUpdater call = RefUpdater.createForRepository(context, repositoryKey, workspaceLayout, gitLocation, null);
        call.setCommitter(NoteMappingStore.committerIdent());
        call.setReflogMessage("Branch is removed from SVN repository");
        call.setCleanLocks(true);
        call.setRetryOnConflict(allowInvalidCommitters);
        call.updateWithRetries();
    }

    private void setCurrentRevision(long revision) {
        svnAccess.setRevision(revision);
    }

    @NotNull
    private List<ReferenceCommand> getChangesOf(@NotNull CommitTask task) {
        return mergeChanges(task.getCommands());
    }

    /**
     * Commands are grouped by mapped SVN path in first-seen order, and only commands within a path
     * are merged. For example, [A1, B1, A2] becomes [A1+A2, B1] if A1 can merge with A2. Unmapped
     * branches share the null key.
     */
    @NotNull
    private List<ReferenceCommand> mergeChanges(@NotNull List<ReferenceCommand> changes) {
        List<ReferenceCommand> result = new ArrayList<ReferenceCommand>();
        Map<BranchBinding, List<ReferenceCommand>> grouped = groupByPath(changes);
        for (BranchBinding location : grouped.keySet()) {
            result.addAll(mergeAdjacent(grouped.get(location)));
        }
        return result;
    }

    /**
     * Folds each run of commands that canMerge accepts into one command; a command that cannot
     * merge closes the run and starts a new one. For example, [c1, c2, c3], where only c1 and c2
     * merge, gives [c1+c2, c3].
     */
    @NotNull
    private List<ReferenceCommand> mergeAdjacent(@NotNull List<ReferenceCommand> changes) {
        List<ReferenceCommand> merged = new ArrayList<ReferenceCommand>();
        ReferenceCommand current = null;
        for (ReferenceCommand change : changes) {
            if (current == null) {
                current = change;
            } else if (current.canMerge(change)) {
                current = current.merge(change);
            } else {
                merged.add(current);
                current = change;
            }
        }
        if (current != null) {
            merged.add(current);
        }
        return merged;
    }

    /**
     * Builds the commit command from this group's tree change. Old and new commits are mapped to
     * tree ids, and the old path and base revision come from commitChange. The command is
     * configured with replacement, deletion and copy settings, the expanded message, optional
     * author and date, excluded dependent paths, hook control, revision properties, lock-property
     * hooks, the retry policy and the shared per-path revision map.
     */
    @NotNull
    private com.miratra.svngitkit.core.fetch.SvnCommitter createCommitCommand(@NotNull String commitMessage, @Nullable String author, @Nullable Date creationDate,
            @NotNull ChangeContext change, @NotNull CommitNode group, @Nullable BranchBinding oldPath, long baseRevision) {
        ReferenceCommand task = group.getTask();
        NodePair newCommit = task.getTreeModification();
        RevisionRef revision = task.getBranchModification();
        com.miratra.svngitkit.core.fetch.SvnCommitter commit = new com.miratra.svngitkit.core.fetch.SvnCommitter(context, svnAccess,
                mapOldCommit(newCommit), mapNewCommit(newCommit),
                oldPath, baseRevision);
        BranchBinding sourceRef = getSourcePath(task);
        boolean replaceFolder = revision.getType() == ChangeType.REPLACEMENT;
        // Replacing the branch that maps to the SVN root path ("") is refused before anything is
        // sent.
        if (replaceFolder && sourceRef != null && "".equals(sourceRef.getSvnPath())) {
            throw new GitKitException2("Internal error: unable to replace project root URL mapped to " + task.getBranch().describe());
        }
        commit.setFullReplace(isCreatingRoot(newCommit, revision));
        commit.setDeletion(isDeletion(revision));
        commit.setReplacedPath(sourceRef);
        commit.setAllowOverwrite(replaceFolder);
        commit.setPinnedRevision(revision.getSourceRevision());
        commit.setDetectRenames(cleanStaleRefLocks);
        // Normalized before template expansion, so the template receives LF-only text without
        // trailing newlines.
        String message = normalizeMessage(commitMessage);
        // A branch reaching this point must have a mapped path; Log.notNull enforces that.
        BranchBinding svnPath = Log.notNull(resolvePath(task.getBranch()));
        commit.setCommitMessage(expandMessage(message, change, author, svnPath));
        if (isAuthorEnabled()) {
            commit.setAuthor(author);
            commit.setAuthType(getAuthorMode());
        }
        if (isDateOverrideEnabled()) {
            commit.setDate(creationDate);
            commit.setRevPropMode(getDateMode());
        }
        commit.setPostCommitHandler(task.getAttributes() == null ? null : task.getAttributes().getMergeInfo());
        // The paths of the dependent deletions, or null when there are none.
        commit.setExcludedPaths(collectPaths(group));
        commit.setCommitMode(createHooksController());
        commit.setRevisionProperties(buildRevisionProperties(change, author));
        // Copies are detected for every commit. Empty commits are skipped unless
        // createEmptySvnCommits is set, and a partial sync retries replacements on conflict.
        commit.setDetectCopies(true);
        commit.setForceFresh(true);
        commit.setSkipEmptyCommit(!createEmptySvnCommits);
        commit.setRetryOnConflict(partialSync);
        commit.setUseCopyFrom(false);
        final RefChangeListener updateLockProperties;
        if (options != null) {
            if (revision.getType() == ChangeType.MODIFICATION) {
                // Lock properties are written only for a MODIFICATION, and only when options are
                // present; every other case uses the no-op listener.
                updateLockProperties = new LockPropertyWriter(this, newCommit.getTo(), svnPath, baseRevision);
            } else {
                updateLockProperties = RefChangeListener.NOOP;
            }
        } else {
            updateLockProperties = RefChangeListener.NOOP;
        }
        commit.setEditHooks(updateLockProperties);
        // The attempt count is the configured history depth, or 1 without options.
        commit.setRetryPolicy(RetryPolicy.withAttempts(getRevisionStep()));
        commit.setRevisionsByPath(commitRevisions);
        return commit;
    }

    /**
     * Only METADATA_OF_PARENTS derives the base from the old commit's mapping; every other mode
     * uses the latest SVN revision.
     */
    private long findBaseRevision(@NotNull CommitNode group) {
        RevisionMetadataMode mode = getRevisionMode();
        switch (mode) {
            case METADATA_OF_PARENTS:
                return findParentRevision(group);
            default:
                return getDefaultRevision();
        }
    }

    private long findParentRevision(@NotNull CommitNode group) {
        ReferenceCommand task = group.getTask();
        // A command with no old commit, such as a branch creation, falls back to the latest
        // revision.
        CommitId oldCommit = task.getReferenceModification().getOldCommit();
        if (oldCommit != null) {
            return findRevisionOf(task, oldCommit);
        }
        return getDefaultRevision();
    }

    /**
     * Scans all note entries for the branch's Git location over the full revision range and keeps
     * the highest revision mapped to oldCommit. For example, mappings at r12 and r15 give 15. If
     * none matches, it uses the commit's metadata revision, or returns -1 when that is missing too
     * or the branch is unmapped.
     */
    private long findRevisionOf(@NotNull ReferenceCommand task, @NotNull CommitId oldCommit) {
        BranchBinding svnPath = getTargetPath(task);
        if (svnPath != null) {
            long newest = -1L;
            List<RefTarget> notes = context.getCommitHandler().findEntries(
                    svnAccess.getUuid(), svnPath.getGitLocation(),
                    new RevisionRange(0, RangeBound.INCLUDING, Long.MAX_VALUE, RangeBound.INCLUDING, Long.MAX_VALUE));
            for (RefTarget mapping : notes) {
                if (mapping.getObjectId().equals(oldCommit)) {
                    if (newest < mapping.getRevision()) {
                        newest = mapping.getRevision();
                    }
                }
            }
            if (newest == -1L) {
                Metadata commitMapping = context.getCommitHandler().getMetadata(oldCommit);
                if (commitMapping != null) {
                    newest = commitMapping.getRevision();
                }
            }
            return newest;
        }
        return -1L;
    }

    @NotNull
    private static String normalizeMessage(@NotNull String message) {
        message = TextUtil.normalize(message);
        String unixlf = "\n";
        // Line endings are unified; CRLF matches the first alternative, so it becomes a single LF.
        // For example, "a\r\nb\rc\n\n" becomes "a\nb\nc\n\n", and the loop below trims it to
        // "a\nb\nc".
        message = NEWLINE_PATTERN.matcher(message).replaceAll(unixlf);
        while (message.endsWith(unixlf)) {
            message = message.substring(0, message.length() - unixlf.length());
        }
        return message;
    }

    private static final Pattern NEWLINE_PATTERN = Pattern.compile("(\r\n|\r|\n|\n\r)");

    /**
     * Drops each character that SVNEncodingUtil reports as an ASCII control character and keeps
     * all other characters in order; null stays null.
     */
    @Nullable
    private String stripControlChars(@Nullable String message) {
        if (message == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(message.length());
        for (int i = 0; i < message.length(); i++) {
            char c = message.charAt(i);
            if (SVNEncodingUtil.isASCIIControlChar(c)) {
                continue;
            }
            builder.append(c);
        }
        return builder.toString();
    }

    /**
     * Returns the later of the Git date and the latest revision's svn:date. The Git date is kept
     * as is when keepGitCommitTime is set, when it is null, or when the latest revision has no
     * svn:date.
     */
    @Nullable
    private Date adjustDate(@Nullable Date creationDate) {
        if (keepGitCommitTime) {
            return creationDate;
        }
        if (creationDate == null) {
            return null;
        }
        Date repositoryDate = readRepositoryDate();
        if (repositoryDate == null) {
            return creationDate;
        }
        return creationDate.compareTo(repositoryDate) > 0 ? creationDate : repositoryDate;
    }

    /**
     * Without a template, the normalized message is used unchanged. Otherwise the raw map collects
     * note texts keyed by their NoteConfig placeholders, plus commit, author, committer and date
     * values when a change context exists, and the branch path, message and SVN user. The template
     * then formats that map.
     */
    @NotNull
    private String expandMessage(String message, ChangeContext change, String author, BranchBinding svnPath) {
        if (messageTemplate == null) {
            return message;
        }

        Map values = new HashMap();
        if (change != null) {
            values.putAll(readNoteTemplates(change.getCommitKey()));
            values.put(CommitMessageTemplate.COMMIT_KEY, change.getCommitKey());
            values.put(CommitMessageTemplate.AUTHOR_KEY, change.getAuthorString());
            values.put(CommitMessageTemplate.COMMITTER_KEY, change.getCommitterString());
            values.put(CommitMessageTemplate.DATE_KEY, change.getAuthorDate());
        }
        if (svnPath != null) {
            values.put(CommitMessageTemplate.BRANCH_KEY, svnPath.getSvnPath());
        }
        values.put(CommitMessageTemplate.MESSAGE_KEY, message);
        values.put(CommitMessageTemplate.SVN_USER_KEY, author);

        return messageTemplate.format(values);
    }

    private Map<NoteConfig, String> readNoteTemplates(CommitId newCommit) {
        if (newCommit == null || messageTemplate == null) {
            return Collections.emptyMap();
        }

        final Map<NoteConfig, String> noteTemplates = new HashMap<NoteConfig, String>();
        // Every placeholder named "note", in any letter case, is read from its argument ref, or
        // from NOTES_REF when the argument is null or blank.
        for (NoteConfig token : (Set<NoteConfig>) messageTemplate.getPlaceholders()) {
            if ("note".equalsIgnoreCase(token.getName())) {
                final String ref = token.getArgument();
                noteTemplates.put(token, ref == null || ref.trim().isEmpty() ? NOTES_REF : ref);
            }
        }

        if (noteTemplates.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<NoteConfig, String> notes = new HashMap<NoteConfig, String>(noteTemplates.size());

        // One RevWalk serves all note lookups and is closed even if a lookup throws.
        RevWalk revWalk = new RevWalk(context.getRepository());
        try {
            for (Map.Entry<NoteConfig, String> entry : noteTemplates.entrySet()) {
                // readNote may return null, so a placeholder can map to null when the commit has
                // no note.
                notes.put(entry.getKey(), readNote(revWalk, Ref2.fromName(entry.getValue()), newCommit));
            }
        } finally {
            revWalk.close();
        }
        return notes;
    }

    /**
     * A new id listed for this ref in the options' ref changes wins over the ref's current value
     * in the repository. Returns null, with a warning, when neither source resolves the ref.
     */
    @Nullable
    private ObjectId resolveCommitId(@NotNull Ref2 ref, CommitId newCommit) {
        if (options != null && options.getRefChanges() != null) {
            for (GitLayoutChange mapEntry : (List<GitLayoutChange>) options.getRefChanges()) {
                if (mapEntry.getRef().equals(ref)) {
                    return mapEntry.getNewId().toObjectId();
                }
            }
        }
        CommitId notesCommitId = context.findCommitIdOrNull(ref);
        if (notesCommitId == null) {
            Log2.get().warn("Failed to resolve ref '%s' while fetching commit notes for commit %s", ref, newCommit);
            return null;
        }
        return notesCommitId.toObjectId();
    }

    /**
     * Reads the note attached to newCommit at the tip of notesRef. Returns null when the commit
     * has no note. Any Throwable in the lookup is logged and also yields null, so a missing or
     * unreadable note never fails the commit.
     */
    @Nullable
    private String readNote(RevWalk revWalk, @NotNull Ref2 notesRef, @NotNull CommitId newCommit) {
        final RevCommit notesTip;
        try {
            notesTip = revWalk.parseCommit(resolveCommitId(notesRef, newCommit));
            final NoteMap notesMap = NoteMap.read(revWalk.getObjectReader(), notesTip);

            if (!notesMap.contains(newCommit.toObjectId())) {
                return null;
            }
            // Integer.MAX_VALUE puts no size limit on the note that is read.
            final byte[] value = notesMap.getCachedBytes(newCommit.toObjectId(), Integer.MAX_VALUE);
            if (value == null) {
                return null;
            }
            try {
                return new String(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every JVM must support, so this fallback exists only to
                // satisfy the checked exception.
                return new String(value);
            }
        } catch (Throwable e) {
            Log2.get().warn(e, "Failed to fetch a note for commit %s", newCommit);
        }
        return null;
    }

    /**
     * Holds the properties from revisionPropertyMapping for this change and author, or is empty
     * when there is no mapping.
     */
    @NotNull
    private SVNProperties buildRevisionProperties(@NotNull ChangeContext change, String author) {
        SVNProperties result = new SVNProperties();
        if (revisionPropertyMapping != null) {
            result.putAll(SVNProperties.wrap(revisionPropertyMapping.getProperties(change, author)));
        }
        return result;
    }

    /**
     * Converts the source commit to its tree id. Null (no source) and the zero id pass through
     * unchanged.
     */
    @Nullable
    private CommitId mapOldCommit(@NotNull NodePair change) {
        CommitId sourceCommit = change.getFrom();
        if (sourceCommit == null) {
            return null;
        }
        if (sourceCommit.equals(CommitId.zero())) {
            return CommitId.zero();
        }
        return context.getTreeId(sourceCommit);
    }

    /**
     * Same conversion for the target commit, which must not be null; the zero id passes through.
     */
    @NotNull
    private CommitId mapNewCommit(@NotNull NodePair change) {
        CommitId targetCommit = change.getTo();
        if (targetCommit.equals(CommitId.zero())) {
            return CommitId.zero();
        }
        return context.getTreeId(targetCommit);
    }

    private boolean isCreatingRoot(@NotNull NodePair change, @NotNull RevisionRef revision) {
        // Compares by identity with the shared NodePair.EMPTY instance, not by content.
        return (revision.getType() == ChangeType.CREATION || revision.getType() == ChangeType.REPLACEMENT) && change == NodePair.EMPTY;
    }

    private boolean isDeletion(@NotNull RevisionRef revision) {
        return revision.getType() == ChangeType.DELETION;
    }

    private long getDefaultRevision() {
        return svnAccess.getLatestRevision();
    }

    /**
     * For CREATION and REPLACEMENT, the modification's own location is the old path; for other
     * types it is the branch's mapped path. getSourcePath below returns the opposite choice.
     */
    @Nullable
    private BranchBinding getTargetPath(@NotNull ReferenceCommand task) {
        RevisionRef revisionRef = task.getBranchModification();
        switch (revisionRef.getType()) {
            case REPLACEMENT:
            case CREATION:
                return revisionRef.getLocation();
            default:
                return resolvePath(task.getBranch());
        }
    }

    @Nullable
    private BranchBinding getSourcePath(@NotNull ReferenceCommand task) {
        RevisionRef revisionRef = task.getBranchModification();
        switch (revisionRef.getType()) {
            case REPLACEMENT:
            case CREATION:
                return resolvePath(task.getBranch());
            default:
                return revisionRef.getLocation();
        }
    }

    /**
     * Returns null rather than an empty set when there are no dependents, so the command gets no
     * excluded paths. Unmapped dependents are left out.
     */
    @Nullable
    private Set<String> collectPaths(@NotNull CommitNode group) {
        Set<ReferenceCommand> dependents = group.getDependents();
        if (dependents == null || dependents.size() == 0) {
            return null;
        }
        Set<String> paths = new HashSet<String>(dependents.size());
        for (ReferenceCommand dependent : dependents) {
            BranchBinding path = resolvePath(dependent.getBranch());
            if (path != null) {
                paths.add(path.getSvnPath());
            }
        }
        return paths;
    }

    @NotNull
    private Map<BranchBinding, List<ReferenceCommand>> groupByPath(@NotNull List<ReferenceCommand> changes) {
        // LinkedHashMap keeps the order in which paths first appear and accepts the null key for
        // unmapped branches.
        Map<BranchBinding, List<ReferenceCommand>> byPath = new LinkedHashMap<BranchBinding, List<ReferenceCommand>>();
        for (ReferenceCommand change : changes) {
            BranchBinding transformedPath = resolvePath(change.getBranch());
            List<ReferenceCommand> cmds = byPath.get(transformedPath);
            if (cmds == null) {
                cmds = new ArrayList<ReferenceCommand>();
                byPath.put(transformedPath, cmds);
            }
            cmds.add(change);
        }
        return byPath;
    }

    @Nullable
    private BranchBinding resolvePath(@Nullable org.tmatesoft.translator.push.Ref2 branch) {
        // Returns null for a null branch or for a ref that the layout does not bind to any SVN
        // path.
        if (branch == null) {
            return null;
        }

        Ref2 reference = branch.getRef();

        BranchBinding urlMapping = layout.findBinding(reference);
        if (urlMapping == null) {
            return null;
        }

        // The reference's mapping is re-resolved through the full mapping so the returned
        // BranchBinding is the complete one for that SVN path.
        return layout.getFullMapping().findBinding(urlMapping.getSvnPath());
    }

    @NotNull
    private CommitMode createHooksController() {
        // Sessions that are not local FS repositories are left untouched. Incremental commits use
        // areHooksEnabled and others use areHooksDisabled, and both are false without options,
        // which turns hooks off.
        return new CommitMode() {
            public void apply(@NotNull SVNRepository repository, boolean incremental) {
                if (!(repository instanceof FSRepository)) {
                    return;
                }
                ((FSRepository) repository).setHooksEnabled(incremental ? areHooksEnabled() : areHooksDisabled());
            }
        };
    }

    @Nullable
    private Date readRepositoryDate() {
        SVNRepository repo = svnAccess.openRepository();
        try {
            return readRevisionDate(repo);
        } catch (SVNException e) {
            throw GitKitException2.wrap(e);
        } finally {
            repo.closeSession();
        }
    }

    /**
     * Reads svn:date of the latest revision; returns null when that revision lacks the property.
     */
    @Nullable
    public static Date readRevisionDate(@NotNull SVNRepository repo) throws SVNException {
        long revision = repo.getLatestRevision();
        SVNProperties revisionProperties = repo.getRevisionProperties(revision, null);
        String date = revisionProperties.getStringValue("svn:date");
        if (date == null) {
            return null;
        }
        return SVNDate.parseDate(date);
    }

    /**
     * Overwrites any earlier revision for the path, so the map holds the last revision recorded
     * for it.
     */
    public void setRevisionFor(String path, long revision) {
        commitRevisions.put(path, revision);
    }

    /**
     * Each gate below returns true when options is null and otherwise reads the matching option.
     */
    private boolean isTreeEnabled() {
        return options == null || options.isUpdateRefs();
    }

    private boolean isNoteEnabled() {
        return options == null || options.isPushNotes();
    }

    private boolean isBranchSyncEnabled() {
        return options == null || options.isPersistMarks();
    }

    private boolean isRevisionEnabled() {
        return options == null || options.isMapRevisions();
    }

    private boolean isDateSyncEnabled() {
        return options == null || options.isCheckRoot();
    }

    private boolean isAuthorEnabled() {
        return options == null || options.isSetAuthor();
    }

    private boolean isDateOverrideEnabled() {
        return options == null || options.isSetDate();
    }

    private TransactionTiming getDateMode() {
        return options == null ? TransactionTiming.FSFS_WITHIN_TRANSACTION : options.getDateMode();
    }

    private ExecutionTiming getAuthorMode() {
        return options == null ? ExecutionTiming.FSFS_BASIC_AUTH_MANAGER : options.getAuthorMode();
    }

    @NotNull
    private RevisionMetadataMode getRevisionMode() {
        return options == null ? RevisionMetadataMode.LATEST_REVISION : options.getMetadataMode();
    }

    private int getRevisionStep() {
        return options == null ? 1 : options.getHistoryDepth();
    }

    /**
     * Both hook flags are false when options is null.
     */
    final boolean areHooksEnabled() {
        return options != null && options.isSkipBinary();
    }

    final boolean areHooksDisabled() {
        return options != null && options.isIgnoreMerges();
    }

    private List<MappingRecord> getCollectedRevisions() {
        return collected;
    }

}
