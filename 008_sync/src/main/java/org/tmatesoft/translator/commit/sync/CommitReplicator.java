/*
 * Turns the ref changes carried by a source commit into Subversion revisions and records how Git
 * commits map to those revisions. getRevisionOf groups the commit's ref changes by mapped path and
 * merges adjacent mergeable ones. It then folds every deletion into the first non-deletion entry
 * and sends each entry to commitEntry, which builds and runs a CommitBuilder. After each commit it
 * records the new revision per path in pathRevisions, logs commit-to-revision records, stores
 * object locations and moves or deletes the matching Git refs. The instance keeps lastRevision,
 * pathRevisions and the note cache across calls, so one replicator carries state from one commit
 * to the next; a null options object switches on every should* step.
 */
package org.tmatesoft.translator.commit.sync;

import com.miratra.svngitkit.core.errors.CommitFailedException;
import com.miratra.svngitkit.core.errors.OutOfDateException;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.Checks;
import com.miratra.svngitkit.core.internal.ObjectLocation;
import com.miratra.svngitkit.core.internal.PathUtil;
import com.miratra.svngitkit.core.internal.RevisionIndex;
import com.miratra.svngitkit.core.internal.RevisionMapper;
import com.miratra.svngitkit.core.internal.SvnMirror;
import com.miratra.svngitkit.core.internal.TextUtil;
import com.miratra.svngitkit.core.internal.TranslationContext;
import com.miratra.svngitkit.core.internal.layout.Layout;
import com.miratra.svngitkit.core.model.AuthorMode;
import com.miratra.svngitkit.core.model.CommitBuilder;
import com.miratra.svngitkit.core.model.CommitFilter;
import com.miratra.svngitkit.core.model.CommitValidator;
import com.miratra.svngitkit.core.model.DateMode;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.model.GitRef;
import com.miratra.svngitkit.core.model.MappedPath;
import com.miratra.svngitkit.core.model.RangeBound;
import com.miratra.svngitkit.core.model.RefUpdater;
import com.miratra.svngitkit.core.model.RevisionRange;
import com.miratra.svngitkit.core.model.RevisionRecord;
import com.miratra.svngitkit.core.model.RevisionScheme;
import com.miratra.svngitkit.core.model.RevisionSource;
import com.miratra.svngitkit.core.model.RevisionStorage;
import com.miratra.svngitkit.core.model.TreeNode;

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
import org.tmatesoft.translator.commit.AuthorInfo;
import org.tmatesoft.translator.commit.BranchRef;
import org.tmatesoft.translator.commit.change.ChangeData;
import org.tmatesoft.translator.commit.change.ChangeKind;
import org.tmatesoft.translator.config.MetadataMode;
import org.tmatesoft.translator.config.RevisionPropertyProvider;
import org.tmatesoft.translator.config.TranslationOptions;
import org.tmatesoft.translator.config.UrlMapper;
import org.tmatesoft.translator.config.auth.SvnAuthenticator;
import org.tmatesoft.translator.logging.Log;
import org.tmatesoft.translator.refs.RefMapping;
import org.tmatesoft.translator.template.MessageTemplate;
import org.tmatesoft.translator.template.TemplateVariable;

/**
 * One replication session bound to a single Subversion mirror; its mutable fields accumulate
 * across successive getRevisionOf and commitEntry calls, so an instance is not stateless.
 */
public class CommitReplicator {
    /**
     * Default notes ref for a "note" template variable whose argument is null or blank.
     */
    public static final String NOTES_REF = "refs/notes/commits";

    private final TranslationContext context;
    /*package*/ final SvnMirror repository;
    private final RevisionMapper revisionMapper;
    private final UrlMapper urlMapper;
    private final Layout layout;
    /**
     * Handed unchanged to each CommitBuilder.
     */
    private final boolean detectRenames;
    /**
     * When false, commitEntry passes dates through adjustCommitDate, which never lets a commit
     * date fall before the latest revision's svn:date.
     */
    private final boolean preserveDates;
    private final boolean strictMode;
    private final boolean readOnly;
    private final RevisionPropertyProvider propertyProvider;
    private final MessageTemplate messageTemplate;
    /**
     * May be null; when set, applyAuth switches it to each commit's author and openRepository
     * refreshes it before every session.
     */
    private SvnAuthenticator authenticator;
    /**
     * May be null; then every should* check returns true and the mode getters fall back to their
     * defaults.
     */
    private TranslationOptions options;

    /**
     * Passed to CommitBuilder.commit for every entry.
     */
    private final CommitFilter filter;
    /**
     * Path to the latest revision recorded for it by putRevisionMapping; the same map object is
     * handed to every builder, so builders see each other's results.
     */
    private Map pathRevisions;

    /**
     * Starts at -1 and holds the newest revision created by commitEntry; getRevisionNumber uses it
     * only once it is above zero.
     */
    private long lastRevision;

    /**
     * May be null, in which case recordRevision drops records silently.
     */
    private List revisionLog;
    /**
     * Cleared by updateRef whenever a ref is moved to an id the cache contains.
     */
    private final NoteCache noteCache;


