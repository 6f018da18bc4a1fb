/*
 * Keeps a record of which Git commit matches which SVN revision and branch path, stored as JGit
 * notes on a chain of metadata commits under refs/svn/map. Each stored mapping adds a note keyed
 * by the Git commit id, with the text "r<revision> <path>". It then writes a new note tree and a
 * new metadata commit on top of the current tip, moves the ref, and notifies the hook policy.
 * Lookups read the note tree of the current tip. resetToRevision, forEachMapping and
 * rebuildMetadataRef walk the metadata commits and recover each commit's mapping by comparing its
 * notes with those of the next commit yielded. Once refreshExpected has been called, every read
 * and ref update checks that the ref still points at the commit this instance last saw or wrote.
 * The SVN root path, root location and branch path come from the single public remote on first use
 * and are then cached.
 */
package org.tmatesoft.translator.hook2;

import org.tmatesoft.translator.chook.RepositoryKey;

import org.tmatesoft.translator.chook.SyncDirection;
import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RefTarget;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.model.MappingRecord;
import com.miratra.svngitkit.core.internal.CommitBuilders;
import com.miratra.svngitkit.core.internal.EditSession;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Metadata;
import com.miratra.svngitkit.core.internal.RemoteInfo;
import com.miratra.svngitkit.core.internal.Resources;
import com.miratra.svngitkit.core.internal.cursor.EntryIterator;
import org.tmatesoft.translator.chook.WorkspaceLayout;
import org.tmatesoft.translator.hook.CommitRecord;
import org.tmatesoft.translator.repository.RefUpdateResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import org.eclipse.jgit.errors.CorruptObjectException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.notes.Note;
import org.eclipse.jgit.notes.NoteMap;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.jgit.util.SystemReader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.util.Version;

public class NoteMappingStore extends EditSession {

    /**
     * Ref whose commit chain holds the mapping notes; every instance uses it, because the
     * constructor copies it into ref.
     */
    public static final Ref2 MAPPING_REF = Ref2.fromName("refs/svn/map");

    private static final String AUTHOR_NAME = "subgit";
    private static final String SUPPORT_EMAIL = "support@translator.example";
    /**
     * Start of the message line that trailerFor writes and parseDirection looks for; the prefix
     * must match exactly, while the value after it is compared ignoring case.
     */
    private static final String TRANSLATED_FROM_PREFIX = "Translated-from: ";
    /**
     * Reflog texts built from Version's readable name; updateRef uses the deleted text when the
     * new commit is null, which resetToRevision passes when no metadata commit is old enough.
     */
    private static final String UPDATED_MESSAGE = Version.getInstance().getReadableName() + " commit mappings were updated";
    private static final String DELETED_MESSAGE = Version.getInstance().getReadableName() + " commit mappings were deleted";

    private final RepositoryKey config;
    private final WorkspaceLayout mappingOptions;
    private final Ref2 ref;
    /**
     * Passed to RefUpdater.setCleanLocks on every ref update.
     */
    private final boolean enabled;
    /**
     * Receives a MappingEvent after each stored mapping; policyOrDefault falls back to
     * HookOptions.DEFAULT when this is null.
     */
    private final HookOptions policy;
    /**
     * Tip of the mapping ref that this instance last saw or wrote. Null means no tracking: every
     * check passes and updates leave it null. CommitId.zero() means the ref is expected not to
     * exist. refreshExpected starts tracking, and updateRef advances the value after each
     * successful write.
     */
    private CommitId expectedCommit;
    /**
     * Lazily filled caches, each set once from the single public remote on first use and then
     * reused for the life of the instance.
     */
    private String repositoryRoot;
    private RepositoryLocation svnRootLocation;
    private String svnBranch;

    /**
     * Builds the metadata commit message. GIT_TO_SVN gives "Translated-from: GIT" and every other
     * direction gives "Translated-from: SVN", which parseDirection maps back to the same two
     * directions.
     */
    public static String trailerFor(SyncDirection direction) {
        final String value = direction == SyncDirection.GIT_TO_SVN ? "GIT" : "SVN";
        return TRANSLATED_FROM_PREFIX + value;
    }

    @Nullable
    public static SyncDirection parseDirection(String message) {
        if (message == null) {
            return null;
        }
        final String trimmed = message.trim();
        if ("".equals(trimmed)) {
            return null;
        }

        BufferedReader reader = new BufferedReader(new StringReader(trimmed));
        while (true) {
            String line;
            try {
                line = reader.readLine();
            } catch (IOException e) {
                // reading from a string is not expected to fail
                line = null;
            }
            // End of input reached without a recognised trailer.
            if (line == null) {
                return null;
            }
            final String trimmedLine = line.trim();
            if (trimmedLine.length() == 0) {
                continue;
            }
            if (!trimmedLine.startsWith(TRANSLATED_FROM_PREFIX)) {
                continue;
            }
            final String value = trimmedLine.substring(TRANSLATED_FROM_PREFIX.length()).trim();
            if ("git".equalsIgnoreCase(value)) {
                return SyncDirection.GIT_TO_SVN;
            } else if ("svn".equalsIgnoreCase(value)) {
                return SyncDirection.SVN_TO_GIT;
            }
        }
    }

