/*
 * Wraps a hook-options delegate, forwards every callback to it, and watches for commits that carry
 * pending unsynced-change conflicts. bindRepository() supplies the session and the known
 * conflicts, grouped by commit. When a commit is then reported as translated (onChange) or merged
 * into a translated commit (onComplete), each of its conflicts is resolved. The conflict's ref is
 * removed and a resolution message is committed to the unsynced-changes ref storage. The
 * EditorSink callbacks at the end convert push-engine events into these same calls.
 */
package org.tmatesoft.translator.hook2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.RefUpdate2;
import com.miratra.svngitkit.core.fetch.RepositorySession;
import lombok.SneakyThrows;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.util.SystemReader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook.CommitRecord;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.repository.EditorSink;
import org.tmatesoft.translator.repository.RefStorage;
import org.tmatesoft.translator.repository.RepositoryEvent;
import org.tmatesoft.translator.repository.SkippedRevisionEvent;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Before bindRepository() runs, repository is null and resolving does nothing, so events are only
 * forwarded.
 */
public class UnsyncedChangeResolver implements ProgressObserver, HookOptions, EditorSink {

    @NotNull
    private final HookOptions delegate;
    @NotNull
    private final ProgressObserver listener;
    /**
     * Also told about bound branches and about each conflict whose ref was removed.
     */
    @NotNull
    final TranslationObserver branchResolver;

    /**
     * Built once, so every ref update and storage commit from one resolver carries the same
     * timestamp.
     */
    @NotNull
    private final PersonIdent resolverIdent;
    /**
     * Filled only by bindRepository(); entries are never removed, so each event for the commit
     * repeats the resolution.
     */
    @NotNull
    private final Map<CommitId, List<PathConflict>> pendingByCommit;

    @Nullable
    private RepositorySession repository;

    /**
     * The delegate fills the progress and translation roles when it implements those interfaces;
     * otherwise their DEFAULT instances are used.
     */
    @NotNull
    public static UnsyncedChangeResolver create(@Nullable HookOptions delegate) {
        // A null delegate becomes NO_OP, so forwarding calls never need a null check.
        if (delegate == null) {
            delegate = HookOptions.NO_OP;
        }

        final ProgressObserver listener;
        if (delegate instanceof ProgressObserver) {
            listener = (ProgressObserver) delegate;
        } else {
            listener = ProgressObserver.DEFAULT;
        }

        final TranslationObserver branchResolver;
        if (delegate instanceof TranslationObserver) {
            branchResolver = (TranslationObserver) delegate;
        } else {
            branchResolver = TranslationObserver.DEFAULT;
        }

        return new UnsyncedChangeResolver(delegate, listener, branchResolver);
    }

    public UnsyncedChangeResolver(@NotNull HookOptions delegate, @NotNull ProgressObserver listener,
                                  @NotNull TranslationObserver branchResolver) {
        this.delegate = delegate;
        this.listener = listener;
        this.branchResolver = branchResolver;

        // Uses JGit's SystemReader for the time and time zone rather than the system clock
        // directly.
        final long time = SystemReader.getInstance().getCurrentTime();
        final int tz = SystemReader.getInstance().getTimezone(time);
        this.resolverIdent = new PersonIdent(TranslationLocation.PRODUCT_NAME, "support@vendor.example", time, tz);
        this.pendingByCommit = new HashMap<CommitId, List<PathConflict>>();
    }

    /**
     * Repeated calls add to the per-commit lists rather than replacing them, so binding the same
     * branches twice records each conflict twice.
     */
    public void bindRepository(RepositorySession repository, List<UnsyncedBranch> knownCommits) {
        this.repository = repository;

        this.branchResolver.bind(knownCommits);
        for (final UnsyncedBranch commit : knownCommits) {
            for (final PathConflict pending : commit.getConflicts()) {
                // Several branches can share one commit, so their conflicts are grouped under a
                // single key.
                if (!pendingByCommit.containsKey(pending.getCommit())) {
                    pendingByCommit.put(pending.getCommit(), new ArrayList<PathConflict>());
                }
                pendingByCommit.get(pending.getCommit()).add(pending);
            }
        }
    }

    @Override
    public void onProgress(long totalWork, long remainingWork) {
        delegate.onProgress(totalWork, remainingWork);
    }

    @Override
    public void onChange(@NotNull MappingEvent event) {
        // The delegate hears of the event before any conflict is resolved.
        delegate.onChange(event);

        final List<PathConflict> pendingConflicts = pendingByCommit.get(event.getCommit());
        if (pendingConflicts != null) {
            for (final PathConflict commitConflict : pendingConflicts) {
                markResolved(commitConflict, describeUnsynced(event));
            }
        }
    }

