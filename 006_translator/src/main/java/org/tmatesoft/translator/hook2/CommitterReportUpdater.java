/*
 * Records the author of each translated commit in the committer registries of a shared report
 * store. The static factory returns NOOP when there is no license type, when that type is
 * unlimited, or when neither limit is active. Otherwise it builds an updater whose accept runs
 * once per task result. accept drops skipped tasks, results without a commit id or author, and
 * commits dated before the cutoff. Under the store lock it then loads the store, registers the
 * commit with each active registry, saves, and restores the last sync date.
 */
package org.tmatesoft.translator.hook2;

import org.tmatesoft.translator.chook.RepositoryKey;

import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.RepositorySettings;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.push.TaskConsumer;
import org.tmatesoft.translator.commit.TaskResult;
import org.tmatesoft.translator.license.CommitterRegistry;
import org.tmatesoft.translator.license.CommitterInfo;
import org.tmatesoft.translator.util.SyncErrorStore;
import org.tmatesoft.translator.util.TranslatorException;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;
import com.miratra.svngitkit.core.fetch.CommitId;

public class CommitterReportUpdater  implements TaskConsumer {
	@NotNull
	private final RepositoryKey context;
	@NotNull
	private final IdentityResolver formatter;
	@NotNull
	private final SyncErrorStore reportStore;
	private final int primaryLimit;
	private final int secondaryLimit;
	private final Date cutoffDate;

	public static TaskConsumer create(
			@NotNull RepositoryKey context,
			@NotNull RepositorySettings config,
			@NotNull SyncErrorStore reportStore,
			@NotNull IdentityResolver formatter
	) {
		String licenseType = config.getLicenseType();

		if (licenseType == null) {
			return NOOP;
		}

		if (config.isUnlimited(licenseType)) {
			return NOOP;
		}

		int primaryLimit = config.getPrimaryLimit(licenseType);
		int secondaryLimit = config.getSecondaryLimit(licenseType);

		// A limit counts as active only when it is positive and not Integer.MAX_VALUE, so a limit
		// of 0 or MAX_VALUE disables its registry.
		boolean isPrimaryActive = primaryLimit > 0 && primaryLimit != Integer.MAX_VALUE;
		boolean isSecondaryActive = secondaryLimit > 0 && secondaryLimit != Integer.MAX_VALUE;

		if (!isPrimaryActive && !isSecondaryActive) {
			return NOOP;
		}

		return new CommitterReportUpdater(context, formatter, reportStore, primaryLimit, secondaryLimit);
	}

	public CommitterReportUpdater(@NotNull RepositoryKey context, @NotNull IdentityResolver formatter, @NotNull SyncErrorStore reportStore, int primaryLimit, int secondaryLimit) {
		this.context = context;
		this.formatter = formatter;
		this.reportStore = reportStore;
		this.primaryLimit = primaryLimit;
		this.secondaryLimit = secondaryLimit;
		// The cutoff is fixed once here, so a long-lived updater keeps the same one-year window
		// for every event it receives.
		this.cutoffDate = LicenseChecker.getOneYearAgo();
	}

	/**
	 * The check is inclusive: a date exactly equal to the cutoff passes, and a null cutoff lets
	 * every date through.
	 */
	private boolean isAfterCutoff(@NotNull Date date) {
		if (cutoffDate == null) {
			return true;
		}
		return date.after(cutoffDate) || date.equals(cutoffDate);
	}

	@Override
	public void accept(@NotNull TaskResult event) {
		if (event.getTask().getSkipped() != null) {
			return;
		}

		CommitId gitCommitHash = event.getTask().getContext().getCommitKey();
		if (gitCommitHash == null) {
			return;
		}

		PersonIdent authorIdent = event.getTask().getContext().getAuthor();
		if (authorIdent == null) {
			return;
		}

		if (!this.isAfterCutoff(authorIdent.getWhen())) {
			return;
		}

		// The author is mapped to its push name before the lock is taken, so the formatter call
		// does not run while the store is held.
		String pushMail = this.formatter.mapAuthorName(authorIdent);
		try {
			reportStore.lock();
			reportStore.load(this.context, formatter);
			// The last sync date is read before anything is registered and set back on the store
			// after save, so this update leaves it at its loaded value.
			Date initialDate = reportStore.getLastSyncDate();
			CommitterInfo commitRecord = new CommitterInfo(authorIdent, pushMail, gitCommitHash.toString(), context);

			CommitterRegistry primarySnapshot = reportStore.getUnknownErrors();
			// This repeats the active-limit test from create for each registry on its own, and a
			// registry the store returns as null is simply skipped.
			if (primaryLimit > 0 && primaryLimit != Integer.MAX_VALUE && primarySnapshot != null) {
				primarySnapshot.register(commitRecord);
			}

			CommitterRegistry secondarySnapshot = reportStore.getGitToSvnErrors();
			if (secondaryLimit > 0 && secondaryLimit != Integer.MAX_VALUE && secondarySnapshot != null) {
				secondarySnapshot.register(commitRecord);
			}

			reportStore.save();
			reportStore.setLastSyncDate(initialDate);
			reportStore.unlock();
		} catch (TranslatorException e) {
			Logger2.getInstance().logFormatted("Failed to update committer report: %s <%s>",
					authorIdent.getName(), authorIdent.getEmailAddress());
		}

	}
}
