/*
 * Keeps a per-revision record of the repository layout as Git notes, built by replaying history
 * revisions on top of a stored origin. The origin, the first and last processed commits and the
 * notes each live under their own ref. generate seeds from the origin root when no last ref
 * exists, otherwise resumes from the last processed commit, then walks newer revisions through
 * replayHistory, which calls mergeLayout for each revision and stores the result as a note.
 * findRevision, getRevision and requireRevision decode those notes back into RevisionPaths for a
 * given revision.
 */
package org.tmatesoft.translator.layout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.chook.GitRepositoryAccess;
import org.tmatesoft.translator.util.TranslatorException;

public class LayoutHistory extends LayoutBase {

    /**
     * LAST_REF and FIRST_REF point at the newest and oldest commits that carry a layout note,
     * NOTES_REF holds the notes and ORIGIN_REF holds the encoded origin.
     */
    private static final String LAST_REF = "refs/svn/history/layout/last";
    private static final String FIRST_REF = "refs/svn/history/layout/first";
    private static final String NOTES_REF = "refs/svn/history/layout/notes";
    private static final String ORIGIN_REF = "refs/svn/history/layout/origin";

    private final HistoryProvider history;

    public LayoutHistory(HistoryProvider history, RepositoryKey gitDirectory, GitRepositoryAccess repositoryLocation) {
        super(gitDirectory, repositoryLocation);

        this.history = history;
    }