    /**
     * The ref is always MAPPING_REF, and expectedCommit starts null, so no concurrency check
     * applies until refreshExpected is called.
     */
    public NoteMappingStore(@NotNull GitSvnRepository context,
                            @NotNull RepositoryKey config,
                            @NotNull WorkspaceLayout mappingOptions,
                            boolean enabled,
                            @NotNull HookOptions policy) {
        super(context);

        this.config = config;
        this.mappingOptions = mappingOptions;
        this.ref = NoteMappingStore.MAPPING_REF;
        this.enabled = enabled;
        this.policy = policy;

        expectedCommit = null;
    }

    @NotNull
    private HookOptions policyOrDefault() {
        return policy == null ? HookOptions.DEFAULT : policy;
    }

    @NotNull
    private RemoteInfo requirePublicRemote() {
        final Collection<RemoteInfo> remotes = getContext().getRemoteConfig().getVisibleRemotes();
        if (remotes.size() != 1) {
            throw new GitKitException2("Metadata storage supports single remote, but the number of public remotes is " + remotes.size());
        }

        return firstRemote(remotes);
    }

    @NotNull
    private RemoteInfo firstRemote(@NotNull Collection<RemoteInfo> remotes) {
        Iterator<RemoteInfo> iterator = remotes.iterator();
        // The size check in requirePublicRemote already rules out an empty collection before this
        // assertion is reached.
        Log.require(iterator.hasNext());
        return iterator.next();
    }

    /**
     * Sends the Git directory path together with the mapping details to the policy's onChange;
     * storeMappingFor calls this only after the ref has been moved.
     */
    private void fireMappingEvent(SyncDirection direction, MappingRecord mapping, String branch, long revision, CommitId commitHash) {
        policyOrDefault().onChange(new MappingEvent(
                getContext().getLayout().getGitDir().getPath(),
                direction,
                mapping,
                branch,
                revision,
                commitHash));
    }

    @NotNull
    private Ref2 getRef() {
        return ref;
    }

    /**
     * Returns the current tip of the mapping ref, or null when the ref does not exist, after
     * checking it against expectedCommit. Every reader and writer starts here, so a ref moved by
     * another process is detected before anything is read from it or built on it.
     */
    private CommitId currentMetadataCommit() {
        final CommitId metadataCommit = getContext().findCommitIdOrNull(getRef());
        if (!isExpected(metadataCommit)) {
            throw unexpectedUpdateError(metadataCommit);
        }
        return metadataCommit;
    }

    /**
     * Starts optimistic tracking. It records the ref tip, or CommitId.zero() when the ref is
     * missing, so later reads and updateRef require the ref to still be in that state.
     */
    public void refreshExpected() {
        CommitId actual = getContext().findCommitIdOrNull(ref);
        if (actual == null) {
            expectedCommit = CommitId.zero();
        } else {
            expectedCommit = actual;
        }
    }

    private boolean isExpected(CommitId commit) {
        // nothing is expected until refreshExpected() has been called
        if (expectedCommit == null) {
            return true;
        }
        // A missing ref matches only when the ref was also missing when refreshExpected ran.
        if (commit == null) {
            return expectedCommit.equals(CommitId.zero());
        }

        return commit.equals(expectedCommit);
    }

    private GitKitException2 unexpectedUpdateError(CommitId actual) {
        // A null actual id is reported as the zero id, so the message shows both sides even when
        // the ref has been deleted.
        if (actual == null) {
            actual = CommitId.zero();
        }
        String message = "Ref " + ref.getName() + " was unexpectedly updated by another process:"
                + "\n  expected commit: " + expectedCommit.toString()
                + ", actual commit: " + actual.toString();
        return new GitKitException2(message);
    }

    @Override
    @Nullable
    public Metadata findRef(@NotNull CommitId gitCommit) {
        final CommitId mappingTree = currentMappingTree();
        if (mappingTree == null) {
            return null;
        }
        return readMappingFrom(gitCommit, mappingTree);
    }

    @Nullable
    private CommitId currentMappingTree() {
        final CommitId metadataCommit = currentMetadataCommit();
        if (metadataCommit == null) {
            return null;
        }
        final CommitId mappingTree = CommitId.ofNonZero(getContext().parseCommit(metadataCommit).getTree());
        if (mappingTree == null) {
            return null;
        }
        return mappingTree;
    }

    @Override
    @NotNull
    public CommitId createCommit(@NotNull CommitBuilder commitBuilder, String path, @NotNull Metadata mapping) {
        commitBuilder.setMessage(path);
        final CommitId commitCommitHash = getContext().insertCommit(commitBuilder);
        storeMappingFor(commitCommitHash, mapping, SyncDirection.SVN_TO_GIT);
        return commitCommitHash;
    }

    @Override
    public void setRef(@NotNull CommitId commit, @NotNull Metadata mapping) {
        storeMappingFor(commit, mapping, SyncDirection.GIT_TO_SVN);
    }

