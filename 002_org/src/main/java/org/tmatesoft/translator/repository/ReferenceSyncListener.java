/*
 * Wraps an EditorSink and passes every event through to it. Once commits recorded as unsynced get
 * translated, it marks them resolved. registerRefs must run first: it stores the repository and
 * indexes each conflict's unsynced commits by commit id, and until then markResolved does nothing.
 * Entry and skipped-revision events look up that index; for each match the stored ref is deleted
 * and the resolution is committed to the unsynced-ref storage under a fixed author. Layout changes
 * are forwarded to the listener taken from the delegate.
 */
package org.tmatesoft.translator.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.RefUpdate2;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import lombok.SneakyThrows;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.util.SystemReader;
import org.tmatesoft.translator.hooks.GitLayoutChange;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.TranslatorException;

public class ReferenceSyncListener implements RefEventListener, EditorSink {
    private final EditorSink delegate;
    private final RefEventListener listener;
    /**
     * The delegate itself when it also implements UnsyncedRefHandler, otherwise the no-op handler;
     * it is told about the registered conflicts and about each removed ref.
     */
    final UnsyncedRefHandler refHandler;
    /**
     * Identity and timestamp are taken once at construction and reused for every ref deletion and
     * storage commit.
     */
    private final PersonIdent author;
    /**
     * Maps a commit id to every unsynced commit that points at it; several refs can share one
     * commit, and each of them gets resolved.
     */
    private final Map<CommitId, List<UnsyncedCommit>> pendingRefs;
    private GitSvnRepository repository;

    /**
     * The listener and the ref handler are chosen by checking which extra interfaces the delegate
     * implements; a null delegate is replaced by EditorSink.NONE before those checks.
     */
    public static ReferenceSyncListener create(EditorSink delegate) {
        EditorSink editorSink;
        if (delegate == null) {
            editorSink = EditorSink.NONE;
        } else {
            editorSink = delegate;
        }
        final RefEventListener listener;
        if (editorSink instanceof RefEventListener) {
            listener = (RefEventListener) editorSink;
        } else {
            listener = RefEventListener.NONE;
        }

        final UnsyncedRefHandler refHandler;
        if (editorSink instanceof UnsyncedRefHandler) {
            refHandler = (UnsyncedRefHandler) editorSink;
        } else {
            refHandler = UnsyncedRefHandler.NONE;
        }
        return new ReferenceSyncListener(editorSink, listener, refHandler);
    }

    public ReferenceSyncListener(EditorSink delegate, RefEventListener listener, UnsyncedRefHandler refHandler) {
        this.delegate = delegate;
        this.listener = listener;
        this.refHandler = refHandler;

        long time = SystemReader.getInstance().getCurrentTime();
        int tz = SystemReader.getInstance().getTimezone(time);
        author = new PersonIdent(SyncLocation.AUTHOR_NAME, "support@product.example", time, tz);
        pendingRefs = new HashMap<CommitId, List<UnsyncedCommit>>();
    }

    /**
     * Repeated calls replace the repository but add to the index: a commit that is already indexed
     * keeps its earlier entries and gets the new ones appended.
     */
    public void registerRefs(GitSvnRepository repository, List<SyncConflict> conflicts) {
        this.repository = repository;
        refHandler.registerConflicts(conflicts);

        for (SyncConflict conflict:conflicts) {
            for (UnsyncedCommit unsyncedCommit:(List<UnsyncedCommit>) conflict.getRefs()) {
                if (!pendingRefs.containsKey(unsyncedCommit.getCommitId())) {
                    pendingRefs.put(unsyncedCommit.getCommitId(), new ArrayList<UnsyncedCommit>());
                }
                pendingRefs.get(unsyncedCommit.getCommitId()).add(unsyncedCommit);
            }
        }
    }

    @Override
    public void onRange(long sourceOldRev, long sourceNewRev) {
        delegate.onRange(sourceOldRev, sourceNewRev);
    }

    @Override
    public void onEntry(RepositoryEvent event) {
        delegate.onEntry(event);

        // The delegate sees the event first; if it throws, nothing is marked resolved.
        List<UnsyncedCommit> unsyncedCommits = pendingRefs.get(event.getTarget());
        if (unsyncedCommits != null) {
            for (UnsyncedCommit unsyncedCommit:unsyncedCommits) {
                markResolved(unsyncedCommit, commitMessage(event));
            }
        }
    }

    @Override
    public void onEvent(SkippedRevisionEvent event) {
        delegate.onEvent(event);

        // A skipped revision is matched by its own commit, while the message names the merge
        // commit that carried it.
        List<UnsyncedCommit> unsyncedCommits = pendingRefs.get(event.getCommit());
        if (unsyncedCommits != null) {
            for (UnsyncedCommit unsyncedCommit:unsyncedCommits) {
                markResolved(unsyncedCommit, mergeMessage(event));
            }
        }
    }

    /**
     * Removes the stored ref first, then reloads the entry's state from storage, marks it and
     * commits it. Any TranslatorException is logged with a hint to remove the ref by hand rather
     * than propagated. The storage is reset whenever it was opened.
     */
    private void markResolved(UnsyncedCommit unsyncedCommit, String message) {
        if (repository == null) {
            return;
        }

        RefStorage snapshot = null;

        try {
            final String successMessage = "'" + unsyncedCommit.getStoredRef() + "' synchronized successfully";

            removeRef(unsyncedCommit, successMessage);

            snapshot = RefStorage.open(repository, SyncLocation.UNSYNCED_REF);
            unsyncedCommit.updateState(snapshot);
            unsyncedCommit.markResolved(message);
            unsyncedCommit.persistState(snapshot);
            snapshot.commit(author, successMessage);

            Log.get().info("Resolved %s: %s", unsyncedCommit, message);
        } catch (TranslatorException e) {
            Log.get().error(e, "Failed to mark %s as resolved; remove ref %s manually", unsyncedCommit, unsyncedCommit.getStoredRef());
        } finally {
            if (snapshot != null) {
                snapshot.reset();
            }
        }
    }

    @SneakyThrows
    private void removeRef(UnsyncedCommit unsyncedCommit, String message) {
        if (repository == null) {
            return;
        }

        try {
            CommitId actual = RefUpdate2.setRefWithLog(repository, unsyncedCommit.getStoredRef(), null, true, author, message);
            refHandler.onRefRemoved(unsyncedCommit);
            if (actual != null && !actual.equals(unsyncedCommit.getCommitId())) {
                Log.get().info("Possible race condition: ref %s unexpectedly refers to %s", unsyncedCommit.getOriginalRef(), actual);
            }
        } catch (GitKitException2 e) {
            throw TranslatorException.translate(e, "Failed to remove %s", unsyncedCommit.getStoredRef());
        }
    }

    private String commitMessage(RepositoryEvent event) {
        return "Unsynced changes (commit '" + event.getTarget() + "') have been translated to revision " + event.getRevision();
    }

    private String mergeMessage(SkippedRevisionEvent event) {
        return "Unsynced changes have been merged to commit '" + event.getMerge().getTarget() +
                "' and translated to revision " + event.getMerge().getRevision();
    }

    @Override
    public void accept(GitLayoutChange layoutChange) {
        listener.accept(layoutChange);
    }
}
