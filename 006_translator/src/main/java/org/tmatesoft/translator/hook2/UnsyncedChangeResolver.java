package org.tmatesoft.translator.hook2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.RefStore;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.model.RefUpdater;
import com.miratra.svngitkit.core.model.TranslationSession;
import lombok.SneakyThrows;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.util.SystemReader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook.CommitRecord;
import org.tmatesoft.translator.logging.LoggerFacade;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Forwards hook callbacks to the delegate. When a commit carrying pending path conflicts is
 * translated or merged, it removes each conflict's ref and records the resolution under the
 * unsynced ref.
 */
public class UnsyncedChangeResolver implements ProgressObserver, HookOptions {

    @NotNull
    private final HookOptions delegate;
    @NotNull
    private final ProgressObserver listener;
    @NotNull
    final TranslationObserver branchResolver;

    @NotNull
    private final PersonIdent resolverIdent;
    @NotNull
    private final Map<CommitId, List<PathConflict>> pendingByCommit;

    @Nullable
    private TranslationSession repository;

    @NotNull
    public static UnsyncedChangeResolver create(@Nullable HookOptions delegate) {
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

        // Time and timezone are captured once, so every resolution written by this instance
        // carries the same timestamp.
        final long time = SystemReader.getInstance().getCurrentTime();
        final int tz = SystemReader.getInstance().getTimezone(time);
        this.resolverIdent = new PersonIdent(TranslationLocation.PRODUCT_NAME, "support@vendor.example", time, tz);
        this.pendingByCommit = new HashMap<CommitId, List<PathConflict>>();
    }

    /**
     * Conflicts are grouped by their commit so onChange and onComplete can find them by the
     * event's commit.
     */
    public void bindRepository(TranslationSession repository, List<UnsyncedBranch> knownCommits) {
        this.repository = repository;

        this.branchResolver.bind(knownCommits);
        for (final UnsyncedBranch commit : knownCommits) {
            for (final PathConflict pending : commit.getConflicts()) {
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
        // The delegate is notified before any conflicts are resolved.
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

        final List<PathConflict> pendingConflicts = pendingByCommit.get(commit.getCommit());
        if (pendingConflicts != null) {
            for (final PathConflict commitConflict : pendingConflicts) {
                markResolved(commitConflict, describeMerge(commit));
            }
        }
    }

    private void markResolved(PathConflict pendingConflict, @NotNull String message) {
        // Does nothing until bindRepository has supplied a session.
        if (repository == null) {
            return;
        }

        RefWriter writer = null;
        try {
            final String pushMessage = "'" + pendingConflict.getRef() + "' synchronized successfully";

            // The conflict's ref is removed before the resolution is recorded.
            removeRef(pendingConflict, pushMessage);

            writer = RefWriter.open(repository, TranslationLocation.UNSYNCED_REF);
            pendingConflict.setWriter(writer);
            pendingConflict.setResolution(message);
            // The writer is attached only while the resolution is set, then detached before the
            // write.
            pendingConflict.clearWriter(writer);
            writer.write(resolverIdent, pushMessage);

            LoggerFacade.getInstance().logFormatted("Resolved %s: %s", pendingConflict, message);
        } catch (TranslatorException e) {
            // Failures are logged, not rethrown, so remaining conflicts for the same commit are
            // still processed.
            LoggerFacade.getInstance().logException(e, "Failed to mark %s as resolved; remove ref %s manually", pendingConflict, pendingConflict.getRef());
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    @SneakyThrows
    private void removeRef(PathConflict pendingConflict, String pushMessage) {
        if (repository == null) {
            return;
        }
        try {
            final RefStore refs = repository.getGitContext().getRefs();

            final CommitId commitHash = RefUpdater.update(repository.getGitContext(), refs.findRef(pendingConflict.getRef()),
                    null, true, resolverIdent, pushMessage);
            branchResolver.track(pendingConflict);
            // A differing hash is only logged; the removal is not undone.
            if (commitHash != null && !commitHash.equals(pendingConflict.getCommit())) {
                LoggerFacade.getInstance().logFormatted("Possible race condition: ref %s unexpectedly refers to %s",
                        pendingConflict.getName(), commitHash);
            }
        } catch (GitKitException2 e) {
            // Converted to TranslatorException so markResolved's handler catches it.
            throw TranslatorException.withMessage(e, "Failed to remove %s", pendingConflict.getRef());
        }
    }

    private String describeUnsynced(MappingEvent event) {
        return "Unsynced changes (commit '" + event.getCommit() + "') have been translated to revision " + event.getRevision();
    }

    private String describeMerge(SkippedCommit commit) {
        return "Unsynced changes have been merged to commit '" + commit.getEvent().getCommit() + "' and translated to revision " + commit.getEvent().getRevision();
    }

    @Override
    public void onCommitRecord(CommitRecord commitRecord) {
        // Goes to the progress observer, not the delegate; it is the delegate only when the
        // delegate implements ProgressObserver.
        listener.onCommitRecord(commitRecord);
    }

    @Override
    public void onFinish() {
        delegate.onFinish();
    }
}