    /**
     * Order matters. The tip is read and checked first, the new note tree is built on the tip's
     * tree, the new metadata commit takes the tip as parent, and updateRef then moves the ref, so
     * each call appends exactly one commit to the chain. A second mapping for the same Git commit
     * replaces its note but still adds a commit. The event fires last, and only after the ref
     * update succeeded.
     */
    public void storeMappingFor(@NotNull CommitId gitCommit, @NotNull Metadata mapping, @NotNull SyncDirection direction) {
        final CommitId metadataCommit = currentMetadataCommit();

        final CommitId mappingTree;
        final RevCommit metadataRevCommit;
        if (metadataCommit == null) {
            metadataRevCommit = null;
            mappingTree = null;
        } else {
            metadataRevCommit = getContext().parseCommit(metadataCommit);
            mappingTree = CommitId.ofNonZero(metadataRevCommit.getTree());
        }

        // metadataString, called inside writeMappingTree, already throws when the mapping has no
        // branch for the remote, so nothing is written for such a mapping.
        final CommitId metadataSubtree = writeMappingTree(getContext(), gitCommit, mappingTree, mapping);
        writeMetadataCommit(getContext(), metadataRevCommit, metadataSubtree, direction);

        long svnRevision = mapping.getRevision();
        // Repeats the branch lookup from metadataString to get the SVN path and the Git ref name
        // for the event.
        BranchBinding branch = Log.requireNonNullWithMessage(mapping.getAuthor(requirePublicRemote()), "Unknown mapping");

        MappingRecord mappingRecord = new MappingRecord(branch.getSvnPath(), svnRevision, gitCommit);
        fireMappingEvent(direction, mappingRecord, branch.getGitReference().getName(), svnRevision, gitCommit);
    }

    @Override
    public RefTarget findEntry(String path, @NotNull Ref2 refName, long svnRevision, @NotNull CommitId git) {
        return super.findEntry(path, refName, svnRevision, git);
    }

    @NotNull
    private CommitId writeMappingTree(@NotNull GitSvnRepository context,
                                        @NotNull CommitId gitCommit,
                                        @Nullable CommitId parentCommit,
                                        @NotNull Metadata mapping) {
        // parentCommit holds a tree id here, since storeMappingFor passes the tip's tree. The note
        // map is loaded from it, or started empty for the first mapping.
        final ObjectReader reader = context.getRepository().newObjectReader();
        ObjectInserter inserter;
        try {
            inserter = context.getRepository().newObjectInserter();
        } catch (IllegalArgumentException e) {
            throw GitKitException2.wrap(e);
        }

        try {
            NoteMap noteMap;
            if (parentCommit != null) {
                noteMap = NoteMap.readTree(reader, parentCommit.toObjectId());
            } else {
                noteMap = NoteMap.newEmptyMap();
            }

            ObjectId noteId = gitCommit.toObjectId();
            // NoteMap.set with a String stores the text as a new blob through the inserter and
            // replaces any earlier note for the same commit id.
            noteMap.set(noteId, metadataString(mapping), inserter);

            // writeTree stores the whole note tree through the inserter; the returned tree id is
            // what the new metadata commit points to.
            final ObjectId treeId = noteMap.writeTree(inserter);
            return CommitId.of(treeId);
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        } finally {
            Resources.closeQuietly(reader);
            Resources.close(inserter);
        }
    }

    @Nullable
    private Metadata readMappingFrom(@NotNull CommitId gitCommitHash, @Nullable CommitId metadataTreeCommit) {
        final ObjectReader reader = getContext().getRepository().newObjectReader();

        ObjectInserter inserter;
        try {
            inserter = getContext().getRepository().newObjectInserter();
        } catch (IllegalArgumentException e) {
            throw GitKitException2.wrap(e);
        }
        try {
            if (metadataTreeCommit == null) {
                return null;
            }
            final NoteMap noteMap = NoteMap.readTree(reader, metadataTreeCommit.toObjectId());
            if (noteMap == null) {
                return null;
            }
            final ObjectId dataId = noteMap.get(gitCommitHash.toObjectId());
            if (dataId == null || !reader.has(dataId)) {
                return null;
            }
            byte[] metadataStringBytes = reader.open(dataId).getBytes();

            String metaDataString = new String(metadataStringBytes, Constants.CHARACTER_ENCODING);
            return parseMetadata(metaDataString);
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        } finally {
            Resources.closeQuietly(reader);
            Resources.close(inserter);
        }
    }