    public CommitReplicator(TranslationContext context, SvnMirror repository, Layout layout, UrlMapper urlMapper, RevisionMapper revisionMapper,
                            boolean detectRenames, boolean preserveDates, boolean strictMode, boolean readOnly,
                            RevisionPropertyProvider propertyProvider, MessageTemplate messageTemplate, SvnAuthenticator authenticator, TranslationOptions options, List revisionLog, CommitFilter filter) {
        this.context = context;
        this.repository = repository;
        this.layout = layout;
        this.urlMapper = urlMapper;
        this.revisionMapper = revisionMapper;
        this.detectRenames = detectRenames;
        this.preserveDates = preserveDates;
        this.strictMode = strictMode;
        this.readOnly = readOnly;
        this.propertyProvider = propertyProvider;
        this.messageTemplate = messageTemplate;
        this.authenticator = authenticator;
        this.options = options;
        this.revisionLog = revisionLog;
        this.filter = filter;
        this.pathRevisions = new HashMap();
        this.lastRevision = -1;
        this.noteCache = new NoteCache(context);
    }

    /**
     * A commit that already has a revision yields an empty translation and nothing is committed.
     * Otherwise message, author, date and author info are read once and shared by every entry, so
     * a commit whose ref changes split into several entries produces several revisions with the
     * same metadata.
     */
    public CommitTranslation getRevisionOf(SourceCommit commit) {
        if (commit.getExistingRevision() != null) {
            return new CommitTranslation(commit, Collections.emptyList());
        }

        final String commitMessage = commit.getMessage(urlMapper);
        final String author = commit.getAuthor(layout);
        final java.util.Date date = commit.getDate();
        final AuthorInfo authorInfo = commit.getAuthorInfo();
        // Entries come out grouped by path, with deletions nested under the first non-deletion
        // entry; see createEntries.
        final List changeEntries = toEntries(listCommitsOf(commit));
        final List commitInfos = new ArrayList();

        // syncRepoDate only acts on a repository with no mappings and HEAD at r0; it stamps r0
        // with this commit's date, so adjustCommitDate does not raise the first commit's date to
        // the repository creation time.
        if (shouldCheckRevisions()) {
            syncRepoDate(date);
        }

        for (Object changeEntry : changeEntries) {
            CommitEntry entry = (CommitEntry) changeEntry;
            commitInfos.add(commitEntry(commitMessage, author, date, authorInfo, entry));
        }

        // commitInfos may contain null elements for entries that produced no new revision.
        return new CommitTranslation(commit, commitInfos);
    }

    /**
     * An empty change list gives an immutable empty list and skips partitioning.
     */
    private List toEntries(List list) {
        if (list.size() == 0) {
            return Collections.emptyList();
        }
        List deletions = new ArrayList();
        List nonDeletions = new ArrayList();
        partitionDeletions(list, deletions, nonDeletions);
        return createEntries(deletions, nonDeletions);
    }

    /**
     * When there is at least one non-deletion, all deletions ride as nested changes of the first
     * one and get its revision. Example: [D1, M1, D2, C1] becomes [M1 with nested {D1, D2}, C1].
     * When every change is a deletion, each becomes its own entry and its own commit.
     */
    private List createEntries(List deletions, List nonDeletions) {
        List entries = new ArrayList(nonDeletions.size());
        if (nonDeletions.size() == 0) {
            for (Object deletion : deletions) {
                RefChange aDeletion = (RefChange) deletion;
                entries.add(new CommitEntry(this, aDeletion));
            }
        } else {
            CommitEntry first = new CommitEntry(this, (RefChange) nonDeletions.get(0));
            // Copying into a HashSet drops the order of the deletions and collapses any that
            // compare equal.
            first.setNestedChanges(new HashSet(deletions));
            entries.add(first);
            for (int i = 1; i < nonDeletions.size(); i++) {
                RefChange nonDeletion = (RefChange) nonDeletions.get(i);
                entries.add(new CommitEntry(this, nonDeletion));
            }
        }
        return entries;
    }

    /**
     * Splits by change kind only; each output list keeps the input order.
     */
    private void partitionDeletions(List infos, List deletions, List nonDeletions) {
        for (Object item : infos) {
            RefChange info = (RefChange) item;
            if (info.getChangeData().getKind() == ChangeKind.DELETION) {
                deletions.add(info);
            } else {
                nonDeletions.add(info);
            }
        }
    }

    /**
     * Runs only for a fresh repository; in all other cases the r0 date is left alone.
     */
    private void syncRepoDate(Date date) {
        if (!isEmptyRepository()) {
            return;
        }

        final SVNRepository svnRepo = openRepository();
        // Hooks are switched off on a local FSRepository so the r0 svn:date change does not go
        // through hook scripts.
        if (svnRepo instanceof FSRepository) {
            ((FSRepository) svnRepo).setHooksEnabled(false);
        }

        try {
            // setRevisionDate logs its own failure, so only session errors escape, and the finally
            // block still closes the session.
            setRevisionDate(svnRepo, date);
        } finally {
            svnRepo.closeSession();
        }
    }

    /**
     * Any recorded mapping counts as non-empty even if HEAD is still r0; with no mappings the
     * answer is HEAD == 0. Subversion errors are rethrown wrapped in GitKitException2.
     */
    private boolean isEmptyRepository() {
        try {
            //  let's think that it's not a fresh repository when there're already mappings
            if (repository.getMappedRevisionCount() > 0) {
                return false;
            }

            final SVNRepository svnRepo = openRepository();
            try {
                return svnRepo.getLatestRevision() == 0;
            } finally {
                svnRepo.closeSession();
            }
        } catch (SVNException e) {
            throw GitKitException2.wrap(e);
        }
    }


