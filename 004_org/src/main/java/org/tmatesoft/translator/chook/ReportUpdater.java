/*
 * Records Git commit authors into committer registries held by a SyncErrorStore as tasks complete.
 * create decides up front whether any recording applies and returns the no-op consumer if not;
 * accept then filters each task result and, while holding the store's lock, loads the store,
 * registers one CommitterInfo entry in each enabled registry and saves it. The first limit enables
 * the unknown-errors registry, the second the Git-to-SVN registry.
 */
package org.tmatesoft.translator.chook;

import java.util.Date;

import com.miratra.svngitkit.core.fetch.CommitId;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.RepositorySettings;
import org.tmatesoft.translator.license.CommitterInfo;
import org.tmatesoft.translator.license.CommitterRegistry;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.push.TaskConsumer;
import org.tmatesoft.translator.commit.TaskResult;
import org.tmatesoft.translator.util.SyncErrorStore;
import org.tmatesoft.translator.util.TranslatorException;

public class ReportUpdater implements TaskConsumer {

    @NotNull
    private final RepositoryKey revision;
    @NotNull
    private final com.miratra.svngitkit.core.internal.authors.IdentityResolver context;
    @NotNull
    private final SyncErrorStore reporter;

    private final int firstLimit;
    private final int secondLimit;

    private final Date since;

    public static TaskConsumer create(@NotNull RepositoryKey revision, @NotNull RepositorySettings settings, @NotNull SyncErrorStore reporter, @NotNull com.miratra.svngitkit.core.internal.authors.IdentityResolver context) {
        // get uuid
        final String uuid = settings.getUuid();
        if (uuid == null) {
            return NOOP;
        }

        // ignore stash repositories
        if (settings.isAtlassianStash(uuid)) {
            return NOOP;
        }

        // nothing to update if neither limit is set
        final int firstLimit = settings.getTtl(uuid);
        final int secondLimit = settings.getSize(uuid);
        // A limit counts as unset when it is zero, negative or Integer.MAX_VALUE. Example: ttl 0
        // and size Integer.MAX_VALUE give NOOP, while ttl 30 and size 0 give an updater that
        // registers only into the first store.
        if ((firstLimit <= 0 || firstLimit == Integer.MAX_VALUE) && (secondLimit <= 0 || secondLimit == Integer.MAX_VALUE)) {
            return NOOP;
        }

        return new ReportUpdater(revision, context, reporter, firstLimit, secondLimit);
    }

    public ReportUpdater(@NotNull RepositoryKey revision, @NotNull com.miratra.svngitkit.core.internal.authors.IdentityResolver context, @NotNull SyncErrorStore reporter, int firstLimit, int secondLimit) {
        this.revision = revision;
        this.context = context;
        this.reporter = reporter;
        this.firstLimit = firstLimit;
        this.secondLimit = secondLimit;
        // The counting start date is fixed once per instance; isAfterSince compares every author
        // date with it.
        this.since = RegistrationDates.getCountingStartDate();
    }

    private boolean isAfterSince(@NotNull Date date) {
        // Without a start date every commit counts; otherwise the test is inclusive, so a commit
        // dated exactly at the start date is counted.
        if (since == null) return true;
        return date.after(since) || date.equals(since);
    }

    @Override
    public void accept(@NotNull TaskResult result) {
        // ignore skipped tasks: they made no commit
        if (result.getTask().getSkipped() != null) return;

        // check if we have commit in a task
        final CommitId commit = result.getTask().getContext().getCommitKey();
        if (commit == null) return;

        // extract author
        final PersonIdent author = result.getTask().getContext().getAuthor();
        if (author == null) return;

        // filter by date
        if (!isAfterSince(author.getWhen())) return;

        // The SVN-side name from the identity resolver is stored in the entry next to the Git
        // identity.
        final String authorSvnName = context.mapAuthorName(author);

        try {
            reporter.lock();

            // Loading after the lock is taken means entries are added to the store's current
            // contents.
            reporter.load(revision, context);

            // This date is read before anything is registered and written back after save, so the
            // store keeps the last sync date it had before this update.
            final Date timestamp = reporter.getLastSyncDate();

            // create report entry
            final CommitterInfo entry = new CommitterInfo(author, authorSvnName, commit.toString(), revision);

            // update first store, if any
            final CommitterRegistry firstStore = reporter.getUnknownErrors();
            // The create checks are repeated per store, and a registry the reporter does not
            // provide is skipped.
            if (firstLimit > 0 && firstLimit != Integer.MAX_VALUE && firstStore != null) {
                firstStore.register(entry);
            }

            // update second store, if any
            final CommitterRegistry secondStore = reporter.getGitToSvnErrors();
            if (secondLimit > 0 && secondLimit != Integer.MAX_VALUE && secondStore != null) {
                secondStore.register(entry);
            }

            reporter.save();

            reporter.setLastSyncDate(timestamp);

            reporter.unlock();
        } catch (TranslatorException e) {
            // The failure is logged with the author's name and email and not rethrown, so one
            // failed report does not stop later task results.
            Log2.getInstance().log("Failed to update committer report: %s <%s>", author.getName(), author.getEmailAddress());
        }
    }
}