    @NotNull
    private String metadataString(@NotNull Metadata mapping) {
        long revision = mapping.getRevision();

        final RemoteInfo remote = requirePublicRemote();

        BranchBinding branch = mapping.getAuthor(remote);
        if (branch == null) {
            throw new GitKitException2("Failed to add metadata for revision " + mapping.getRevision() + ":\n  unable to map a branch for URL: " + mapping.getRootUrl());
        }
        final RepositoryLocation svnBranchLocation = remote.getUrl().appendPathWithFlag(branch.getSvnPath(), false);
        final String rootPath = getRepositoryRootPath();
        String pathToMapping = svnBranchLocation.getPath();
        // The leading slash is stripped so the path lines up with the cached root path, which is
        // stored without one.
        if (pathToMapping.startsWith("/")) {
            pathToMapping = pathToMapping.substring("/".length());
        }
        // This relies on the branch path starting with the root path; both have had their leading
        // slash removed, so the lengths line up.
        String relativePathToMapping = pathToMapping.substring(rootPath.length());
        if (relativePathToMapping.startsWith("/")) {
            relativePathToMapping = relativePathToMapping.substring("/".length());
        }
        return "r" + revision + " " + relativePathToMapping;
    }

    /**
     * Opens an SVN session on the remote only on the first call, asks it for the repository root,
     * and caches that path without its leading slash. The session is closed even when the request
     * fails, and the SVNException is wrapped in GitKitException2.
     */
    private String getRepositoryRootPath() {
        if (repositoryRoot == null) {
            final RemoteInfo remote = requirePublicRemote();
            final SVNRepository repository = getContext().getFetchState(remote).openRepository();
            try {
                SVNURL rootUrl = repository.getRepositoryRoot(true);
                repositoryRoot = rootUrl.getPath();
                if (repositoryRoot.startsWith("/")) {
                    repositoryRoot = repositoryRoot.substring("/".length());
                }
            } catch (SVNException e) {
                throw GitKitException2.wrap(e);
            } finally {
                repository.closeSession();
            }
        }
        return repositoryRoot;
    }

    /**
     * Cached root location from the remote's fetch state; parseMetadata resolves stored relative
     * paths against it.
     */
    private RepositoryLocation getSvnRootLocation() {
        if (svnRootLocation == null) {
            final RemoteInfo remote = requirePublicRemote();
            svnRootLocation = getContext().getFetchState(remote).getRootUrl();
        }
        return svnRootLocation;
    }

    /**
     * Cached result of the fetch state's resolveUuid(true), which parseMetadata passes as the
     * third Metadata argument.
     */
    private String getSvnBranchPath() {
        if (svnBranch == null) {
            final RemoteInfo remote = requirePublicRemote();
            svnBranch = getContext().getFetchState(remote).resolveUuid(true);
        }
        return svnBranch;
    }

    @NotNull
    private Metadata parseMetadata(@NotNull String metadataString) {
        int separatorIndex = metadataString.indexOf(' ');
        // A space at index 0 would leave no characters for the revision.
        if (separatorIndex == -1 || separatorIndex == 0) {
            throwBadMetadata(metadataString);
        }
        String path = metadataString.substring(separatorIndex + 1);

        String revision = metadataString.substring("r".length(), separatorIndex);
        long revisionNumber = -1;
        try {
            revisionNumber = Long.parseLong(revision);
        } catch (NumberFormatException e) {
            throwBadMetadata(metadataString);
        }

        if (revisionNumber < 0) {
            throwBadMetadata(metadataString);
        }
        RepositoryLocation svnRootLocation = getSvnRootLocation();
        return new Metadata(svnRootLocation.appendPath(path), revisionNumber, getSvnBranchPath());
    }

    /**
     * Always throws, so parseMetadata never continues past a failed check.
     */
    private void throwBadMetadata(@NotNull String metadataString) {
        throw new PatternException("Bad metadata string " + metadataString + "; the format should be \"r<revision> <path>\"");
    }

    /**
     * Inserts the metadata commit and moves the ref to it in one step; the ref update is where a
     * concurrent change is caught.
     */
    private void writeMetadataCommit(@NotNull GitSvnRepository context, @Nullable RevCommit parentCommit, @NotNull CommitId metadataSubtree, SyncDirection direction) {
        updateRef(context.insertCommit(buildMetadataCommit(parentCommit, metadataSubtree, direction)));
    }

    @NotNull
    private CommitBuilder buildMetadataCommit(@Nullable RevCommit parentCommit, @NotNull CommitId metadataSubtree, SyncDirection direction) {
        final CommitBuilder builder = new CommitBuilder();
        PersonIdent ident = committerIdent();
        builder.setAuthor(ident);
        builder.setCommitter(ident);
        builder.setTreeId(metadataSubtree.toObjectId());
        builder.setMessage(trailerFor(direction));
        builder.setEncoding("UTF-8");
        if (parentCommit != null) {
            // copy() turns the RevCommit into a plain ObjectId for the builder.
            builder.setParentId(parentCommit.copy());
        }
        return builder;
    }

