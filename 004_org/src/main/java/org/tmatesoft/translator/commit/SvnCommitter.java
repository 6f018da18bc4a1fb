package org.tmatesoft.translator.commit;

import com.miratra.svngitkit.core.errors.CommitFailedException;
import com.miratra.svngitkit.core.errors.OutOfDateException;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.CommitMapping;
import com.miratra.svngitkit.core.internal.GitLocationFactory;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.RepositoryContext;
import com.miratra.svngitkit.core.internal.SvnConnection;
import com.miratra.svngitkit.core.internal.SvnLayout;
import com.miratra.svngitkit.core.internal.TextUtil;
import com.miratra.svngitkit.core.internal.authors.AuthorsMapping;
import com.miratra.svngitkit.core.model.AuthorMode;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.model.CommitPolicy;
import com.miratra.svngitkit.core.model.DateMode;
import com.miratra.svngitkit.core.model.GitLocation;
import com.miratra.svngitkit.core.model.HooksController;
import com.miratra.svngitkit.core.model.LockPropertiesUpdater;
import com.miratra.svngitkit.core.model.MappingStorage;
import com.miratra.svngitkit.core.model.PathMapping;
import com.miratra.svngitkit.core.model.RangeBound;
import com.miratra.svngitkit.core.model.RefName;
import com.miratra.svngitkit.core.model.RevisionMapping;
import com.miratra.svngitkit.core.model.RevisionRange;
import com.miratra.svngitkit.core.model.RevisionStep;
import com.miratra.svngitkit.core.model.SvnCommitCommand;
import com.miratra.svngitkit.core.model.SvnPath;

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
import org.tmatesoft.translator.chook.RefUpdateCall;
import org.tmatesoft.translator.chook.Reporter;
import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.chook.RevisionPropertiesProvider;
import org.tmatesoft.translator.chook.RevisionScope;
import org.tmatesoft.translator.chook.TranslationOptions;
import org.tmatesoft.translator.chook.UpdateSource;
import org.tmatesoft.translator.auth.SvnAuthProvider;
import org.tmatesoft.translator.config.CommitMessageTemplate;
import org.tmatesoft.translator.config.CommitToken;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.push.ChangeContext;
import org.tmatesoft.translator.push.Ref2;
import org.tmatesoft.translator.push2.ChangeType;
import org.tmatesoft.translator.push2.RevisionRef;
import org.tmatesoft.translator.refs.RefUpdate;

/**
 * Turns the Git reference changes of one push task into SVN commits, then records the revision
 * each Git commit became and updates the mirrored Git refs. One instance holds state across tasks:
 * the path-to-revision map handed to every commit command and the last revision committed.
 */
@SuppressWarnings("WeakerAccess")
public class SvnCommitter {

    public static final String NOTES_REF = "refs/notes/commits";

    private final RepositoryContext context;
    final SvnConnection svnAccess;
    private final RepositoryKey notifier;
    private final Reporter reporter;
    private final GitLocationFactory objectFactory;
    private final RepositoryLayout urlMapper;
    private final AuthorsMapping notesWriter;

    private final boolean quiet;
    private final boolean ignoreProps;
    private final boolean keepDates;
    private final boolean verifyMappings;
    private final boolean fullHistory;
    final boolean legacyMode;


    private final RevisionPropertiesProvider propertyProvider;
    private final CommitMessageTemplate formatter;

    @Nullable private SvnAuthProvider authProvider;

    @Nullable private TranslationOptions options;
    private final CommitPolicy commitPolicy;

    private Map<String, Long> commitRevisions;
    private long lastRevision;

    @Nullable private List<RevisionMapping> collected;

    public SvnCommitter(@NotNull RepositoryContext context, @NotNull SvnConnection svnAccess,
            @NotNull RepositoryKey notifier, @NotNull Reporter reporter, @NotNull AuthorsMapping notesWriter,
            @NotNull RepositoryLayout urlMapper, GitLocationFactory objectFactory,
            boolean quiet, boolean ignoreProps, boolean keepDates, boolean verifyMappings, boolean fullHistory, boolean legacyMode,
            @Nullable RevisionPropertiesProvider propertyProvider, @Nullable CommitMessageTemplate formatter, @Nullable SvnAuthProvider authProvider,
            @Nullable TranslationOptions options, @Nullable List<RevisionMapping> collected, @NotNull CommitPolicy commitPolicy) {
        super();
        this.context = context;
        this.svnAccess = svnAccess;
        this.notifier = notifier;
        this.reporter = reporter;
        this.notesWriter = notesWriter;
        this.urlMapper = urlMapper;
        this.objectFactory = objectFactory;
        this.quiet = quiet;
        this.ignoreProps = ignoreProps;
        this.keepDates = keepDates;
        this.verifyMappings = verifyMappings;
        this.fullHistory = fullHistory;
        this.legacyMode = legacyMode;
        this.propertyProvider = propertyProvider;
        this.formatter = formatter;
        this.authProvider = authProvider;
        this.options = options;
        this.collected = collected;
        this.commitPolicy = commitPolicy;

        // Path to last revision committed there; the same map is passed to every SvnCommitCommand,
        // so revisions set by earlier groups are visible to later ones.
        this.commitRevisions = new HashMap<String, Long>();
        // -1 means nothing has been committed yet through this instance; resolveRevision only
        // trusts values above 0.
        this.lastRevision = -1;
    }