    /**
     * Credentials are refreshed before each session is opened for writing; the caller owns the
     * returned session and must close it.
     */
    private SVNRepository openRepository() {
        final SVNRepository svnRepo = repository.openSession();

        SvnAuthenticator auth = authenticator;
        if (auth != null) {
            auth.refresh();
            svnRepo.setAuthenticationManager(auth.getAuthenticationManager());
        }
        return svnRepo;
    }

    private void setRevisionDate(SVNRepository svnRepo, Date date) {
        // The date is formatted as an svn:date string. A failure to set the property is only
        // logged, so the repository keeps its original creation date and translation goes on.
        final SVNPropertyValue value = SVNPropertyValue.create(SVNDate.formatDate(date, true));
        try {
            svnRepo.setRevisionPropertyValue(0, "svn:date", value);
        } catch (SVNException e) {
            Log.getInstance().error(e, "Unable to update repository creation date.");
        }
    }

    @SuppressWarnings("FeatureEnvy")
    public SVNCommitInfo commitEntry(String commitMessage, String author, Date date, AuthorInfo authorInfo, CommitEntry entry) {
        //  drop ASCII control characters
        author = removeControlChars(author);
        // Runs before the commit so the pooled connections use the author's credentials.
        applyAuth(context, author);

        if (!preserveDates) {
            // Example: a commit dated 10:00 against a latest revision dated 12:00 is committed at
            // 12:00; one dated 13:00 keeps 13:00.
            date = adjustCommitDate(date);
        }

        // For creations and replacements this is the change data's source path; otherwise it is
        // the branch's own mapping, as chosen by resolveTargetPath.
        MappedPath path = resolveTargetPath(entry.getMainChange());
        // Under METADATA_OF_PARENTS this is the revision recorded for the parent commit, possibly
        // -1; in every other mode it is HEAD.
        long fileRevision = findRevisionOfEntry(entry);
        SVNCommitInfo commitInfo = doCommit(commitMessage, author, date, authorInfo, entry, path, fileRevision);

        // The check reads the source path as of the revision just before the new one, or as of
        // HEAD when nothing was committed. Example: fileRevision 40 and a path last changed at r42
        // throws OutOfDateException. It runs after the commit, so a throw here skips the mapping
        // steps below.
        if (entry.getMainChange().getChangeData().getKind() == ChangeKind.MODIFICATION) {
            MappedPath sourcePath = (MappedPath) Checks.notNull(resolveMappedPath(entry.getMainChange().getBranch()));
            final SVNRepository svnRepo = repository.openSession();
            try {
                SVNDirEntry info = svnRepo.info(sourcePath.getPath(), commitInfo == null ? SVNRevision.HEAD.getNumber() : commitInfo.getNewRevision() - 1);
                checkUpToDate(info, sourcePath, fileRevision);
            } catch (SVNException e) {
                throw GitKitException2.wrap(e);
            } finally {
                svnRepo.closeSession();
            }
        }

        if (commitInfo != null) {
            final long revision = commitInfo.getNewRevision();
            lastRevision = revision;

            MappedPath sourcePath = resolveMappedPath(entry.getMainChange().getBranch());
            // A deleted path no longer exists, so its revision is recorded on the parent instead.
            // For example, deleting "branches/x" at r57 maps "branches" to 57. A deleted root
            // (empty path) is not recorded.
            if (entry.getMainChange().getChangeData().getKind() != ChangeKind.DELETION) {
                if (sourcePath != null) {
                    putRevisionMapping(sourcePath.getPath(), revision);
                }
            } else {
                if (sourcePath != null && sourcePath.getPath().length() > 0) {
                    putRevisionMapping(PathUtil.getParentPath(sourcePath.getPath()), revision);
                }
            }

            // The main change and every nested deletion are all mapped to this same revision.
            setEntryRevision(entry, revision);

            if (shouldWriteProps()) {
                applyChanges(entry);
            }

            if (shouldSyncDates()) {
                // Moves the mirror's last mapped revision forward only when date syncing is
                // enabled.
                setLastMappedRevision(revision);
            }

        } else {

            // With no new revision the commit can only be tied to an existing one, which needs a
            // resolved path and a base revision of at least 0. Example: METADATA_OF_PARENTS with
            // no record for the parent gives -1 and ends here.
            if (path == null || fileRevision < 0) {
                throw new GitKitException2("Commit " + entry.getMainChange().getUpdate().getNewId() + " wasn't translated to any of SVN revisions, so we can't set commit to revision mapping on it");
            }

            // Only the main change is handled on this branch; nested deletions get neither a
            // location nor a ref update.
            storeFileRevision(entry.getMainChange(), path, fileRevision);
            if (shouldWriteProps()) {
                applyChange(entry.getMainChange());
            }
        }

        return commitInfo;
    }

    /**
     * An equal revision passes. A missing entry means the path was deleted; a newer last-changed
     * revision means it was changed after the base revision.
     */
    private void checkUpToDate(SVNDirEntry info, MappedPath path, long requiredRevision) {
        if (info == null || info.getRevision() > requiredRevision) {
            if (info == null) {
                throw new OutOfDateException("'" + path.getPath() + "' is out of date: it has been deleted externally");
            }

            throw new OutOfDateException("'" + path.getPath() + '@' + requiredRevision + "' is out of date: " +
                            "it has been modified externally at r" + info.getRevision() +
                            "; retry the operation once again");
        }
    }