    /**
     * Moves the mapping ref to newCommit, or deletes it when newCommit is null. It passes
     * expectedCommit as the required old value and disables retry on conflict, so a concurrent
     * writer produces a lock failure that is reported like any other unexpected update.
     */
    private void updateRef(@Nullable CommitId newCommit) {
        RefUpdater updater = RefUpdater.createForRepository(getContext(), config, mappingOptions, ref, newCommit);
        updater.setExpectedOld(expectedCommit);
        updater.setCommitter(committerIdent());
        updater.setReflogMessage(newCommit == null ? DELETED_MESSAGE : UPDATED_MESSAGE);
        updater.setRetryOnConflict(false);
        updater.setCleanLocks(enabled);

        RefUpdateResult result = updater.updateWithRetries();
        if (result.isLockFailure()) {
            // The old id on the result's ref is reported as the tip actually found.
            throw unexpectedUpdateError(result.getRef().getOldId());
        }
        // Tracking continues from the value just written; without tracking, expectedCommit stays
        // null.
        if (expectedCommit != null) {
            expectedCommit = newCommit == null ? CommitId.zero() : newCommit;
        }
    }

    @NotNull
    public static PersonIdent committerIdent() {
        long now = SystemReader.getInstance().getCurrentTime();
        int tz = SystemReader.getInstance().getTimezone(now);
        return new PersonIdent(AUTHOR_NAME, SUPPORT_EMAIL, now, tz);
    }

    /**
     * Moves the mapping ref to the first metadata commit, in walk order from the tip, whose added
     * mapping is at or below svnHeadRevision, dropping every mapping after it. If no commit
     * qualifies, the ref is deleted. Example: if the walk yields commits adding r12, r11 and r9
     * and svnHeadRevision is 10, the ref ends at the r9 commit.
     */
    public void resetToRevision(long svnHeadRevision) {
        CommitId metadataCommitHash = currentMetadataCommit();
        if (metadataCommitHash == null) {
            return;
        }

        RevCommit first = null;

        RevCommit revCommit = null;
        NoteMap noteMap = null;

        final ObjectReader reader = getContext().getRepository().newObjectReader();
        final RevWalk walk = new RevWalk(getContext().getRepository());
        try {
            final RevCommit headCommit = walk.lookupCommit(metadataCommitHash.toObjectId());
            walk.parseCommit(headCommit);

            final EntryIterator<RevCommit> iterator = CommitBuilders.commitIterator(walk, headCommit);
            while (iterator.hasNext()) {
                final RevCommit c = iterator.next();
                NoteMap n = NoteMap.readTree(reader, c.getTree());
                if (revCommit == null) {
                    revCommit = c;
                    noteMap = n;
                    continue;
                }

                // Each step pairs the previously yielded commit with the current one, so the note
                // in the previous map but not in the current map is the mapping the previous
                // commit added.
                long revision = revisionOf(reader, revCommit, noteMap, c, n);
                // Stops at the first commit whose added revision is valid and not above the
                // target.
                if (SVNRevision.isValidRevisionNumber(revision) && revision <= svnHeadRevision) {
                    first = revCommit;
                    break;
                }
                revCommit = c;
                noteMap = n;
            }
            // The last yielded commit has no successor to compare with, so its first note stands
            // for its mapping.
            if (first == null) {
                long revision = revisionOf(reader, revCommit, noteMap, null, null);
                if (SVNRevision.isValidRevisionNumber(revision) && revision <= svnHeadRevision) {
                    first = revCommit;
                }
            }
            // Null here deletes the ref through updateRef.
            updateRef(first == null ? null : CommitId.of(first.toObjectId()));
        } catch (IncorrectObjectTypeException e) {
            throw GitKitException2.wrap(e);
        } catch (MissingObjectException e) {
            throw GitKitException2.wrap(e);
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        } finally {
            walk.dispose();
            Resources.closeQuietly(reader);
        }
    }

    /**
     * For each metadata commit whose commit time falls in the inclusive date range, reports the
     * SVN revision it added and the direction read from its message trailer. Nothing happens
     * without a callback or a ref. Calls follow walk order from the tip.
     */
    public void forEachMapping(@Nullable Date dateFrom, @Nullable Date dateTo, @Nullable MappingCallback callback) {
        if (callback == null) {
            return;
        }

        CommitId metadataCommitHash = currentMetadataCommit();
        if (metadataCommitHash == null) {
            return;
        }

        NoteMap noteMap = null;
        RevCommit revCommit = null;

        final ObjectReader reader = getContext().getRepository().newObjectReader();

        final RevWalk walk = new RevWalk(getContext().getRepository());
        try {
            final RevCommit headCommit = walk.lookupCommit(metadataCommitHash.toObjectId());
            walk.parseCommit(headCommit);
            EntryIterator<RevCommit> iterator = CommitBuilders.commitIterator(walk, headCommit);
            while (iterator.hasNext()) {
                final RevCommit c = iterator.next();
                NoteMap n = NoteMap.readTree(reader, c.getTree());
                if (revCommit == null) {
                    revCommit = c;
                    noteMap = n;
                    continue;
                }

                // The tree diff is tried first. When the two trees differ in anything other than a
                // single added note, it gives -1 and the note map comparison is used instead.
                long revision = revisionFromAddedNote(reader, revCommit, c);
                if (revision == -1) {
                    revision = revisionOf(reader, revCommit, noteMap, c, n);
                }

                if (SVNRevision.isValidRevisionNumber(revision) && isInDateRange(revCommit, dateFrom, dateTo)) {
                    // The direction comes from the trailer of the metadata commit that added the
                    // mapping; it is null when the message has no recognised trailer.
                    callback.accept(revision, parseDirection(revCommit.getFullMessage()));
                }

                revCommit = c;
                noteMap = n;
            }

            // The last commit is compared against nothing, so its first note supplies the
            // revision.
            if (revCommit != null && noteMap != null) {
                long revision = revisionOf(reader, revCommit, noteMap, null, null);
                if (SVNRevision.isValidRevisionNumber(revision)&&  isInDateRange(revCommit, dateFrom, dateTo)) {
                    callback.accept(revision, parseDirection(revCommit.getFullMessage()));
                }
            }
        } catch (IncorrectObjectTypeException e) {
            throw GitKitException2.wrap(e);
        } catch (MissingObjectException e) {
            throw GitKitException2.wrap(e);
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        } finally {
            walk.dispose();
            Resources.closeQuietly(reader);
        }
    }