    @NotNull
    public TaskResult latestRevisionOf(@NotNull CommitTask task) {
        // A skipped task produces no SVN commits but still yields a result, so callers can report
        // it alongside the others.
        if (task.getSkipped() != null) {
            return new TaskResult(task, Collections.<SVNCommitInfo>emptyList());
        }
        String projectLocation = task.describeRevision(urlMapper);
        String description = task.describeEntry(notesWriter);
        Date creationDate = task.date();
        ChangeContext change = task.getContext();
        List<ReferenceCommand> mergedChanges = getChangesOf(task);
        List<CommitNode> groups = buildGroups(mergedChanges);
        List<SVNCommitInfo> commits = new ArrayList<SVNCommitInfo>();
        // The date of revision 0 is only rewritten while the repository is still empty (see
        // setRepositoryDate), so this is a one-time adjustment before the first commit.
        if (isDateSyncEnabled()) {
            setRepositoryDate(creationDate);
        }
        // One SVN commit per group, in group order; a failure in any group throws and leaves
        // earlier groups already committed.
        for (CommitNode group : groups) {
            SVNCommitInfo commit = commitChange(projectLocation, description, creationDate, change, group);
            commits.add(commit);
        }
        return new TaskResult(task, commits);
    }

    @NotNull
    private List<CommitNode> buildGroups(@NotNull List<ReferenceCommand> changes) {
        // No changes means no groups and therefore no SVN commits for this task.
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
        // With only deletions, each one becomes its own commit because there is no other change to
        // attach them to.
        if (rest.size() == 0) {
            for (ReferenceCommand change : deletions) {
                groups.add(new CommitNode(this, change));
            }

        } else {
            // the deletions are committed together with the first remaining change
            CommitNode group = new CommitNode(this, rest.get(0));
            // Every deletion is attached to this first group, so its affected paths (collectPaths)
            // and its revision records cover the deleted branches too. Example: deletions {A, B}
            // and rest {C, D} give two commits, C+A+B then D.
            group.setDependents(new HashSet<ReferenceCommand>(deletions));
            groups.add(group);
            for (int i = 1; i < rest.size(); i++) {
                groups.add(new CommitNode(this, rest.get(i)));
            }
        }
        return groups;
    }

    /**
     * Sorts each change into exactly one of the two output lists, keeping input order within each.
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

    /**
     * Sets the date of revision 0 to the first commit's date, so the first commit is not dated
     * earlier than the repository's creation. The repository counts as empty when nothing is
     * synced and HEAD is 0.
     */
    private void setRepositoryDate(@NotNull Date creationDate) {
        if (!isRepositoryEmpty()) {
            return;
        }
        SVNRepository repository = openRepository();
        // For a local FSFS repository, hooks are disabled so changing a revision property is not
        // rejected by a missing pre-revprop-change hook.
        if (repository instanceof FSRepository) {
            ((FSRepository) repository).setHooksEnabled(false);
        }
        try {
            updateCreationDate(repository, creationDate);
        } finally {
            repository.closeSession();
        }
    }

    private boolean isRepositoryEmpty() {
        try {
            // A positive synced revision means the repository has content, so no session needs to
            // be opened.
            if (svnAccess.getSyncedRevision() > 0) {
                return false;
            }
            SVNRepository repository = openRepository();
            return repository.getLatestRevision() == 0;
        } catch (SVNException e) {
            throw GitKitException2.wrap(e);
        }
    }

    @NotNull
    private SVNRepository openRepository() {
        SVNRepository repository = svnAccess.openSession();
        // Reads the field once into a local so the null check and the use see the same value.
        SvnAuthProvider authData = authProvider;
        if (authData != null) {
            authData.isReadOnly();
            repository.setAuthenticationManager(authData.getAuthManager());
        }
        return repository;
    }

