/*
 * Creates, moves or deletes one Git ref through JGit, optionally checked against an expected old
 * commit, and reports the outcome as a RefUpdateResult holding a CommitRecord of old and new
 * values. Callers build an instance with create or createForRepository, adjust it with setters,
 * then call tryUpdate for one attempt or updateWithRetries for up to MAX_ATTEMPTS attempts with
 * lock cleaning in between; both go through doUpdate. The static helpers turn failed results into
 * exception messages. createRefLockFactory supplies a RefStrategy that reads a ref's current
 * commit to serve as the expected value.
 */
package org.tmatesoft.translator.hook2;

import org.tmatesoft.translator.chook.RepositoryKey;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.RefUpdate.Result;
import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook.CommitRecord;
import org.tmatesoft.translator.exception.TranslatorRuntimeException;
import org.tmatesoft.translator.chook.GitRepositoryAccess;
import org.tmatesoft.translator.chook.WorkspaceLayout;
import org.tmatesoft.translator.repository.RefUpdateResult;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.fetch.RefStrategy;

public class RefUpdater {

    /**
     * Number of doUpdate calls made by updateWithRetries; describeFailures also quotes it in its
     * message.
     */
    public static final int MAX_ATTEMPTS = 4;
    public static final int NO_RETRY_FLAG = 1;

    public static RefUpdater create(
        @NotNull Repository repository,
        @NotNull RepositoryKey context,
        @NotNull WorkspaceLayout lockCleaner,
        @NotNull Ref2 refName,
        @Nullable CommitId newValue) {
        return new RefUpdater(repository, context, lockCleaner, refName, newValue);
    }

    /**
     * Same as create, but takes the JGit repository from the GitSvnRepository and first maps the
     * ref name through the repository's URL provider (toPath).
     */
    public static RefUpdater createForRepository(
        @NotNull GitSvnRepository repository,
        @NotNull RepositoryKey context,
        @NotNull WorkspaceLayout lockCleaner,
        @NotNull Ref2 refName,
        @Nullable CommitId newValue) {
        return create(repository.getRepository(), context, lockCleaner,
            Ref2.fromName(repository.getUrlProviderChecked().toPath(refName).getName()), newValue);
    }

    /**
     * Default reflog texts, picked by getReflogMessage according to whether newValue is null.
     */
    static final String UPDATED_BY_MESSAGE = "Ref was updated by " + Version.getInstance().getReadableName();
    static final String DELETED_BY_MESSAGE = "Ref was deleted by " + Version.getInstance().getReadableName();

    // @formatter:off
    @NotNull private final Repository repository;
    @NotNull private final RepositoryKey context;
    @NotNull private final WorkspaceLayout lockCleaner;
    @NotNull private final Ref2 refName;
    /**
     * Null means the ref is deleted rather than moved.
     */
    @Nullable private final CommitId newValue;

    /**
     * When set, JGit compares the ref's current id with this one under the ref lock and reports
     * LOCK_FAILURE on a mismatch; null skips that check.
     */
    @Nullable private CommitId expectedOld;
    private String reflogMessage;
    private PersonIdent committer;
    private boolean retryOnConflict;
    private boolean cleanLocks;
    private boolean dereference;
    // @formatter:on

    private RefUpdater(
        @NotNull Repository repository,
        @NotNull RepositoryKey context,
        @NotNull WorkspaceLayout lockCleaner,
        @NotNull Ref2 refName,
        @Nullable CommitId newValue) {
        this.repository = repository;
        this.context = context;
        this.lockCleaner = lockCleaner;
        this.refName = refName;
        this.newValue = newValue;

        expectedOld = null;
        reflogMessage = null;
        committer = null;
        // Defaults: a lock failure is thrown by tryUpdate and by the last attempt of
        // updateWithRetries, locks are cleaned between retries, and updateRef is called with true.
        retryOnConflict = true;
        cleanLocks = true;
        dereference = true;
    }

    @NotNull
    private Repository getRepository() {
        return repository;
    }

    @NotNull
    private RepositoryKey getContext() {
        return context;
    }

    @NotNull
    private WorkspaceLayout getLockCleaner() {
        return lockCleaner;
    }

    @NotNull
    private Ref2 getRefName() {
        return refName;
    }

    @Nullable
    private CommitId getNewValue() {
        return newValue;
    }

    @Nullable
    private CommitId getExpectedOld() {
        return expectedOld;
    }