    /**
     * Counts metadata commits in the date range without reading notes, so every walked commit
     * counts once, including the root of the chain.
     */
    public long countMappings(@Nullable Date dateFrom, @Nullable Date dateTo) {
        CommitId metadataCommitHash = currentMetadataCommit();
        if (metadataCommitHash == null) {
            return 0;
        }

        long count = 0;
        final RevWalk walk = new RevWalk(getContext().getRepository());
        try {
            final RevCommit headCommit = walk.lookupCommit(metadataCommitHash.toObjectId());
            walk.parseCommit(headCommit);
            EntryIterator<RevCommit> iterator = CommitBuilders.commitIterator(walk, headCommit);

            while (iterator.hasNext()) {
                final RevCommit c = iterator.next();
                if (isInDateRange(c, dateFrom, dateTo)) {
                    count++;
                }
            }
        } catch (IncorrectObjectTypeException e) {
            throw GitKitException2.wrap(e);
        } catch (MissingObjectException e) {
            throw GitKitException2.wrap(e);
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        } finally {
            Resources.close(walk);
        }
        return count;
    }

    private boolean isInDateRange(@NotNull RevCommit commit, @Nullable Date dateFrom, @Nullable Date dateTo) {
        // Commit time is in seconds, so it is scaled to milliseconds. Both bounds are inclusive
        // and a null bound is open. Example: with dateTo equal to the commit time, the commit is
        // kept.
        Date commitDate = new Date(commit.getCommitTime() * 1000L);
        boolean f = dateTo == null || !commitDate.after(dateTo) || commitDate.equals(dateTo);
        boolean t = dateFrom == null || !commitDate.before(dateFrom) || commitDate.equals(dateFrom);
        return f && t;
    }

    @Nullable
    private NoteMapping readMappingBetween(@NotNull ObjectReader reader,
                                           @NotNull RevCommit revCommit,
                                           @NotNull NoteMap noteMap,
                                           @Nullable RevCommit otherRevCommit,
                                           @Nullable NoteMap otherNoteMap) {
        final Note changedNote = findChangedNote(reader, revCommit, noteMap, otherRevCommit, otherNoteMap);
        return readNoteMapping(reader, changedNote);
    }

    @Nullable
    @SneakyThrows
    private NoteMapping readNoteMapping(@NotNull ObjectReader reader, @Nullable Note changedNote) {
        if (changedNote != null) {
            ObjectId dataId = changedNote.getData();
            if (dataId != null && reader.has(dataId)) {
                byte[] metadataStringBytes = reader.open(dataId).getBytes();
                String metaDataString = new String(metadataStringBytes, Constants.CHARACTER_ENCODING);
                final Metadata svnMapping = parseMetadata(metaDataString);
                return new NoteMapping(changedNote.copy(), dataId, svnMapping);
            }
        }
        return null;
    }

    @Nullable
    @lombok.SneakyThrows(java.io.IOException.class) // JGit's NoteMap.contains declares IOException
    private Note findChangedNote(@NotNull ObjectReader reader,
                                 @NotNull RevCommit revCommit,
                                 @NotNull NoteMap noteMap,
                                 @Nullable RevCommit otherRevCommit,
                                 @Nullable NoteMap otherNoteMap) {
        // Returns the first note of noteMap, in its iteration order, for which otherNoteMap has no
        // note on the same object id; only the two maps are consulted. A commit that only replaced
        // the text of an existing note therefore yields no changed note.
        for (Note note : noteMap) {
            if (otherNoteMap != null && otherNoteMap.contains(note)) {
                continue;
            }
            return note;
        }
        return null;
    }