    /**
     * Failure here is only logged: a wrong creation date does not block the commit itself.
     */
    private void updateCreationDate(@NotNull SVNRepository repository, @NotNull Date creationDate) {
        SVNPropertyValue newValue = SVNPropertyValue.create(SVNDate.formatDate(creationDate, true));
        try {
            repository.setRevisionPropertyValue(0, "svn:date", newValue);
        } catch (SVNException e) {
            Log2.get().warn(e, "Unable to update repository creation date.");
        }
    }

    /**
     * Commits one group and records the results. A null commit info means the command produced no
     * new revision; in that case the mapping falls back to the base revision, or the method throws
     * if there is none.
     */
    @Nullable
    public SVNCommitInfo commitChange(@NotNull String projectLocation, @NotNull String description,
            @NotNull Date creationDate, @NotNull ChangeContext change, @NotNull CommitNode group) {
        // ASCII control characters are removed before the description is used as the username and
        // the author.
        description = stripControlChars(description);
        refreshAuthentication(context, description);
        creationDate = adjustDate(creationDate);
        PathMapping oldPath = getTargetPath(group.getTask());
        // The base revision is computed before the commit so the later out-of-date check compares
        // against the state the commit was based on.
        long baseRevision = findBaseRevision(group);
        SVNCommitInfo commitInfo = performCommit(projectLocation, description, creationDate, change, group, oldPath, baseRevision);
        // For a plain modification, the branch path is checked as it stood just before the new
        // revision (or at HEAD if nothing was committed). Anyone else touching it after the base
        // revision makes the whole operation fail as out of date.
        if (group.getTask().getBranchModification().getType() == ChangeType.MODIFICATION) {
            SVNRepository repo = svnAccess.openSession();
            PathMapping newPath = (PathMapping) Log.notNull(resolvePath(group.getTask().getBranch()));
            try {
                SVNDirEntry info = repo.info(newPath.getSvnPath(), commitInfo == null ? SVNRevision.HEAD.getNumber() : (commitInfo.getNewRevision()
                        - 1));
                checkUpToDate(info, newPath, baseRevision);
            } catch (SVNException e) {
                throw GitKitException2.wrap(e);
            }
        }
        if (commitInfo != null) {
            long revision = commitInfo.getNewRevision();
            lastRevision = revision;
            PathMapping transformedPath = resolvePath(group.getTask().getBranch());
            // Non-deletions record the revision on the branch path itself. A deletion records it
            // on the parent, because the branch path no longer exists. The root path ("") has no
            // parent and is skipped.
            if (group.getTask().getBranchModification().getType() != ChangeType.DELETION) {
                if (transformedPath != null) {
                    String targetPath = transformedPath.getSvnPath();
                    setRevisionFor(targetPath, revision);
                }
            } else if (transformedPath != null && transformedPath.getSvnPath().length() > 0) {
                setRevisionFor(PathUtils.getParent(transformedPath.getSvnPath()), revision);
            }
            recordGroupRevision(group, revision);
            if (isBranchSyncEnabled()) {
                applyGroup(group);
            }
            if (isRevisionEnabled()) {
                setCurrentRevision(revision);
            }
        } else {
            // Nothing was committed, so the Git commit is mapped to the base revision. Without
            // both a path and a valid base there is nothing to map it to.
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
     * Fails when the path is gone (null entry), or when its last-changed revision is newer than
     * the base revision the commit assumed.
     */
    private void checkUpToDate(@Nullable SVNDirEntry info, @NotNull PathMapping path, long baseRevision) {
        if (info == null || info.getRevision() > baseRevision) {
            if (info != null) {
                throw new OutOfDateException("'" + path.getSvnPath() + "@" + baseRevision + "' is out of date: it has been modified externally at r" +
                        info.getRevision() + "; retry the operation once again");
            } else {
                throw new OutOfDateException("'" + path.getSvnPath() + "' is out of date: it has been deleted externally");
            }
        }
    }

    @Nullable
    private SVNCommitInfo performCommit(@NotNull String projectLocation, @Nullable String description,
            @Nullable Date creationDate, @NotNull ChangeContext change, @NotNull CommitNode group,
            @Nullable PathMapping oldPath, long baseRevision) {
        SvnCommitCommand command = createCommitCommand(projectLocation, description, creationDate, change, group, oldPath, baseRevision);
        try {
            command.execute(commitPolicy);
        } catch (CommitFailedException e) {
            // Resets the shared connector so later commits do not reuse a session left in a failed
            // state.
            context.getSvnConnector().reset();
            throw e;
        }
        SVNCommitInfo commitInfo = command.getCommitInfo();
        return commitInfo;
    }

    private void refreshAuthentication(RepositoryContext coreContext1, String description) {
        SvnAuthProvider provider = authProvider;
        if (provider == null) {
            return;
        }
        // When the username derived from the description changes, pooled sessions are disposed so
        // they do not keep authenticating as the previous user.
        boolean changed = provider.updateUsername(description);
        ISVNAuthenticationManager authManager = provider.getAuthManager();

        ISVNRepositoryPool repoPool = coreContext1.getSvnConnector().getRepositoryPool();
        if (changed) {
            repoPool.dispose();
        }
        repoPool.setAuthenticationManager(authManager);
    }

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
     * A change with a new commit gets note, commit and collected mappings. A change without one (a
     * deletion) only gets a collected entry with the zero id.
     */
    private void recordChangeRevision(@NotNull ReferenceCommand command, long revision) {
        CommitId newCommit = command.getReferenceModification().getNewCommit();
        if (newCommit != null) {
            String uuid = svnAccess.getUuid();
            PathMapping transformedPath = resolvePath(command.getBranch());
            if (transformedPath != null) {
                GitLocation gitLocation = transformedPath.getGitLocation();
                MappingStorage refs = context.getMappings();
                if (isNoteEnabled()) {
                    refs.addRevisionMapping(uuid, gitLocation, revision, newCommit);
                }
                recordCommitMetadata(command, transformedPath, revision);
                addRevisionEntry(gitLocation, revision, newCommit);
            }
        } else {
            PathMapping transformedPath = resolvePath(command.getBranch());
            if (transformedPath != null) {
                GitLocation gitLocation = transformedPath.getGitLocation();
                addRevisionEntry(gitLocation, revision, CommitId.zero());
            }
        }
    }

    private void recordCommitMetadata(@NotNull ReferenceCommand command, @NotNull PathMapping transformedPath, long revision) {
        CommitId newCommit = command.getReferenceModification().getNewCommit();
        MappingStorage refs = context.getMappings();
        // Only the first mapping for a Git commit is kept; a commit already mapped is not remapped
        // to a later revision.
        if (newCommit != null && isTreeEnabled() && refs.getCommitMapping(newCommit) == null) {
            String uuid = svnAccess.getUuid();
            SvnPath targetPath = svnAccess.getSettings().getPathMapper().toSvnPath((transformedPath.getSvnPath()));
            refs.setCommitMapping(newCommit, new CommitMapping(targetPath, revision, uuid));
        }
    }

    private void addRevisionEntry(@NotNull GitLocation location, long revision, @NotNull CommitId newCommit) {
        List<RevisionMapping> revisions = getCollectedRevisions();
        if (revisions != null) {
            revisions.add(new RevisionMapping(location, revision, newCommit));
        }
    }

    private void applyGroup(@NotNull CommitNode group) {
        applyChange(group.getTask());
        Set<ReferenceCommand> dependents = group.getDependents();
        if (dependents != null) {
            for (ReferenceCommand dependent : dependents) {
                applyChange(dependent);
            }
        }
    }

    private void applyChange(@NotNull ReferenceCommand command) {
        RevisionRef modification = command.getBranchModification();
        // REPLACEMENT falls through into the CREATION/MODIFICATION case, so writeChange runs twice
        // for it.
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

    private void removeCreatedBranch(@NotNull ReferenceCommand command) {
        // Only commands whose copy mode is CREATE restore the ref to its old commit before the new
        // one is written or the branch is removed.
        if (!isCreation(command)) {
            return;
        }
        CommitId oldCommit = oldCommitOf(command);
        GitLocation branch = resolveBranch(command);
        if (branch != null) {
            sendCommitNote(branch, oldCommit);
        }
    }

    private boolean isCreation(@NotNull ReferenceCommand command) {
        return command.getReferenceModification().getCopyMode() == CopyMode.CREATE;
    }

    private void writeChange(@NotNull ReferenceCommand command) {
        PathMapping transformedPath = resolvePath(command.getBranch());
        if (transformedPath != null) {
            GitLocation gitLocation = transformedPath.getGitLocation();
            CommitId newCommit = newCommitOf(command);
            sendCommitNote(gitLocation, newCommit);
        }
    }

    private void removeChange(@NotNull ReferenceCommand command) {
        PathMapping transformedPath = resolvePath(command.getBranch());
        if (transformedPath != null) {
            GitLocation branch = transformedPath.getGitLocation();
            sendBranchRemoval(branch);
        }
    }

    @NotNull
    private CommitId newCommitOf(@NotNull ReferenceCommand command) {
        return (CommitId) Log.notNull(command.getReferenceModification().getNewCommit());
    }

    @NotNull
    private CommitId oldCommitOf(@NotNull ReferenceCommand command) {
        return (CommitId) Log.notNull(command.getReferenceModification().getOldCommit());
    }

    @Nullable
    private GitLocation resolveBranch(@NotNull ReferenceCommand command) {
        long revision = resolveRevision(command);
        PathMapping transformedPath = resolvePath(command.getBranch());
        if (transformedPath == null) {
            return null;
        }
        SvnLayout repositoryLayout = getRepositoryLayout();
        return objectFactory.create(repositoryLayout, transformedPath, revision);
    }

    @NotNull
    private SvnLayout getRepositoryLayout() {
        SvnLayout repositoryLayout = svnAccess.getSettings().getLayout();
        return repositoryLayout;
    }

    private long resolveRevision(@NotNull ReferenceCommand command) {
        // Prefers the revision just committed by this instance; otherwise falls back to the
        // branch's recorded state, or 0 when the branch has no mapping.
        if (lastRevision > 0) {
            return lastRevision;
        }
        PathMapping transformedPath = resolvePath(command.getBranch());
        if (transformedPath == null) {
            return 0;
        }
        return headRevisionOf(transformedPath);
    }


    private long headRevisionOf(@NotNull PathMapping location) {
        return svnAccess.getBranchState(location.getGitLocation()).getRevision();
    }

    private void sendCommitNote(@NotNull GitLocation gitLocation, @NotNull CommitId newCommit) {
        RefUpdateCall call = RefUpdateCall.create(context, notifier, reporter, gitLocation, newCommit);
        call.setSource(UpdateSource.fromSvn());
        // Shows the first 7 characters of the commit id; this assumes its string form is at least
        // 7 characters long.
        call.setMessage("Commit " + newCommit.toString().substring(0, 7) + " was sent to SVN repository");
        call.setSkipChecks(true);
        call.setQuiet(quiet);
        call.execute();
    }

    private void sendBranchRemoval(@NotNull GitLocation gitLocation) {
        RefUpdateCall call = RefUpdateCall.create(context, notifier, reporter, gitLocation, null);
        call.setSource(UpdateSource.fromSvn());
        call.setMessage("Branch is removed from SVN repository");
        call.setSkipChecks(true);
        call.setQuiet(quiet);
        call.execute();
    }

    private void setCurrentRevision(long revision) {
        svnAccess.setLatestRevision(revision);
    }

    @NotNull
    private List<ReferenceCommand> getChangesOf(@NotNull CommitTask task) {
        return mergeChanges(task.getCommands());
    }

    /**
     * Changes are grouped per resolved SVN path in first-seen order, and adjacent mergeable
     * changes within a path are collapsed. Example: [a1, b1, a2] with a1 and a2 mergeable gives
     * [a1+a2, b1]. Changes whose branch has no mapping share the null key.
     */
    @NotNull
    private List<ReferenceCommand> mergeChanges(@NotNull List<ReferenceCommand> changes) {
        List<ReferenceCommand> result = new ArrayList<ReferenceCommand>();
        Map<PathMapping, List<ReferenceCommand>> grouped = groupByPath(changes);
        for (PathMapping location : grouped.keySet()) {
            result.addAll(mergeAdjacent(grouped.get(location)));
        }
        return result;
    }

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

    @NotNull
    private SvnCommitCommand createCommitCommand(@NotNull String projectLocation, @Nullable String branch, @Nullable Date creationDate,
            @NotNull ChangeContext change, @NotNull CommitNode group, @Nullable PathMapping oldPath, long baseRevision) {
        ReferenceCommand task = group.getTask();
        NodePair newCommit = task.getTreeModification();
        RevisionRef revision = task.getBranchModification();
        SvnCommitCommand commit = new SvnCommitCommand(context, svnAccess,
                mapOldCommit(newCommit), mapNewCommit(newCommit),
                oldPath, baseRevision);
        PathMapping sourceRef = getSourcePath(task);
        boolean replaceFolder = revision.getType() == ChangeType.REPLACEMENT;
        // Replacing the project root (empty SVN path) is refused, because it would mean replacing
        // the whole mapped tree.
        if (replaceFolder && sourceRef != null && "".equals(sourceRef.getSvnPath())) {
            throw new GitKitException2("Internal error: unable to replace project root URL mapped to " + task.getBranch().getDisplayName());
        }
        commit.setCreatingRoot(isCreatingRoot(newCommit, revision));
        commit.setDeletion(isDeletion(revision));
        commit.setCopySource(sourceRef);
        commit.setReplace(replaceFolder);
        commit.setSourceRevision(revision.getSourceRevision());
        commit.setIgnoreProperties(ignoreProps);
        String message = normalizeMessage(projectLocation);
        PathMapping svnPath = (PathMapping) Log.notNull(resolvePath(task.getBranch()));
        commit.setMessage(expandMessage(message, change, branch, svnPath));
        if (isAuthorEnabled()) {
            commit.setAuthor(branch);
            commit.setAuthorMode(getAuthorMode());
        }
        if (isDateOverrideEnabled()) {
            commit.setDate(creationDate);
            commit.setDateMode(getDateMode());
        }
        commit.setAttributes(task.getAttributes());
        commit.setAffectedPaths(collectPaths(group));
        commit.setHooksController(createHooksController());
        commit.setRevisionProperties(buildRevisionProperties(change, branch));
        // Each commit writes its own mappings and validates its paths; shallow mode applies unless
        // full history was requested.
        commit.setWriteMappings(true);
        commit.setValidatePaths(true);
        commit.setShallow(!fullHistory);
        commit.setVerifyMappings(verifyMappings);
        commit.setStrictMode(false);
        final LockPropertiesUpdater updateLockProperties;
        // Lock properties are only updated for plain modifications, and only when options are
        // present. All other cases use the no-op updater.
        if (options != null) {
            if (revision.getType() == ChangeType.MODIFICATION) {
                updateLockProperties = new LockPropertyWriter(this, newCommit.getTo(), svnPath, baseRevision);
            } else {
                updateLockProperties = LockPropertiesUpdater.NONE;
            }
        } else {
            updateLockProperties = LockPropertiesUpdater.NONE;
        }
        commit.setLockPropertiesUpdater(updateLockProperties);
        commit.setRevisionStep(RevisionStep.of(getRevisionStep()));
        commit.setRevisionMap(commitRevisions);
        return commit;
    }

    /**
     * With METADATA_OF_PARENTS the base is the revision of the old commit; any other mode uses the
     * connection's default revision.
     */
    private long findBaseRevision(@NotNull CommitNode group) {
        RevisionScope mode = getRevisionMode();
        switch (mode) {
            case METADATA_OF_PARENTS:
                return findParentRevision(group);
            default:
                return getDefaultRevision();
        }
    }

    private long findParentRevision(@NotNull CommitNode group) {
        ReferenceCommand task = group.getTask();
        CommitId oldCommit = task.getReferenceModification().getOldCommit();
        if (oldCommit != null) {
            return findRevisionOf(task, oldCommit);
        }
        return getDefaultRevision();
    }

    /**
     * Picks the highest revision on this branch that maps to the old commit. If there is none, it
     * falls back to the commit's own mapping. It returns -1 when neither exists, and that value
     * later stops the mapping in commitChange.
     */
    private long findRevisionOf(@NotNull ReferenceCommand task, @NotNull CommitId oldCommit) {
        PathMapping svnPath = getTargetPath(task);
        if (svnPath != null) {
            long newest = -1L;
            List<RevisionMapping> notes = context.getMappings().getRevisionMappings(
                    svnAccess.getUuid(), svnPath.getGitLocation(),
                    new RevisionRange(0, RangeBound.INCLUSIVE, Long.MAX_VALUE, RangeBound.INCLUSIVE, Long.MAX_VALUE));
            for (RevisionMapping mapping : notes) {
                if (mapping.getCommitId().equals(oldCommit)) {
                    if (newest < mapping.getRevision()) {
                        newest = mapping.getRevision();
                    }
                }
            }
            if (newest == -1L) {
                CommitMapping commitMapping = context.getMappings().getCommitMapping(oldCommit);
                if (commitMapping != null) {
                    newest = commitMapping.getRevision();
                }
            }
            return newest;
        }
        return -1L;
    }

    /**
     * Converts every line-ending form to "\n" and drops trailing newlines. Example: "msg\r\n\r\n"
     * becomes "msg".
     */
    @NotNull
    private static String normalizeMessage(@NotNull String message) {
        message = TextUtil.normalize(message);
        String unixlf = "\n";
        message = NEWLINE_PATTERN.matcher(message).replaceAll(unixlf);
        while (message.endsWith(unixlf)) {
            message = message.substring(0, message.length() - unixlf.length());
        }
        return message;
    }

    /**
     * Alternatives are tried in order, so "\r\n" is matched as one break before "\r" or "\n"
     * alone.
     */
    private static final Pattern NEWLINE_PATTERN = Pattern.compile("(\r\n|\r|\n|\n\r)");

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
     * Unless original dates are kept, the commit date is raised to the latest revision's date.
     * This keeps revision dates from going backwards: a commit dated before HEAD takes HEAD's
     * date.
     */
    @Nullable
    private Date adjustDate(@Nullable Date creationDate) {
        if (keepDates) {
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

    @NotNull
    private String expandMessage(String message, ChangeContext change, String branch, PathMapping svnPath) {
        if (formatter == null) {
            return message;
        }

        Map values = new HashMap();
        if (change != null) {
            values.putAll(readNoteTemplates(change.getCommitId()));
            // The AUTHOR placeholder receives the commit id, not an author name.
            values.put(CommitMessageTemplate.AUTHOR, change.getCommitId());
            values.put(CommitMessageTemplate.AUTHOR_EMAIL, change.getAuthorEmail());
            values.put(CommitMessageTemplate.AUTHOR_DATE, change.getAuthorDate());
            values.put(CommitMessageTemplate.COMMIT_DATE, change.getCommitDate());
        }
        if (svnPath != null) {
            values.put(CommitMessageTemplate.SVN_PATH, svnPath.getSvnPath());
        }
        values.put(CommitMessageTemplate.MESSAGE, message);
        values.put(CommitMessageTemplate.BRANCH, branch);

        return formatter.format(values);
    }

    /**
     * Maps each "note" placeholder to the text of the note attached to the commit. An empty
     * placeholder value means the default notes ref.
     */
    private Map<CommitToken, String> readNoteTemplates(CommitId newCommit) {
        if (newCommit == null || formatter == null) {
            return Collections.emptyMap();
        }

        final Map<CommitToken, String> noteTemplates = new HashMap<CommitToken, String>();
        for (CommitToken token : formatter.getPlaceholders()) {
            if ("note".equalsIgnoreCase(token.getName())) {
                final String ref = token.getValue();
                noteTemplates.put(token, ref == null || ref.trim().isEmpty() ? NOTES_REF : ref);
            }
        }

        if (noteTemplates.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<CommitToken, String> notes = new HashMap<CommitToken, String>(noteTemplates.size());

        RevWalk revWalk = new RevWalk(context.getRepository());
        try {
            for (Map.Entry<CommitToken, String> entry : noteTemplates.entrySet()) {
                notes.put(entry.getKey(), readNote(revWalk, RefName.parse(entry.getValue()), newCommit));
            }
        } finally {
            revWalk.close();
        }
        return notes;
    }

    @Nullable
    private ObjectId resolveCommitId(@NotNull RefName ref, CommitId newCommit) {
        // A ref update from the push being processed takes priority over the ref's current value
        // in the repository.
        if (options != null && options.getRefOverrides() != null) {
            for (RefUpdate mapEntry : options.getRefOverrides()) {
                if (mapEntry.getRefName().equals(ref)) {
                    return mapEntry.getNewCommit().toObjectId();
                }
            }
        }
        CommitId notesCommitId = context.resolveRef(ref);
        if (notesCommitId == null) {
            Log2.get().warn("Failed to resolve ref '%s' while fetching commit notes for commit %s", ref, newCommit);
            return null;
        }
        return notesCommitId.toObjectId();
    }

    /**
     * Any failure, including an unresolvable ref, is logged and yields null, so a missing note
     * never blocks the commit.
     */
    @Nullable
    private String readNote(RevWalk revWalk, @NotNull RefName notesRef, @NotNull CommitId newCommit) {
        final RevCommit notesTip;
        try {
            notesTip = revWalk.parseCommit(resolveCommitId(notesRef, newCommit));
            final NoteMap notesMap = NoteMap.read(revWalk.getObjectReader(), notesTip);

            if (!notesMap.contains(newCommit.toObjectId())) {
                return null;
            }
            final byte[] value = notesMap.getCachedBytes(newCommit.toObjectId(), Integer.MAX_VALUE);
            if (value == null) {
                return null;
            }
            try {
                return new String(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return new String(value);
            }
        } catch (Throwable e) {
            Log2.get().warn(e, "Failed to fetch a note for commit %s", newCommit);
        }
        return null;
    }

    @NotNull
    private SVNProperties buildRevisionProperties(@NotNull ChangeContext change, String description) {
        SVNProperties result = new SVNProperties();
        if (propertyProvider != null) {
            result.putAll(SVNProperties.wrap(propertyProvider.getProperties(change, description)));
        }
        return result;
    }

    @Nullable
    private CommitId mapOldCommit(@NotNull NodePair change) {
        CommitId sourceCommit = change.getFrom();
        if (sourceCommit == null) {
            return null;
        }
        if (sourceCommit.equals(CommitId.zero())) {
            return CommitId.zero();
        }
        return context.resolveCommit(sourceCommit);
    }

    @NotNull
    private CommitId mapNewCommit(@NotNull NodePair change) {
        CommitId targetCommit = change.getTo();
        if (targetCommit.equals(CommitId.zero())) {
            return CommitId.zero();
        }
        return context.resolveCommit(targetCommit);
    }

    /**
     * A root is created only when a branch is created or replaced from the EMPTY node pair, which
     * means there is no source tree to copy.
     */
    private boolean isCreatingRoot(@NotNull NodePair change, @NotNull RevisionRef revision) {
        return (revision.getType() == ChangeType.CREATION || revision.getType() == ChangeType.REPLACEMENT) && change == NodePair.EMPTY;
    }

    private boolean isDeletion(@NotNull RevisionRef revision) {
        return revision.getType() == ChangeType.DELETION;
    }

    private long getDefaultRevision() {
        return svnAccess.getDefaultRevision();
    }

    /**
     * For creation and replacement the target is the location carried by the change, and the
     * branch's own mapping is the copy source. getSourcePath swaps these two roles.
     */
    @Nullable
    private PathMapping getTargetPath(@NotNull ReferenceCommand task) {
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
    private PathMapping getSourcePath(@NotNull ReferenceCommand task) {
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
     * Returns null when there are no dependents, which means no extra paths for the commit
     * command. Otherwise it returns the SVN paths of the dependent branches that have a mapping.
     */
    @Nullable
    private Set<String> collectPaths(@NotNull CommitNode group) {
        Set<ReferenceCommand> dependents = group.getDependents();
        if (dependents == null || dependents.size() == 0) {
            return null;
        }
        Set<String> paths = new HashSet<String>(dependents.size());
        for (ReferenceCommand dependent : dependents) {
            PathMapping path = resolvePath(dependent.getBranch());
            if (path != null) {
                paths.add(path.getSvnPath());
            }
        }
        return paths;
    }

    @NotNull
    private Map<PathMapping, List<ReferenceCommand>> groupByPath(@NotNull List<ReferenceCommand> changes) {
        Map<PathMapping, List<ReferenceCommand>> byPath = new LinkedHashMap<PathMapping, List<ReferenceCommand>>();
        for (ReferenceCommand change : changes) {
            PathMapping transformedPath = resolvePath(change.getBranch());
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
    private PathMapping resolvePath(@Nullable Ref2 branch) {
        if (branch == null) {
            return null;
        }

        RefName reference = branch.getName();

        PathMapping urlMapping = urlMapper.create(reference);
        if (urlMapping == null) {
            return null;
        }

        // The reference's mapping is re-resolved through the full mapping so the returned
        // PathMapping is the complete one for that SVN path.
        PathMapping transformedPath = urlMapper.getFullMapping().resolve(urlMapping.getSvnPath());
        return transformedPath;
    }

    @NotNull
    private HooksController createHooksController() {
        return new HooksController() {
            public void configure(@NotNull SVNRepository repository, boolean incremental) {
                if (!(repository instanceof FSRepository)) {
                    return;
                }
                ((FSRepository) repository).setHooksEnabled(incremental ? areHooksEnabled() : areHooksDisabled());
            }
        };
    }

    @Nullable
    private Date readRepositoryDate() {
        SVNRepository repo = svnAccess.openReadSession();
        try {
            return readRevisionDate(repo);
        } catch (SVNException e) {
            throw GitKitException2.wrap(e);
        } finally {
            repo.closeSession();
        }
    }

    /**
     * Returns the svn:date of HEAD, or null when that property is absent.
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

    public void setRevisionFor(String path, long revision) {
        commitRevisions.put(path, revision);
    }

    /**
     * These option checks default to enabled when no options were given, except the hook flags,
     * which default to false.
     */
    private boolean isTreeEnabled() {
        return options == null || options.isTreeEnabled();
    }

    private boolean isNoteEnabled() {
        return options == null || options.isNoteEnabled();
    }

    private boolean isBranchSyncEnabled() {
        return options == null || options.isBranchSyncEnabled();
    }

    private boolean isRevisionEnabled() {
        return options == null || options.isRevisionEnabled();
    }

    private boolean isDateSyncEnabled() {
        return options == null || options.isDateSyncEnabled();
    }

    private boolean isAuthorEnabled() {
        return options == null || options.isAuthorEnabled();
    }

    private boolean isDateOverrideEnabled() {
        return options == null || options.isDateOverrideEnabled();
    }

    private DateMode getDateMode() {
        return options == null ? DateMode.DEFAULT : options.getDateMode();
    }

    private AuthorMode getAuthorMode() {
        return options == null ? AuthorMode.DEFAULT : options.getAuthorMode();
    }

    @NotNull
    private RevisionScope getRevisionMode() {
        return options == null ? RevisionScope.LATEST_REVISION : options.getRevisionMode();
    }

    private int getRevisionStep() {
        return options == null ? 1 : options.getRevisionStep();
    }

    final boolean areHooksEnabled() {
        return options != null && options.areHooksEnabled();
    }

    final boolean areHooksDisabled() {
        return options != null && options.areHooksDisabled();
    }

    private List<RevisionMapping> getCollectedRevisions() {
        return collected;
    }

}