    /**
     * builder.commit must run before getCommitInfo is read. On CommitFailedException the shared
     * Subversion access is reset before the exception is rethrown; other exceptions leave it as it
     * is.
     */
    private SVNCommitInfo doCommit(String commitMessage, String author, Date date, AuthorInfo authorInfo, CommitEntry entry, MappedPath path, long fileRevision) {
        final CommitBuilder builder = buildCommitInfo(commitMessage, author, date, authorInfo, entry, path, fileRevision);
        try {
            builder.commit(filter);
        } catch (CommitFailedException e) {
            context.getSvnAccess().reset();
            throw e;
        }
        return builder.getCommitInfo();
    }

    /**
     * Without an authenticator nothing changes. switchUser reports whether pooled repositories
     * must be disposed; the pool gets the current manager in both cases, after any disposal.
     */
    private void applyAuth(TranslationContext context, String author) {
        SvnAuthenticator auth = authenticator;
        if (auth == null) {
            return;
        }

        boolean disposeRepository = auth.switchUser(author);
        final ISVNAuthenticationManager authManager = auth.getAuthenticationManager();
        final ISVNRepositoryPool repoPool = context.getSvnAccess().getRepositoryPool();
        if (disposeRepository) {
            repoPool.dispose();
        }

        repoPool.setAuthenticationManager(authManager);
    }

    private void setEntryRevision(CommitEntry entry, long revision) {
        mapCommitRevision(entry.getMainChange(), revision);
        Set nested = entry.getNestedChanges();
        if (nested != null) {
            for (Object nestedEntry : nested) {
                mapCommitRevision((RefChange) nestedEntry, revision);
            }
        }
    }

    /**
     * With a new commit id, the revision goes to revision storage (only when note fetching is on),
     * to the object locations and to the revision log. Without one, for example a deleted ref,
     * only a log record with the zero id is written. Branches with no URL mapping are skipped
     * entirely.
     */
    private void mapCommitRevision(RefChange info, long revision) {
        final CommitId objectId = info.getUpdate().getNewId();
        if (objectId != null) {
            String repositoryUrl = repository.getUrl();
            MappedPath path = resolveMappedPath(info.getBranch());
            if (path != null) {
                String refName = path.getRef().getName();

                final RevisionStorage revisionStorage = context.getRevisionStorage();
                if (shouldFetchNotes()) {
                    revisionStorage.addRevision(repositoryUrl, refName, revision, objectId);
                }
                storeFileRevision(info, path, revision);
                recordRevision(refName, revision, objectId);
            }
        } else {
            MappedPath path = resolveMappedPath(info.getBranch());
            if (path != null) {
                recordRevision(path.getRef().getName(), revision, CommitId.zero());
            }
        }
    }

    /**
     * An existing location is never overwritten, so the first revision stored for a commit stays.
     * The tree node is looked up by the mapped path.
     */
    private void storeFileRevision(RefChange info, MappedPath path, long fileRevision) {
        final CommitId commitId = info.getUpdate().getNewId();
        final RevisionStorage revisionStorage = context.getRevisionStorage();
        if (commitId != null && shouldUpdateNotes() && revisionStorage.getLocation(commitId) == null) {
            String repositoryUrl = repository.getUrl();
            TreeNode tree = repository.getStorage().getTreeIndex().getNode(path.getPath());
            revisionStorage.putLocation(commitId, new ObjectLocation(tree, fileRevision, repositoryUrl));
        }
    }

    /**
     * Appends to the shared list passed in at construction, so callers can read the records after
     * the run.
     */
    private void recordRevision(String refName, long revision, CommitId objectId) {
        List revisionLog = getRevisionLog();
        if (revisionLog != null) {
            revisionLog.add(new RevisionRecord(refName, revision, objectId));
        }
    }

    private void applyChanges(CommitEntry entry) {
        applyChange(entry.getMainChange());
        Set nested = entry.getNestedChanges();
        if (nested != null) {
            for (Object nestedEntry : nested) {
                applyChange((RefChange) nestedEntry);
            }
        }
    }

