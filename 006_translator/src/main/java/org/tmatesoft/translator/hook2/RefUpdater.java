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
import org.tmatesoft.translator.svn.TranslatorRuntimeException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;

import com.miratra.svngitkit.core.c.N;
import com.miratra.svngitkit.core.c.U;
import com.miratra.svngitkit.core.c.X;
import com.miratra.svngitkit.core.internal.ae;
import com.miratra.svngitkit.core.internal.d.P;

public class RefUpdater {

    /**
     * updateWithRetries makes at most this many doUpdate calls, and the failure message quotes the
     * same number.
     */
    public static final int MAX_ATTEMPTS = 4;
    public static final int NO_RETRY_FLAG = 1;

    public static RefUpdater create(
        @NotNull Repository repository,
        @NotNull RepositoryKey context,
        @NotNull HookConfig lockCleaner,
        @NotNull U refName,
        @Nullable N newValue) {
        return new RefUpdater(repository, context, lockCleaner, refName, newValue);
    }

    public static RefUpdater createForRepository(
        @NotNull ae repository,
        @NotNull RepositoryKey context,
        @NotNull HookConfig lockCleaner,
        @NotNull X refName,
        @Nullable N newValue) {
        return create(repository.h(), context, lockCleaner,
            repository.L().a(refName), newValue);
    }

    static final String UPDATED_BY_MESSAGE = "Ref was updated by " + Version.getInstance().getReadableName();
    static final String DELETED_BY_MESSAGE = "Ref was deleted by " + Version.getInstance().getReadableName();

    // @formatter:off
    @NotNull private final Repository repository;
    @NotNull private final RepositoryKey context;
    @NotNull private final HookConfig lockCleaner;
    @NotNull private final U refName;
    @Nullable private final N newValue;

    @Nullable private N expectedOld;
    private String reflogMessage;
    private PersonIdent committer;
    private boolean retryOnConflict;
    private boolean cleanLocks;
    private boolean dereference;
    // @formatter:on