    public void setExpectedOld(@Nullable CommitId expectedOld) {
        this.expectedOld = expectedOld;
    }

    /**
     * Without an explicit message, DELETED_BY_MESSAGE is used when this updater deletes the ref
     * and UPDATED_BY_MESSAGE otherwise.
     */
    public String getReflogMessage() {
        if (reflogMessage == null) {
            return newValue == null ? DELETED_BY_MESSAGE : UPDATED_BY_MESSAGE;
        }
        return reflogMessage;
    }

    public void setReflogMessage(String reflogMessage) {
        this.reflogMessage = reflogMessage;
    }

    /**
     * Without an explicit committer, the reflog entry uses the identity from
     * NoteMappingStore.committerIdent().
     */
    public PersonIdent getCommitter() {
        if (committer == null) {
            return NoteMappingStore.committerIdent();
        }
        return committer;
    }

    public void setCommitter(PersonIdent committer) {
        this.committer = committer;
    }

    public boolean isCleanLocks() {
        return cleanLocks;
    }

    public void setCleanLocks(boolean cleanLocks) {
        this.cleanLocks = cleanLocks;
    }

    public boolean isRetryOnConflict() {
        return retryOnConflict;
    }

    public void setRetryOnConflict(boolean retryOnConflict) {
        this.retryOnConflict = retryOnConflict;
    }

    public void setDereference(boolean dereference) {
        this.dereference = dereference;
    }

    /**
     * Makes a single attempt. With retryOnConflict true (the default), a lock failure is not
     * returned but thrown by doUpdate as a wrapped IOException; with false it comes back as a
     * result flagged as a lock failure.
     */
    @NotNull
    public RefUpdateResult tryUpdate() {
        return doUpdate(isRetryOnConflict());
    }

    /**
     * Calls doUpdate up to MAX_ATTEMPTS times without pausing and returns the first result that is
     * not a lock failure. With four attempts, failures of the second and third attempts each
     * trigger lock cleaning when cleanLocks is set. A failure of the fourth attempt throws a
     * GitKitException2 naming the ref if retryOnConflict is true, and otherwise returns that
     * failed result.
     */
    public RefUpdateResult updateWithRetries() {
        Ref2 refName = getRefName();
        for (int i = 0; i < MAX_ATTEMPTS; i++) {
            // Passing false makes doUpdate return lock failures instead of throwing, so the loop
            // can see and count them.
            RefUpdateResult result = doUpdate(false);
            if (!result.isLockFailure()) {
                return result;
            }
            if (i == MAX_ATTEMPTS - 1) {
                if (isRetryOnConflict()) {
                    throw newUpdateException(refName, result, context);
                } else {
                    return result;
                }
            }
            // Cleaning starts only after the second failed attempt, so the first retry runs
            // without touching any lock file; a TranslatorException from the cleaner becomes
            // unchecked.
            if (i >= 1 && cleanLocks) {
                try {
                    getLockCleaner().isExcluded(refName);
                } catch (TranslatorException e) {
                    throw new TranslatorRuntimeException(e);
                }
            }
        }
        // Not reached while MAX_ATTEMPTS is at least 1, because the last iteration always returns
        // or throws.
        return null;
    }