    /**
     * Creation and modification point the mapped ref at the new id. Deletion and replacement first
     * call cleanupCreatedRef, which only acts on CREATE updates; deletion then removes the mapped
     * ref. Any other kind throws IllegalStateException.
     */
    private void applyChange(RefChange info) {
        ChangeData changeData = info.getChangeData();

        switch (changeData.getKind()) {
            case CREATION:
                writeChange(info);
                break;

            case MODIFICATION:
                writeChange(info);
                break;

            case DELETION:
                cleanupCreatedRef(info);
                deleteChange(info);
                break;

            case REPLACEMENT:
                cleanupCreatedRef(info);
                writeChange(info);
                writeChange(info);
                break;

            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Acts only on CREATE updates; the ref found at the current revision is set back to the
     * update's old id.
     */
    private void cleanupCreatedRef(RefChange info) {
        if (!isCreation(info)) {
            return;
        }

        CommitId oldCommitId = getOldObjectId(info);
        GitRef ref = findRefAtRevision(info);
        if (ref != null) {
            updateRef(ref, oldCommitId);
        }
    }

    private boolean isCreation(RefChange info) {
        return info.getUpdate().getType() == UpdateType.CREATE;
    }

    /**
     * Unmapped branches are ignored; the new id passes through Checks.notNull.
     */
    private void writeChange(RefChange info) {
        MappedPath path = resolveMappedPath(info.getBranch());
        if (path != null) {
            updateRef(path.getRef(), getNewObjectId(info));
        }
    }

    private void deleteChange(RefChange info) {
        MappedPath path = resolveMappedPath(info.getBranch());
        if (path != null) {
            deleteRef(path.getRef());
        }
    }

    @SuppressWarnings("FeatureEnvy")
    private CommitId getNewObjectId(RefChange info) {
        return (CommitId) Checks.notNull(info.getUpdate().getNewId());
    }

    @SuppressWarnings("FeatureEnvy")
    private CommitId getOldObjectId(RefChange info) {
        return (CommitId) Checks.notNull(info.getUpdate().getOldId());
    }

    /**
     * Returns null for an unmapped branch; otherwise asks the revision mapper which ref was mapped
     * at that revision.
     */
    private GitRef findRefAtRevision(RefChange info) {
        long revision = getRevisionNumber(info);
        MappedPath path = resolveMappedPath(info.getBranch());
        if (path == null) {
            return null;
        }
        return revisionMapper.findRef(getRevisionIndex(), path, revision);
    }

    private RevisionIndex getRevisionIndex() {
        return repository.getStorage().getRevisionIndex();
    }

    /**
     * Uses lastRevision once a commit has produced one above zero. Before that it falls back to
     * the mirror location of the branch's ref, or 0 when the branch is unmapped. Example:
     * lastRevision -1 with the ref located at r30 gives 30.
     */
    private long getRevisionNumber(RefChange info) {
        if (lastRevision > 0) {
            return lastRevision;
        }

        MappedPath path = resolveMappedPath(info.getBranch());
        if (path == null) {
            return 0;
        }
        return getLocationRevision(path);
    }

    private long getLocationRevision(MappedPath path) {
        return repository.getLocation(path.getRef()).getRevision();
    }

    /**
     * The whole note cache is cleared, not just the one id, when it holds the target id; then the
     * ref is updated through RefUpdater.
     */
    private void updateRef(GitRef ref, CommitId objectId) {
        if (noteCache.contains(objectId)) {
            noteCache.clear();
        }

        RefUpdater.update(context, ref, objectId, true);
    }

    private void deleteRef(GitRef ref) {
        RefUpdater.delete(context, ref);
    }

    private void setLastMappedRevision(long revision) {
        repository.setLastMappedRevision(revision);
    }


    /**
     * The order of paths in the result follows their first appearance in the commit's changes.
     */
    private List listCommitsOf(SourceCommit commit) {
        return groupCommits(commit.getChanges());
    }

    /**
     * Each path group is merged on its own, so changes on different paths never merge.
     */
    private List groupCommits(List commits) {
        List changeInfos = new ArrayList();

        Map map = groupByPath(commits);

        for (Map.Entry e : (Set<Map.Entry>) map.entrySet()) {
            changeInfos.addAll(mergeChanges((List) e.getValue()));
        }
        return changeInfos;
    }

    /**
     * Only neighbours merge, and a merged result may absorb further neighbours. Example: [A, B, C]
     * where A merges with B but the result does not merge with C gives [A+B, C].
     */
    private List mergeChanges(List changeInfos) {
        List merged = new ArrayList();
        RefChange lastChange = null;

        for (Object changeInfo : changeInfos) {
            RefChange info = (RefChange) changeInfo;
            if (lastChange == null) {
                lastChange = info;
            } else if (lastChange.canMerge(info)) {
                lastChange = lastChange.merge(info);
            } else {
                merged.add(lastChange);
                lastChange = info;
            }
        }
        if (lastChange != null) {
            merged.add(lastChange);
        }
        return merged;
    }


    /**
     * Parent and target ids are translated through the context before the builder sees them, and
     * the message is normalised before template expansion. The same pathRevisions map is shared by
     * reference. An up-to-date validator is attached only when options exist and the change is a
     * modification.
     */
    private CommitBuilder buildCommitInfo(String commitMessage, String author, Date date, AuthorInfo authorInfo, CommitEntry entry, MappedPath path, long fileRevision) {
        RefChange topChange = entry.getMainChange();
        CommitDelta commitDelta = topChange.getDelta();
        ChangeData changeData = topChange.getChangeData();

        final CommitBuilder builder = new CommitBuilder(context, repository,
                        getParentId(commitDelta), getTargetId(commitDelta), path, fileRevision);
        MappedPath sourcePath = getSourcePath(topChange);


        boolean replace = changeData.getKind() == ChangeKind.REPLACEMENT;
        if (replace) {
            // Replacing the repository root path would remove the project root, so it is rejected
            // before any commit work.
            if (sourcePath != null && "".equals(sourcePath.getPath())) {
                throw new GitKitException2("Internal error: unable to replace project root URL mapped to " + topChange.getBranch().getDescription());
            }
        }

        builder.setRootCreation(isRootCreation(commitDelta, changeData));
        builder.setDeletion(isDeletion(changeData));

        builder.setSourcePath(sourcePath);
        builder.setReplace(replace); // replace or copy
        builder.setCopyInfo(changeData.getCopyInfo());
        builder.setDetectRenames(detectRenames);


        // Trailing newlines are stripped before the template gets the message, so MESSAGE never
        // ends in a line break.
        commitMessage = stripTrailingNewlines(commitMessage);
        // The branch must map to a path here; its path feeds the PATH template variable and the
        // validator.
        final MappedPath sourceFSPath = (MappedPath) Checks.notNull(resolveMappedPath(topChange.getBranch()));
        builder.setMessage(expandTemplate(commitMessage, authorInfo, author, sourceFSPath));

        // Author and author mode are set only when path mapping is on; otherwise the builder keeps
        // its own author settings.
        if (shouldMapPaths()) {
            builder.setAuthor(author);
            builder.setAuthorMode(getAuthorMode());
        }
        if (shouldUseDates()) {
            builder.setDate(date);
            builder.setDateMode(getDateMode());
        }

        builder.setPathChanges(topChange.getPathChanges());
        builder.setNestedPaths(collectParentPaths(entry));
        builder.setRevisionSource(createRevisionSource());
        builder.setRevisionProperties(buildRevisionProps(authorInfo, author));

        builder.setRecordMapping(true);
        builder.setCreateParents(true);
        builder.setWritable(!readOnly);
        builder.setStrict(strictMode);

        builder.setKeepLocks(false);
        // With null options no validation happens at all, even for modifications, which differs
        // from the should* defaults.
        builder.setValidator(options == null ? CommitValidator.NONE :
                        changeData.getKind() == ChangeKind.MODIFICATION ?
                            new UpToDateValidator(this, commitDelta.getTargetId(), sourceFSPath, fileRevision) :
                            CommitValidator.NONE);

        // getRevisionScheme returns 1 when options are null.
        builder.setRevisionScheme(RevisionScheme.fromValue(getRevisionScheme()));
        builder.setPathRevisions(pathRevisions);

        return builder;
    }

    /**
     * Only METADATA_OF_PARENTS looks at the parent commit; every other mode, including the default
     * LATEST_REVISION, uses HEAD.
     */
    private long findRevisionOfEntry(CommitEntry entry) {
        MetadataMode metadataMode = getMetadataMode();
        switch (metadataMode) {
            case METADATA_OF_PARENTS:
                return getCommitRevision(entry);
            default:
                return getDefaultRevision();
        }
    }

    /**
     * A change with no old id, such as a ref creation, has no parent to look up and falls back to
     * HEAD.
     */
    private long getCommitRevision(CommitEntry entry) {
        RefChange change = entry.getMainChange();
        CommitId oldCommitId = change.getUpdate().getOldId();
        if (oldCommitId != null) {
            return findRevisionByNote(change, oldCommitId);
        }
        return getDefaultRevision();
    }

    /**
     * Scans every record of the target ref over the full range and keeps the highest revision
     * whose commit id equals the old id. Example: records at r10 and r15 for that id give 15. With
     * no match it uses the stored object location, and returns -1 when neither exists or the
     * change has no target path.
     */
    private long findRevisionByNote(RefChange change, CommitId oldCommitId) {
        MappedPath mapping = resolveTargetPath(change);
        if (mapping != null) {
            long commitFileRevision = -1;
            List records = context.getRevisionStorage().findRevisions(repository.getUrl(), mapping.getRef().getName(),
                    new RevisionRange(0L, RangeBound.INCLUSIVE, Long.MAX_VALUE, RangeBound.INCLUSIVE, Long.MAX_VALUE));
            for (Object item : records) {
                RevisionRecord record = (RevisionRecord) item;
                if (record.getCommitId().equals(oldCommitId)) {
                    if (commitFileRevision < record.getRevision()) {
                        commitFileRevision = record.getRevision();
                    }
                }
            }
            if (commitFileRevision == -1) {
                //  fall back to the stored location of the commit
                final ObjectLocation location = context.getRevisionStorage().getLocation(oldCommitId);
                if (location != null) {
                    commitFileRevision = location.getRevision();
                }
            }
            return commitFileRevision;
        }
        return -1;
    }

    /**
     * Every CRLF, lone CR and LF becomes LF, then all trailing LFs are removed. Example:
     * "fix\r\nmore\r\n\r\n" becomes "fix\nmore".
     */
    private static String stripTrailingNewlines(String s) {
        s = TextUtil.normalize(s);
        s = NEWLINE_PATTERN.matcher(s).replaceAll("\n");
        while (s.endsWith("\n")) {
            s = s.substring(0, s.length() - "\n".length());
        }
        return s;
    }

    private String removeControlChars(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder b = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!SVNEncodingUtil.isASCIIControlChar(c)) {
                b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Returns the later of the commit date and the latest revision's svn:date; equal dates return
     * the latest date. A null date, or a repository with no svn:date on HEAD, leaves the date
     * unchanged.
     */
    private Date adjustCommitDate(Date date) {
        if (preserveDates) {
            return date;
        }

        if (date == null) {
            return null;
        }

        final Date latestDate = getRepositoryDate();
        if (latestDate == null) {
            return date;
        }

        boolean isAfterLatest = date.compareTo(latestDate) > 0;
        return isAfterLatest ? date : latestDate;
    }

    /**
     * Without a template, the message passes through untouched. SVN_AUTHOR receives the author
     * name passed by buildCommitInfo. Fixed
     * variables are put after the notes, so they win on any equal key.
     */
    private String expandTemplate(String commitMessage, AuthorInfo authorInfo, String author, MappedPath path) {
        if (messageTemplate == null) {
            return commitMessage;
        }

        final Map variables = new HashMap();

        // Notes and author variables are filled only when author info exists; without it only
        // PATH, MESSAGE and SVN_AUTHOR are set.
        if (authorInfo != null) {
            variables.putAll(fetchNotes(authorInfo.getCommitId()));
            variables.put(MessageTemplate.COMMIT_ID, authorInfo.getCommitId());
            variables.put(MessageTemplate.AUTHOR_NAME, authorInfo.getName());
            variables.put(MessageTemplate.AUTHOR_EMAIL, authorInfo.getEmail());
            variables.put(MessageTemplate.AUTHOR_DATE, authorInfo.getDate());
        }
        if (path != null) {
            variables.put(MessageTemplate.PATH, path.getPath());
        }

        variables.put(MessageTemplate.MESSAGE, commitMessage);
        variables.put(MessageTemplate.SVN_AUTHOR, author);

        return messageTemplate.expand(variables);
    }

    /**
     * Collects the template's variables of type "note" (case-insensitive) together with their
     * refs, then reads each note with one shared RevWalk that is always closed. The result is
     * keyed by the TemplateVariable object, and a value is null when a note is missing or
     * unreadable. With no note variables it returns at once without opening a walk.
     */
    private Map fetchNotes(CommitId commitId) {
        if (commitId == null || messageTemplate == null) {
            return Collections.emptyMap();
        }
        Map notes = new HashMap();

        Set properties = messageTemplate.getVariables();
        for (Object item : properties) {
            TemplateVariable property = (TemplateVariable) item;
            if ("note".equalsIgnoreCase(property.getType())) {
                String refName = property.getArgument();
                if (refName == null || refName.trim().isEmpty()) {
                    refName = NOTES_REF;
                }
                notes.put(property, refName);
            }
        }

        if (notes.isEmpty()) {
            return Collections.emptyMap();
        }

        Map values = new HashMap(notes.size());

        RevWalk walk = new RevWalk(context.getGitRepository());
        try {
            for (Object property : notes.entrySet()) {
                Map.Entry e = (Map.Entry) property;
                values.put(e.getKey(), readNote(walk, (String) e.getValue(), commitId));
            }
        } finally {
            walk.close();
        }

        return values;
    }

    /**
     * Configured note-ref rules take precedence over the repository's actual ref, and the first
     * rule whose ref equals the name wins. Returns null, after a warning, when the ref cannot be
     * resolved.
     */
    private ObjectId resolveNoteRef(String noteRef, CommitId commitId) {

        GitRef noteGitRef = GitRef.fromName(noteRef);

        if (options != null && options.getNoteRefRules() != null) {
            final List<RefMapping> rules = options.getNoteRefRules();
            for (RefMapping rule : rules) {
                if (rule.getRef().equals(noteGitRef)) {
                    return rule.getTarget().toObjectId();
                }
            }
        }

        CommitId noteCommitId = context.resolveRef(noteGitRef);
        if (noteCommitId == null) {
            Log.getInstance().warning("Failed to resolve ref '%s' while fetching commit notes for commit %s",
                    noteRef, commitId);
            return null;
        }

        return noteCommitId.toObjectId();
    }

    /**
     * Any failure, including an unresolvable note ref, is logged and yields null, so template
     * expansion never fails because of notes. Note bytes are decoded as UTF-8, and
     * Integer.MAX_VALUE puts no practical size limit on the cached read.
     */
    private String readNote(RevWalk walk, String noteRef, CommitId commitId) {
        try {
            RevCommit noteCommit = walk.parseCommit(resolveNoteRef(noteRef, commitId));
            NoteMap noteMap = NoteMap.read(walk.getObjectReader(), noteCommit);
            if (!noteMap.contains(commitId.toObjectId())) {
                return null;
            }

            byte[] bytes = noteMap.getCachedBytes(commitId.toObjectId(), Integer.MAX_VALUE);
            if (bytes == null) {
                return null;
            }

            try {
                return new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return new String(bytes);
            }
        } catch (Throwable th) {
            Log.getInstance().error(th, "Failed to fetch a note for commit %s", commitId);
            return null;
        }
    }

    /**
     * Returns an empty property set when no provider is configured; otherwise the provider's
     * properties are copied in.
     */
    private SVNProperties buildRevisionProps(AuthorInfo authorInfo, String author) {
        final SVNProperties props = new SVNProperties();

        if (propertyProvider != null) {
            props.putAll(SVNProperties.wrap(propertyProvider.getProperties(authorInfo, author)));

        }

        return props;
    }

    /**
     * Null stays null and the zero id stays zero; any other id is translated by the context.
     */
    private CommitId getParentId(CommitDelta commitDelta) {
        CommitId parentId = commitDelta.getParentId();
        if (parentId == null) {
            return null;
        }

        if (parentId.equals(CommitId.zero())) {
            return CommitId.zero();
        }

        return context.mapCommitId(parentId);
    }

    /**
     * Like getParentId but without a null check, so the delta's target id must be present.
     */
    private CommitId getTargetId(CommitDelta commitDelta) {
        CommitId targetId = commitDelta.getTargetId();
        if (targetId.equals(CommitId.zero())) {
            return CommitId.zero();
        }

        return context.mapCommitId(targetId);
    }

    /**
     * Root creation needs both a creating kind (creation or replacement) and the ROOT delta,
     * compared by identity.
     */
    private boolean isRootCreation(CommitDelta commitDelta, ChangeData changeData) {
        return (changeData.getKind() == ChangeKind.CREATION || changeData.getKind() == ChangeKind.REPLACEMENT) && commitDelta == CommitDelta.ROOT;
    }

    private boolean isDeletion(ChangeData changeData) {
        return changeData.getKind() == ChangeKind.DELETION;
    }

    private long getDefaultRevision() {
        return repository.getHeadRevision();
    }

    /**
     * This is the mirror image of getSourcePath: for creation and replacement the target is the
     * change data's source path, and for other kinds it is the branch's own mapping.
     */
    private MappedPath resolveTargetPath(RefChange info) {
        ChangeData changeData = info.getChangeData();
        switch (changeData.getKind()) {
            case CREATION:
            case REPLACEMENT:
                return changeData.getSourcePath();
            case MODIFICATION:
            case DELETION:
            default:
                return resolveMappedPath(info.getBranch());
        }
    }

    @SuppressWarnings("FeatureEnvy")
    private MappedPath getSourcePath(RefChange info) {
        ChangeData changeData = info.getChangeData();
        switch (changeData.getKind()) {
            case CREATION:
            case REPLACEMENT:
                return resolveMappedPath(info.getBranch());
            case MODIFICATION:
            case DELETION:
            default:
                return changeData.getSourcePath();
        }
    }

    /**
     * Returns null rather than an empty set when there are no nested changes; paths of unmapped
     * nested branches are left out.
     */
    private Set collectParentPaths(CommitEntry entry) {
        Set nested = entry.getNestedChanges();
        if (nested == null || nested.size() == 0) {
            return null;
        }

        Set paths = new HashSet(nested.size());
        for (Object nestedEntry : nested) {
            RefChange info = (RefChange) nestedEntry;
            MappedPath path = resolveMappedPath(info.getBranch());
            if (path != null) {
                paths.add(path.getPath());
            }
        }
        return paths;
    }

    /**
     * Keeps first-seen order of paths, and changes whose branch has no mapping are grouped
     * together under a null key.
     */
    private Map groupByPath(List commits) {
        Map changesByPath = new LinkedHashMap();
        for (Object commit : commits) {
            RefChange change = (RefChange) commit;
            MappedPath path = resolveMappedPath(change.getBranch());
            List changes = (List) changesByPath.get(path);
            if (changes == null) {
                changes = new ArrayList();
                changesByPath.put(path, changes);
            }

            changes.add(change);
        }

        return changesByPath;
    }

    /**
     * Two steps, either of which can give null: the branch name is mapped as a URL, then the
     * mapped path is resolved through the mapper's path resolver.
     */
    private MappedPath resolveMappedPath(BranchRef branch) {
        if (branch == null) {
            return null;
        }
        String fullUrl = branch.getName();
        MappedPath path = urlMapper.map(fullUrl);
        if (path == null) {
            return null;
        }

        return urlMapper.getPathResolver().resolve(path.getPath());
    }

    private RevisionSource createRevisionSource() {
        return new ReplicatorRevisionSource(this);
    }

    /**
     * Uses a read session that is always closed; Subversion errors are rethrown wrapped in
     * GitKitException2.
     */
    private Date getRepositoryDate() {
        final SVNRepository svnRepo = repository.openReadSession();
        try {
            return readRepositoryDate(svnRepo);
        } catch (SVNException e) {
            throw GitKitException2.wrap(e);
        } finally {
            svnRepo.closeSession();
        }
    }

    /**
     * Reads the svn:date of the latest revision and returns null when that property is absent.
     */
    public static Date readRepositoryDate(final SVNRepository repository) throws SVNException {
        final long latestRevision = repository.getLatestRevision();
        final SVNProperties revisionProperties = repository.getRevisionProperties(latestRevision, null);

        final String revisionDate = revisionProperties.getStringValue("svn:date");
        if (revisionDate == null) {
            return null;
        }

        return SVNDate.parseDate(revisionDate);
    }

    /**
     * A later revision for the same path replaces the earlier one.
     */
    public void putRevisionMapping(String path, long revision) {
        pathRevisions.put(path, revision);
    }

    /**
     * Each should* check returns true when options are null, so an unconfigured replicator
     * performs every optional step.
     */
    private boolean shouldUpdateNotes() {
        return options == null || options.shouldUpdateNotes();
    }

    private boolean shouldFetchNotes() {
        return options == null || options.shouldFetchNotes();
    }

    private boolean shouldWriteProps() {
        return options == null || options.shouldWriteProps();
    }

    private boolean shouldSyncDates() {
        return options == null || options.shouldSyncDates();
    }

    private boolean shouldCheckRevisions() {
        return options == null || options.shouldCheckRevisions();
    }

    private boolean shouldMapPaths() {
        return options == null || options.shouldMapPaths();
    }

    private boolean shouldUseDates() {
        return options == null || options.shouldUseDates();
    }

    /**
     * Without options the mode getters fall back to DEFAULT modes, LATEST_REVISION metadata and
     * revision scheme 1.
     */
    private DateMode getDateMode() {
        return options == null ? DateMode.DEFAULT : options.getDateMode();
    }

    private AuthorMode getAuthorMode() {
        return options == null ? AuthorMode.DEFAULT : options.getAuthorMode();
    }

    private MetadataMode getMetadataMode() {
        return options == null ? MetadataMode.LATEST_REVISION : options.getMetadataMode();
    }

    private int getRevisionScheme() {
        return options == null ? 1 : options.getRevisionScheme();
    }

    /*package*/ final boolean isPreserved() {
        // Unlike the should* checks, this and isMerged return false when options are null.
        return options != null && options.isPreserved();
    }

    /*package*/ final boolean isMerged() {
        return options != null && options.isMerged();
    }

    private List getRevisionLog() {
        return revisionLog;
    }

    /**
     * Matches each kind of line break so stripTrailingNewlines can rewrite them all as LF.
     */
    private static final Pattern NEWLINE_PATTERN = Pattern.compile("(\r\n|\r|\n|\n\r)");
}