    private RefUpdater(
        @NotNull Repository repository,
        @NotNull RepositoryKey context,
        @NotNull HookConfig lockCleaner,
        @NotNull U refName,
        @Nullable N newValue) {
        this.repository = repository;
        this.context = context;
        this.lockCleaner = lockCleaner;
        this.refName = refName;
        this.newValue = newValue;

        // Defaults: no expected old value, retry on conflict, clean locks and follow symbolic
        // refs.
        expectedOld = null;
        reflogMessage = null;
        committer = null;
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
    private HookConfig getLockCleaner() {
        return lockCleaner;
    }

    @NotNull
    private U getRefName() {
        return refName;
    }

    @Nullable
    private N getNewValue() {
        return newValue;
    }

    @Nullable
    private N getExpectedOld() {
        return expectedOld;
    }

    public void setExpectedOld(@Nullable N expectedOld) {
        this.expectedOld = expectedOld;
    }

    public String getReflogMessage() {
        if (reflogMessage == null) {
            // A null new value means delete, so the default reflog message follows that choice.
            return newValue == null ? DELETED_BY_MESSAGE : UPDATED_BY_MESSAGE;
        }
        return reflogMessage;
    }

    public void setReflogMessage(String reflogMessage) {
        this.reflogMessage = reflogMessage;
    }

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

    @NotNull
    public CommitResult tryUpdate() {
        return doUpdate(isRetryOnConflict());
    }

    public CommitResult updateWithRetries() {
        U refName = getRefName();
        // Each attempt passes false, so a lock failure comes back as a result and is not thrown at
        // once.
        for (int i = 0; i < MAX_ATTEMPTS; i++) {
            CommitResult result = doUpdate(false);
            if (!result.isLockFailure()) {
                return result;
            }
            // After the last lock failure this throws when retryOnConflict is set; otherwise the
            // failed result is returned.
            if (i == MAX_ATTEMPTS - 1) {
                if (isRetryOnConflict()) {
                    throw newUpdateException(refName, result, context);
                } else {
                    return result;
                }
            }
            // Stale locks are cleaned only from the second failed attempt on, giving a concurrent
            // writer one retry first.
            if (i >= 1 && cleanLocks) {
                try {
                    getLockCleaner().cleanLock(refName);
                } catch (TranslatorException e) {
                    throw new TranslatorRuntimeException(e);
                }
            }
        }
        // Not reached while MAX_ATTEMPTS is positive, since the last iteration always returns or
        // throws.
        return null;
    }

    private CommitResult doUpdate(boolean retryOnConflict) {
        try {
            Repository repository = getRepository();
            U refName = getRefName();
            RefUpdate update = repository.updateRef(refName.a(), dereference);
            ObjectId newValue = this.newValue != null ? this.newValue.b() : null;
            ObjectId oldValue = expectedOld == null ? null : expectedOld.b();
            update.setRefLogIdent(getCommitter());
            update.setRefLogMessage(getReflogMessage(), true);

            // Without an expected old value the update is not conditional on the current ref
            // value.
            if (oldValue != null) {
                update.setExpectedOldObjectId(oldValue);
            }

            Result r;
            if (newValue == null) {
                // Deletion is forced so that deleting a ref does not fail for not being merged.
                update.setForceUpdate(true);
                r = update.delete();
            } else {
                update.setNewObjectId(newValue);
                r = update.forceUpdate();
            }

            // Make sure we have the actual value we have compared upon.
            oldValue = update.getOldObjectId();

            // A ref that did not exist before is recorded with the zero id as its old value.
            if (oldValue == null) {
                oldValue = ObjectId.zeroId();
            }
            CommitRecord record = new CommitRecord(refName,
                N.c(oldValue),
                this.newValue == null ? N.a() : this.newValue);

            // A lock failure is returned only when retryOnConflict is false; otherwise it falls
            // through and is thrown below.
            if (r == Result.LOCK_FAILURE && !retryOnConflict) {
                return new CommitResult(record, true);
            }

            // Any other result, such as REJECTED, becomes an IOException that is rethrown wrapped.
            if (r != Result.FAST_FORWARD && r != Result.FORCED && r != Result.NEW && r != Result.NO_CHANGE) {
                throw new IOException("Could not update '" + refName + "' to " + this.newValue + ", reason: " + r);
            }

            return new CommitResult(record, false);
        } catch (IOException e) {
            throw com.miratra.svngitkit.core.b.i.a(e);
        }
    }

    private static com.miratra.svngitkit.core.b.i newUpdateException(U refName, CommitResult result, RepositoryKey context) {
        Map<U, CommitResult> failedRefs = new HashMap<U, CommitResult>();
        failedRefs.put(refName, result);
        return new com.miratra.svngitkit.core.b.i(describeFailures(failedRefs, context));
    }

    public static TranslatorException newRefsException(Map<U, CommitResult> failedRefs, RepositoryKey context) {
        String message = describeFailures(failedRefs, context);
        return TranslatorException.create(message);
    }

    @NotNull
    private static String describeFailures(Map<U, CommitResult> failedRefs, RepositoryKey context) {
        StringBuilder message = new StringBuilder();
        message.append("Failed to update the following refs after ");
        message.append(MAX_ATTEMPTS);
        message.append(" attempts:");
        for (CommitResult failedRef : failedRefs.values()) {
            CommitRecord record = failedRef.getRecord();
            message.append("\n")
                .append(record.getRefName())
                .append(" from ")
                .append(record.getOldValue().b().abbreviate(5).name())
                .append(" to ")
                .append(record.getNewValue().b().abbreviate(5).name())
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

    @NotNull
    public static P createRefLockFactory(
        @NotNull RepositoryKey context, @NotNull HookConfig lockCleaner, boolean cleanLocks) {
        return new RefUpdater$1(context, lockCleaner, cleanLocks);
    }
}