    @Override
    public void onComplete(@NotNull SkippedCommit commit) {
        delegate.onComplete(commit);

        // The key is the skipped commit itself, while the message names the commit it was merged
        // into.
        final List<PathConflict> pendingConflicts = pendingByCommit.get(commit.getCommit());
        if (pendingConflicts != null) {
            for (final PathConflict commitConflict : pendingConflicts) {
                markResolved(commitConflict, describeMerge(commit));
            }
        }
    }

    /**
     * Failures are logged with a request to remove the ref by hand, not thrown, so one bad
     * conflict does not stop the others or the delegate's events.
     */
    private void markResolved(PathConflict pendingConflict, @NotNull String message) {
        if (repository == null) {
            return;
        }

        RefStorage writer = null;
        try {
            final String pushMessage = "'" + pendingConflict.getRef() + "' synchronized successfully";

            // The ref goes first; if that fails, no resolution is written to storage.
            removeRef(pendingConflict, pushMessage);

            // The conflict writes its resolution through the open writer, which is committed under
            // resolverIdent with the same message used for the ref update.
            writer = RefStorage.open(repository.getContext(), TranslationLocation.UNSYNCED_REF);
            pendingConflict.setWriter(writer);
            pendingConflict.setResolution(message);
            pendingConflict.clearWriter(writer);
            writer.commit(resolverIdent, pushMessage);

            Logger2.getInstance().logFormatted("Resolved %s: %s", pendingConflict, message);
        } catch (TranslatorException e) {
            // removeRef's TranslatorException arrives here too, through @SneakyThrows.
            Logger2.getInstance().logExceptionFormatted(e, "Failed to mark %s as resolved; remove ref %s manually", pendingConflict, pendingConflict.getRef());
        } finally {
            // Resetting on every path leaves the storage writer without pending changes after a
            // failure.
            if (writer != null) {
                writer.reset();
            }
        }
    }

    @SneakyThrows
    private void removeRef(PathConflict pendingConflict, String pushMessage) {
        if (repository == null) {
            return;
        }
        try {
            // Null is passed as the new target, with a reflog message; the returned id is the
            // ref's previous value.
            final CommitId commitHash = RefUpdate2.setRefWithLog(repository.getContext(), pendingConflict.getRef(),
                    null, true, resolverIdent, pushMessage);
            // The branch resolver is told only after the ref update succeeds.
            branchResolver.track(pendingConflict);
            // A previous value that differs from the conflict's commit means the ref moved after
            // conflicts were collected; this is only logged.
            if (commitHash != null && !commitHash.equals(pendingConflict.getCommit())) {
                Logger2.getInstance().logFormatted("Possible race condition: ref %s unexpectedly refers to %s",
                        pendingConflict.getName(), commitHash);
            }
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e, "Failed to remove %s", pendingConflict.getRef());
        }
    }

    private String describeUnsynced(MappingEvent event) {
        return "Unsynced changes (commit '" + event.getCommit() + "') have been translated to revision " + event.getRevision();
    }

    private String describeMerge(SkippedCommit commit) {
        return "Unsynced changes have been merged to commit '" + commit.getEvent().getCommit() + "' and translated to revision " + commit.getEvent().getRevision();
    }

    /**
     * Goes to listener, which is the delegate when it implements ProgressObserver and
     * ProgressObserver.DEFAULT otherwise.
     */
    @Override
    public void onCommitRecord(CommitRecord commitRecord) {
        listener.onCommitRecord(commitRecord);
    }

    @Override
    public void onFinish() {
        delegate.onFinish();
    }

    // The same callbacks as the push engine's event sink (004 push.SkippedCommitQueue and the
    // commit result checker report through it; 002 twin ReferenceSyncListener): the range goes to
    // onProgress, a mapped commit to onChange, a commit merged into a translated one to onComplete.

    @Override
    public void onRange(long numericLowerRevision, long numericUpperRevision) {
        onProgress(numericLowerRevision, numericUpperRevision);
    }

    @Override
    public void onEntry(RepositoryEvent repositoryEvent) {
        onChange(toMappingEvent(repositoryEvent));
    }

    @Override
    public void onEvent(SkippedRevisionEvent skippedRevisionEvent) {
        onComplete(new SkippedCommit(skippedRevisionEvent.getCommit(), toMappingEvent(skippedRevisionEvent.getMerge())));
    }

    @NotNull
    private static MappingEvent toMappingEvent(@NotNull RepositoryEvent event) {
        final Object source = event.getSource();
        // A null source stays null, and any other source is passed as its string form; the fourth
        // field is always null here.
        return new MappingEvent(source == null ? null : source.toString(), event.getNotifier(), event.getKind(),
                null, event.getRevision(), event.getTarget());
    }
}