    /**
     * Builds and runs a JGit RefUpdate and turns its status into a RefUpdateResult. The flag
     * triggers no retry here. When it is true, LOCK_FAILURE falls through to the status check and
     * is thrown; when it is false, LOCK_FAILURE is returned with the lock-failure flag set.
     */
    private RefUpdateResult doUpdate(boolean retryOnConflict) {
        try {
            Repository repository = getRepository();
            Ref2 refName = getRefName();
            // JGit's second argument here is the detach flag: when true, a symbolic ref named here
            // is written with a plain id rather than moving its target.
            RefUpdate update = repository.updateRef(refName.getName(), dereference);
            ObjectId newValue = this.newValue != null ? this.newValue.getObjectId() : null;
            ObjectId oldValue = expectedOld == null ? null : expectedOld.getObjectId();
            update.setRefLogIdent(getCommitter());
            // The true argument asks JGit to append the update's status to the reflog message.
            update.setRefLogMessage(getReflogMessage(), true);

            if (oldValue != null) {
                update.setExpectedOldObjectId(oldValue);
            }

            Result r;
            // Both deletion and move are forced, so JGit does not reject them for not being
            // fast-forward; an expected old id, if set, still guards them.
            if (newValue == null) {
                update.setForceUpdate(true);
                r = update.delete();
            } else {
                update.setNewObjectId(newValue);
                r = update.forceUpdate();
            }

            // Make sure we have the actual value we have compared upon.
            oldValue = update.getOldObjectId();

            // A ref that did not exist has no old id, so the record uses the zero id. For example,
            // creating a new branch records zero as old and the new commit as new, with status
            // NEW.
            if (oldValue == null) {
                oldValue = ObjectId.zeroId();
            }
            CommitRecord record = new CommitRecord(refName,
                CommitId.of(oldValue),
                this.newValue == null ? CommitId.zero() : this.newValue);

            // LOCK_FAILURE covers both a lock held by another writer and a mismatch with the
            // expected old id.
            if (r == Result.LOCK_FAILURE && !retryOnConflict) {
                return new RefUpdateResult(record, true);
            }

            // Only these four statuses count as success. Any other status, such as REJECTED or
            // IO_FAILURE, becomes an IOException naming the ref, the target and the status, which
            // the catch block wraps into a GitKitException2.
            if (r != Result.FAST_FORWARD && r != Result.FORCED && r != Result.NEW && r != Result.NO_CHANGE) {
                throw new IOException("Could not update '" + refName + "' to " + this.newValue + ", reason: " + r);
            }

            return new RefUpdateResult(record, false);
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        }
    }

    /**
     * Puts a single failed result into a one-entry map so it gets the same message format as
     * newRefsException.
     */
    private static GitKitException2 newUpdateException(Ref2 refName, RefUpdateResult result, RepositoryKey context) {
        Map<Ref2, RefUpdateResult> failedRefs = new HashMap<Ref2, RefUpdateResult>();
        failedRefs.put(refName, result);
        return new GitKitException2(describeFailures(failedRefs, context));
    }

    public static TranslatorException newRefsException(Map<Ref2, RefUpdateResult> failedRefs, RepositoryKey context) {
        String message = describeFailures(failedRefs, context);
        return TranslatorException.create(message);
    }

    /**
     * Each result's ref must be a CommitRecord, as doUpdate creates. For each failed ref the
     * message gives its name, its old and new ids abbreviated to five hex digits, and a hint to
     * delete the ref's .lock file. The header always cites MAX_ATTEMPTS, and entries follow
     * HashMap iteration order.
     */
    @NotNull
    private static String describeFailures(Map<Ref2, RefUpdateResult> failedRefs, RepositoryKey context) {
        StringBuilder message = new StringBuilder();
        message.append("Failed to update the following refs after ");
        message.append(MAX_ATTEMPTS);
        message.append(" attempts:");
        for (RefUpdateResult failedRef : failedRefs.values()) {
            CommitRecord record = (CommitRecord) failedRef.getRef();
            message.append("\n")
                .append(record.getRefName())
                .append(" from ")
                .append(record.getOldValue().getObjectId().abbreviate(5).name())
                .append(" to ")
                .append(record.getNewValue().getObjectId().abbreviate(5).name())
                .append(":\n")
                .append("  ")
                .append("Delete the lock file: ")
                .append(record.getRefName())
                .append(".lock")
                .append("\n")
                .append("  ")
                .append("if no other processes access Git repository: ")
                .append(context.getPath());
        }
        return message.toString();
    }

    /**
     * The returned RefStrategy reads each ref's value fresh from disk; every call opens its own
     * repository through GitRepositoryAccess.FACTORY, and try-with-resources closes it again.
     */
    @NotNull
    public static RefStrategy createRefLockFactory(
        @NotNull final RepositoryKey context, @NotNull final WorkspaceLayout lockCleaner, final boolean cleanLocks) {
        return new RefStrategy() {
            /**
             * The ref's current value, read just before the fetch moves it, so a change made to the
             * ref in between fails the update. A stale lock of the ref is cleaned first when asked.
             */
            @Override
            public CommitId getExpectedCommit(@NotNull Ref2 ref) {
                if (cleanLocks) {
                    lockCleaner.isExcluded(ref);
                }
                try (Repository repository = GitRepositoryAccess.FACTORY.openRepository(context, true)) {
                    org.eclipse.jgit.lib.Ref current = repository.exactRef(ref.getName());
                    // Null when the ref is missing or has no object id.
                    return current == null || current.getObjectId() == null ? null : CommitId.of(current.getObjectId());
                } catch (IOException e) {
                    throw GitKitException2.wrap(e);
                }
            }
        };
    }
}