    /**
     * Diffs the other commit's tree (index 0) against revCommit's tree (index 1) recursively,
     * looking first at the initial differing path. A revision is returned only when that path is a
     * file missing from the other tree, meaning an added note, and it is the only difference;
     * otherwise the result is -1.
     */
    private long revisionFromAddedNote(ObjectReader reader, RevCommit revCommit, RevCommit otherRevCommit) throws IOException {
        TreeWalk walk = new TreeWalk(reader);
        try {
            walk.reset();
            walk.addTree(otherRevCommit.getTree());
            walk.addTree(revCommit.getTree());
            walk.setFilter(TreeFilter.ANY_DIFF);
            walk.setRecursive(true);

            walk.next();

            FileMode fileModeA = walk.getFileMode(0);
            FileMode fileModeB = walk.getFileMode(1);

            if (fileModeA == FileMode.MISSING && fileModeB == FileMode.REGULAR_FILE) {
                ObjectId dataId = walk.getObjectId(1);

                // Note trees may spread the hex id over directory levels such as "ab/cdef...", so
                // removing the slashes rebuilds the id of the annotated commit.
                NoteMapping mapping = readNoteMapping(reader, new Note(ObjectId.fromString(walk.getPathString().replace("/", "")), dataId));
                // walk.next() returning false confirms that no other path differs.
                if (mapping != null && !walk.next()) {
                    return mapping.getRevision();
                }
            }
        } finally {
            Resources.closeQuietly(walk);
        }
        return -1L;
    }


    /**
     * -1 stands for no mapping found, which SVNRevision.isValidRevisionNumber rejects in the
     * callers.
     */
    private long revisionOf(@NotNull ObjectReader reader, @NotNull RevCommit c1, @NotNull NoteMap n1, @Nullable RevCommit c2, @Nullable NoteMap n2) {
        final NoteMapping mapping = readMappingBetween(reader, c1, n1, c2, n2);
        return mapping == null ? -1 : mapping.getRevision();
    }

    /**
     * Parses every note in the current tip's tree and keeps those whose revision is at least
     * svnStartRevision, keyed by the annotated Git commit. A start of -1 yields an empty map, and
     * one malformed note aborts the whole load with PatternException.
     */
    public Map<CommitId, Metadata> loadMappingsSince(long svnStartRevision) {
        Map<CommitId, Metadata> mapping = new HashMap<>();
        CommitId mappingTree = currentMappingTree();
        if (mappingTree != null) {
            final ObjectReader reader = getContext().getRepository().newObjectReader();

            try {
                final NoteMap noteMap = NoteMap.readTree(reader, mappingTree.toObjectId());
                for (Note n : noteMap) {
                    // The note's own id is the annotated Git commit, used as the map key.
                    final CommitId gitCommitHash = CommitId.ofNonZero(n.copy());

                    byte[] metadataStringBytes = reader.open(n.getData()).getBytes();
                    String metaDataString = new String(metadataStringBytes, Constants.CHARACTER_ENCODING);
                    Metadata metadata = parseMetadata(metaDataString);
                    if (svnStartRevision != -1L && metadata.getRevision() >= svnStartRevision) {
                        mapping.put(gitCommitHash, metadata);
                    }
                }
            } catch (IncorrectObjectTypeException e) {
                throw GitKitException2.wrap(e);
            } catch (CorruptObjectException e) {
                throw GitKitException2.wrap(e);
            } catch (MissingObjectException e) {
                throw GitKitException2.wrap(e);
            } catch (IOException e) {
                throw GitKitException2.wrap(e);
            } finally {
                Resources.closeQuietly(reader);
            }
        }
        return mapping;
    }