    /**
     * Revision number read from the first-ref commit; IO failures are rethrown as
     * TranslatorException, as in the other methods here.
     */
    @SneakyThrows
    public long getFirstRevision()
    {
        try {
            return getRefRevision(FIRST_REF);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @SneakyThrows
    public long getLastRevision()
    {
        try {
            return getRefRevision(LAST_REF);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * With no stored origin, existing is the argument itself, so the check passes and the origin
     * is written; a stored origin must equal the new one, and an equal origin is written again.
     */
    @SneakyThrows
    public void setOrigin(LayoutOrigin origin) {
        try {
            ObjectId existingOrigin = resolveRef(ORIGIN_REF);
            LayoutOrigin existing = origin;
            if (existingOrigin != null) {
                existing = RevisionCodec.readOrigin(existingOrigin, getRevWalk().getObjectReader());
            }
            if (!existing.equals(origin)) {
                throw TranslatorException.create("Already existing Subversion layout origin does not match the new one");
            }
            updateRef(ORIGIN_REF, null, RevisionCodec.writeOrigin(origin, getInserter()));
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @SneakyThrows
    public LayoutOrigin getOrigin() {
        try {
            ObjectId existingOrigin = resolveRef(ORIGIN_REF);
            if (existingOrigin == null) {
                return null;
            }
            return RevisionCodec.readOrigin(existingOrigin, getRevWalk().getObjectReader());
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Clears the first, last and notes refs without touching history, then the origin ref; only
     * with clearHistory is the history provider's data removed.
     */
    @SneakyThrows
    public void removeLayout(boolean clearHistory) {
        try {
            clearRefs(false);

            updateRef(ORIGIN_REF, null, null);

            if (clearHistory) {
                getHistory().remove();
            }
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Leaves ORIGIN_REF untouched, unlike removeLayout, and with clearHistory calls clear on the
     * history rather than remove.
     */
    public void clearRefs(boolean clearHistory) throws TranslatorException {
        try {
            updateRef(LAST_REF, null, null);
            updateRef(FIRST_REF, null, null);
            updateRef(NOTES_REF, null, null);

            if (clearHistory) {
                getHistory().clear();
            }
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Listeners get notifyStarted before any work and notifyFinished only on normal completion; if
     * the origin revision is missing from history, the method returns early without writing any
     * ref or calling notifyFinished.
     */
    @SneakyThrows
    public void generate(boolean generateHistory)
    {
        try {
            if (generateHistory) {
                getHistory().update();
            }

            notifyStarted(this);

            checkCancelled();

            // No last ref means no layout was generated yet, so this run seeds from the origin.
            boolean isFirst = resolveRef(LAST_REF) == null;

            RevisionInfo latest;
            long lastRevision;

            if (isFirst) {
                // The seed layout is just the origin root, noted on the origin revision's commit,
                // which also becomes the first ref; an origin must have been stored with setOrigin
                // beforehand.
                LayoutOrigin layoutOrigin = getOrigin();
                RevisionPaths rootLayout = new RevisionPaths();
                rootLayout.addPath(layoutOrigin.getRoot());
                RevisionInfo firstRevision = getHistory().getRevisionInfo(layoutOrigin.getRevision());
                if (firstRevision == null) {
                    return;
                }
                writeNotes(firstRevision, rootLayout);
                latest = firstRevision;
                lastRevision = layoutOrigin.getRevision();

                updateRef(FIRST_REF, null, firstRevision.getCommit());
            } else {
                ObjectId lastRef = resolveRef(LAST_REF);
                latest = loadRevision(lastRef);
                lastRevision = latest.getRevision();
            }

            // Replays only revisions after the last processed one up to the history's last
            // revision; if already past it, only a fresh start writes the last ref.
            if (lastRevision < history.getLastRevision()) {
                RevisionInfo newRevision = replayHistory(history, latest, history.getLastRevision());

                // replayHistory hands back its start object when it visited nothing, so this
                // identity check skips needless writes, except on a fresh start where the last ref
                // still has to be set.
                if (newRevision != latest || isFirst) {
                    updateRef(LAST_REF, null, newRevision.getCommit());
                    flushNotes(NOTES_REF, true);
                }
            } else if (isFirst) {
                updateRef(LAST_REF, null, latest.getCommit());
                flushNotes(NOTES_REF, true);
            }

            notifyFinished(this);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    public HistoryProvider getHistory() {
        return history;
    }

    /**
     * Same lookup as findRevision, but a missing history entry or note is an error.
     */
    @NotNull
    @SneakyThrows
    public RevisionPaths getRevision(long revision) {
        RevisionPaths paths = findRevision(revision);
        if (paths == null) {
            throw TranslatorException.create("Missing revision r%s in the locally fetched history while\n" +
                            "automatic layout generation.\n", revision);
        }
        return paths;
    }

    /**
     * Looks the revision number up in the history, then reads that commit's note; null if either
     * is missing.
     */
    @Nullable
    public RevisionPaths findRevision(long revision) {
        RevisionInfo ri = getHistory().getRevisionInfo(revision);
        if (ri == null) {
            return null;
        }

        return readNotes(ri);
    }

    /**
     * Walks revisions startRevision+1 through endRevision, merging each into the previous layout
     * and noting it; returns the last visited revision, or start if none. The cache covers the
     * whole range with a floor of 1024, e.g. start 100 and end 5000 give 4902 slots.
     */
    private RevisionInfo replayHistory(final HistoryProvider history, final RevisionInfo start, final long endRevision) {
        final long startRevision = start.getRevision();
        final RevisionCache cache = new RevisionCache(this, (int) Math.max(1024, endRevision - startRevision + 2));

        // One-element array so the anonymous visitor can update the previous revision; it is
        // passed to mergeLayout as nextRevision.
        final RevisionInfo[] parents = new RevisionInfo[] { start };

        history.walkRevisions(startRevision + 1, endRevision, -1, new RevisionVisitor() {

            // Layout of the previously visited revision, starting with the note stored on start.
            private RevisionPaths current = readNotes(start);

            @Override
            public void visit(RevisionInfo ri) throws TranslatorException {
                checkCancelled();

                RevisionPaths paths = mergeLayout(history, current, ri, cache, parents[0]);
                writeNotes(ri, paths);
                current = paths;

                // Caching the fresh result lets later copies from this revision skip reading its
                // note back.
                cache.put(ri.getRevision(), paths);

                parents[0] = ri;

                // Progress is relative to the start, e.g. start 100, end 200, at r150 it reports
                // 50 of 100.
                long processed = ri.getRevision() - startRevision;
                notifyProgress(LayoutHistory.this, processed, endRevision - startRevision);
            }
        });

        return parents[0];
    }

    // Drops paths deleted or replaced in this revision and adds paths copied from earlier revisions.
    final RevisionPaths mergeLayout(HistoryProvider history, RevisionPaths current, RevisionInfo ri, RevisionCache cache, RevisionInfo nextRevision) {
        // The old layout is current's own and copied paths together, so copied entries carry into
        // the next revision unless removed.
        List<PathEntry> paths = new ArrayList<>();
        paths.addAll(current.getPaths());
        paths.addAll(current.getCopiedPaths());

        List<PathChange> layoutChanges = new ArrayList<>(ri.getChanges());

        RevisionPaths applicable = new RevisionPaths();
        List<PathChange> applied = new ArrayList<>();
        // A path is dropped when a directory deletion, or any replacement, hits it or an ancestor:
        // change /a matches /a and /a/b but not /ab. Dropped entries carry nextRevision's number,
        // or -1 without one. Because applied is filled inside this loop, it stays empty when
        // current has no paths, and then every change reaches the copy step.
        for (PathEntry path : paths) {
            boolean handled = false;
            for (PathChange layoutChange : layoutChanges) {
                if (layoutChange.isFile() && !layoutChange.isDeleted() && !layoutChange.isReplaced()) {
                    applied.add(layoutChange);
                }
                // && binds tighter than ||, so a replaced change qualifies whether it is a file or
                // a directory.
                if ((!layoutChange.isFile() && layoutChange.isDeleted() || layoutChange.isReplaced())
                        && (path.getPath().equals(layoutChange.getPath()) || path.getPath().startsWith(layoutChange.getPath() + "/"))) {

                    if (layoutChange.isDeleted()) {
                        applied.add(layoutChange);
                    }

                    applicable.addRemovedPath(new PathEntry(path.getPath(), path.getPath(), nextRevision != null ? nextRevision.getRevision() : -1));
                    handled = true;
                }
            }
            if (!handled) {
                applicable.addPath(path);
            }
        }

        // Changes left over are copy candidates; removeAll drops every duplicate that the path
        // loop added to applied.
        List<PathChange> tbd = new ArrayList<>(layoutChanges);
        tbd.removeAll(applied);

        for (PathChange layoutChange : tbd) {
            if (layoutChange.getCopyFromPath() == null) {
                continue;
            }

            // Copy sources come from the cache, which falls back to the stored note; a source
            // revision without a layout adds nothing.
            RevisionPaths copySource = cache.get(layoutChange.getCopyFromRevision());
            if (copySource == null) {
                continue;
            }

            List<PathEntry> dirAndFiles = new ArrayList<>();
            dirAndFiles.addAll(copySource.getPaths());
            dirAndFiles.addAll(copySource.getCopiedPaths());

            // Each source path under the copy source is re-rooted at the copy target and recorded
            // with its original path and the copy-from revision.
            for (PathEntry pathEntry : dirAndFiles) {
                String destMapped = mapPath(pathEntry, layoutChange);
                if (destMapped != null) {
                    applicable.addCopiedPath(new PathEntry(destMapped, pathEntry.getPath(), layoutChange.getCopyFromRevision()));
                }
            }
        }

        return applicable;
    }

    /**
     * Rebuilds RevisionInfo for a processed commit from the revision number and changes encoded in
     * the commit itself.
     */
    private RevisionInfo loadRevision(ObjectId ref) {
        RevCommit commit = getRevWalk().parseCommit(ref);
        long revision = RevisionCodec.readRevision(commit);
        return new RevisionInfo(commit, revision, RevisionCodec.readChanges(commit, getRevWalk().getObjectReader()));
    }

    /**
     * Maps a path under the copy source onto the copy target: copying /trunk to /branches/x turns
     * /trunk into /branches/x, /trunk/lib into /branches/x/lib, and gives null for /trunkX.
     */
    private String mapPath(PathEntry entry, PathChange change) {
        if (change.getCopyFromPath() == null) {
            return null;
        }

        if (entry.getPath().equals(change.getCopyFromPath())) {
            return change.getPath();
        }

        if (entry.getPath().startsWith(change.getCopyFromPath() + "/")) {
            return change.getPath() + entry.getPath().substring(change.getCopyFromPath().length());
        }

        return null;
    }

    /**
     * Like readNotes but throws when the commit has no layout note; the message lists each changed
     * path on its own tab-indented line, or <unknown> when changes is null.
     */
    @NotNull
    @SneakyThrows
    public RevisionPaths requireRevision(RevisionInfo revisionInfo) {
        RevisionPaths revision = readNotes(revisionInfo);
        if (revision == null) {
            List<PathChange> changes = revisionInfo.getChanges();
            RevCommit revCommit = revisionInfo.getCommit();
            long revision1 = revisionInfo.getRevision();
            throw TranslatorException.create("Missing revision r%s (commit=%s) in the locally fetched history while\n" +
                            "automatic layout generation.\n" +
                            "Changed path:\n%s", revision1, revCommit == null ? "null" : revCommit.name(),
                    changes == null ? "<unknown>" : changes.stream().map(PathChange::toString).collect(Collectors.joining("\n\t", "\t", "")));
        }
        return revision;
    }

    @Nullable
    @SneakyThrows
    public RevisionPaths readNotes(RevisionInfo revInfo) {
        if (revInfo == null) {
            return null;
        }
        try {
            ObjectId noteId = readNote(NOTES_REF, revInfo.getCommit());
            if (noteId == null) {
                return null;
            }
            return RevisionCodec.readPaths(noteId, getRevWalk().getObjectReader());
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Encodes the layout as an object and attaches it as a note to the revision's commit, with
     * generate calling flushNotes afterwards; writes nothing and returns null when either argument
     * is null.
     */
    private RevisionPaths writeNotes(RevisionInfo revInfo, RevisionPaths revInfo2) throws TranslatorException {
        if (revInfo == null || revInfo2 == null) {
            return null;
        }
        try {
            ObjectId noteId = RevisionCodec.writePaths(revInfo2, getInserter());
            writeNote(NOTES_REF, revInfo.getCommit(), noteId);
            return revInfo2;
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    public RepoLayout getLayout() {
        return getHistory().getLayout();
    }

    /**
     * Resets the base state and, when asked, the history provider; reset() always does both.
     */
    public void resetLayout(boolean includeHistory) {
        super.reset();
        if (includeHistory) {
            history.reset();
        }
    }

    @Override
    public void reset() {
        resetLayout(true);
    }
}