    /**
     * Walks the chain from the tip, collects each metadata commit that added a valid mapping, and
     * notes whether revisions ever increase along the walk. Only in that case is anything
     * rewritten: the commits are sorted by ascending revision and replayed into a new linear chain
     * whose trees accumulate the notes, and the ref is moved to its last commit.
     */
    public void rebuildMetadataRef() {
        CommitId head = currentMetadataCommit();
        if (head == null) {
            return;
        }
        Map<RevCommit, NoteMapping> mappingsCache = new HashMap<>();
        List<RevCommit> commitsWithMapping = new ArrayList<>();

        NoteMap noteMap = null;
        RevCommit revCommit = null;
        boolean sorted = true;
        long previousRevision = -1;

        final ObjectReader reader = getContext().getRepository().newObjectReader();

        final RevWalk walk = new RevWalk(getContext().getRepository());
        try {
            final RevCommit headCommit = walk.lookupCommit(head.toObjectId());
            walk.parseCommit(headCommit);
            EntryIterator<RevCommit> iterator = CommitBuilders.commitIterator(walk, headCommit);
            while (iterator.hasNext()) {
                final RevCommit c = iterator.next();
                NoteMap n = NoteMap.readTree(reader, c.getTree());
                if (revCommit == null) {
                    revCommit = c;
                    noteMap = n;
                    continue;
                }

                NoteMapping mapping = readMappingBetween(reader, revCommit, noteMap, c, n);
                if (mapping != null && SVNRevision.isValidRevisionNumber(mapping.getRevision())) {
                    commitsWithMapping.add(revCommit);
                    mappingsCache.put(revCommit, mapping);
                    Logger2.getLogger().info("Extracted commit mapping: %s => r%s from metadata commit %s",
                            mapping.getNote().name(), mapping.getRevision(), revCommit.name());

                    // A revision larger than the one before it in walk order marks the chain as
                    // out of order; equal revisions do not. Example: r7, r5, r3 stays as it is,
                    // while r5, r7, r3 triggers a rebuild.
                    if (previousRevision == -1) {
                        previousRevision = mapping.getRevision();
                    } else {
                        if (mapping.getRevision() > previousRevision) {
                            sorted = false;
                        }
                        previousRevision = mapping.getRevision();
                    }
                }

                revCommit = c;
                noteMap = n;
            }
            // The last yielded commit is compared against nothing, so its first note is taken as
            // its mapping.
            if (revCommit != null && noteMap != null) {
                NoteMapping mapping = readMappingBetween(reader, revCommit, noteMap, null, null);
                if (mapping != null && SVNRevision.isValidRevisionNumber(mapping.getRevision())) {
                    commitsWithMapping.add(revCommit);
                    mappingsCache.put(revCommit, mapping);
                    Logger2.getLogger().info("Extracted commit mapping: %s => r%s from metadata commit %s",
                            mapping.getNote().name(), mapping.getRevision(), revCommit.name());

                    if (previousRevision == -1) {
                        previousRevision = mapping.getRevision();
                    } else {
                        if (mapping.getRevision() > previousRevision) {
                            sorted = false;
                        }
                        previousRevision = mapping.getRevision();
                    }
                }
            }
        } catch (IncorrectObjectTypeException e) {
            throw GitKitException2.wrap(e);
        } catch (MissingObjectException e) {
            throw GitKitException2.wrap(e);
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        } finally {
            walk.dispose();
            Resources.closeQuietly(reader);
        }

        if (!sorted) {
            long sortingStart = System.currentTimeMillis();
            Logger2.getLogger().info("Start sorting %s metadata commits", commitsWithMapping.size());
            // Collections.sort is stable, so commits with equal revisions keep their walk order.
            Collections.sort(commitsWithMapping, new Comparator<RevCommit>() {
                @Override
                public int compare(RevCommit c1, RevCommit c2) {
                    NoteMapping noteMapping1 = mappingsCache.get(c1);
                    NoteMapping noteMapping2 = mappingsCache.get(c2);

                    // Every sorted commit was cached together with its mapping, so both lookups
                    // find an entry.
                    return Long.valueOf(noteMapping1.getRevision()).compareTo(noteMapping2.getRevision());
                }
            });
            Logger2.getLogger().info("Sorting %s metadata commits took %s ms", commitsWithMapping.size(),
                    Math.abs(System.currentTimeMillis() - sortingStart));
            CommitId noteTree = null;
            CommitId commitCommitHash = null;

            int i = 1;
            // Example: sorted r3, r5, r7 gives a root commit holding the r3 note, then a child
            // holding r3 and r5, then the head holding all three. Each builder starts from
            // CommitBuilders.toCommitBuilder of the original commit, and its tree and parents are
            // then replaced.
            for (RevCommit revisionCommit : commitsWithMapping) {
                NoteMapping mapping = mappingsCache.get(revisionCommit);
                noteTree = appendNoteMapping(getContext(), noteTree, mapping);

                CommitBuilder builder = CommitBuilders.toCommitBuilder(revisionCommit);
                builder.setTreeId(noteTree.toObjectId());
                // The first replayed commit gets an explicitly empty parent list, so the rebuilt
                // chain has a single root.
                if (commitCommitHash == null) {
                    builder.setParentIds(new ObjectId[0]);
                } else {
                    builder.setParentId(commitCommitHash.toObjectId());
                }
                commitCommitHash = getContext().insertCommit(builder);
                Logger2.getLogger().info("[%s/%s] added new mapping: %s => r%s",
                        i, commitsWithMapping.size(),
                        mapping.getNote().name(), mapping.getRevision());
                i++;
            }
            // updateRef still requires the old tip to match expectedCommit before the ref moves to
            // the rebuilt chain.
            updateRef(commitCommitHash);
            Logger2.getLogger().info("Updated metadata ref: %s", ref);
        }
    }

    @NotNull
    private CommitId appendNoteMapping(@NotNull GitSvnRepository context,
                                         @Nullable CommitId noteTree,
                                         @NotNull NoteMapping noteMapping) {
        final ObjectReader reader = context.getRepository().newObjectReader();
        ObjectInserter inserter;
        try {
            inserter = context.getRepository().newObjectInserter();
        } catch (IllegalArgumentException e) {
            throw GitKitException2.wrap(e);
        }

        try {
            NoteMap noteMap;
            if (noteTree != null) {
                noteMap = NoteMap.readTree(reader, noteTree.toObjectId());
            } else {
                noteMap = NoteMap.newEmptyMap();
            }

            noteMap.set(noteMapping.getNote(), noteMapping.getData());

            final ObjectId treeId = noteMap.writeTree(inserter);
            return CommitId.of(treeId);
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        } finally {
            Resources.closeQuietly(reader);
            Resources.close(inserter);
        }
    }

    /**
     * loadMappingsSince under the name the pending-revision lookup (chook.CommitMapping) reads it.
     */
    @Override
    @NotNull
    public Map<CommitId, Metadata> getCommitsFrom(long revision) {
        return loadMappingsSince(revision);
    }
}
