package org.tmatesoft.translator.hook2;

import org.tmatesoft.translator.chook.RepositoryKey;

import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.RepositorySettings;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.push.CommitterReporter;
import org.tmatesoft.translator.lockprops.CommitEvent;
import org.tmatesoft.translator.registry.AuthorCounter;
import org.tmatesoft.translator.registry.CommitRecord;
import org.tmatesoft.translator.util.CommitterReport;
import org.tmatesoft.translator.util.TranslatorException;
import com.miratra.svngitkit.core.internal.ident.IdentFormatter;
import com.miratra.svngitkit.core.fetch.CommitId;

/**
 * Counts authors of Git-only commits toward the license limits, skipping commits dated before a
 * one-year cutoff.
 */
public class CommitterReportUpdater  implements CommitterReporter {
	@NotNull
	private final RepositoryKey context;
	@NotNull
	private final IdentFormatter formatter;
	@NotNull
	private final CommitterReport reportStore;
	private final int primaryLimit;
	private final int secondaryLimit;
	private final Date cutoffDate;

	/**
	 * Returns NO_OP when there is no license type, the type is unlimited, or neither limit is
	 * active. A limit is active only when it is above 0 and below Integer.MAX_VALUE.
	 */
	public static CommitterReporter create(
			@NotNull RepositoryKey context,
			@NotNull RepositorySettings config,
			@NotNull CommitterReport reportStore,
			@NotNull IdentFormatter formatter
	) {
		String licenseType = config.getLicenseType();

		if (licenseType == null) {
			return NO_OP;
		}

		if (config.isUnlimited(licenseType)) {
			return NO_OP;
		}

		int primaryLimit = config.getPrimaryLimit(licenseType);
		int secondaryLimit = config.getSecondaryLimit(licenseType);

		boolean isPrimaryActive = primaryLimit > 0 && primaryLimit != Integer.MAX_VALUE;
		boolean isSecondaryActive = secondaryLimit > 0 && secondaryLimit != Integer.MAX_VALUE;

		if (!isPrimaryActive && !isSecondaryActive) {
			return NO_OP;
		}

		return new CommitterReportUpdater(context, formatter, reportStore, primaryLimit, secondaryLimit);
	}

	public CommitterReportUpdater(@NotNull RepositoryKey context, @NotNull IdentFormatter formatter, @NotNull CommitterReport reportStore, int primaryLimit, int secondaryLimit) {
		this.context = context;
		this.formatter = formatter;
		this.reportStore = reportStore;
		this.primaryLimit = primaryLimit;
		this.secondaryLimit = secondaryLimit;
		// The cutoff is fixed once, when the object is built, and is not moved forward as time
		// passes.
		this.cutoffDate = LicenseChecker.getOneYearAgo();
	}

	private boolean isAfterCutoff(@NotNull Date date) {
		if (cutoffDate == null) {
			return true;
		}
		// A commit dated exactly at the cutoff counts. A null cutoff counts every commit.
		return date.after(cutoffDate) || date.equals(cutoffDate);
	}

	@Override
	public void onCommit(@NotNull CommitEvent event) {
		// Commits that already carry an SVN revision are not counted.
		if (event.getMapping().getSvnRevision() != null) {
			return;
		}

		CommitId gitCommitHash = event.getMapping().getGitCommit().getId();
		if (gitCommitHash == null) {
			return;
		}

		PersonIdent authorIdent = event.getMapping().getGitCommit().getAuthor();
		if (authorIdent == null) {
			return;
		}

		if (!this.isAfterCutoff(authorIdent.getWhen())) {
			return;
		}

		String pushMail = this.formatter.format(authorIdent);
		try {
			reportStore.open();
			reportStore.bind(this.context, formatter);
			// The store's timestamp is read before writing and set back to this value afterwards.
			Date initialDate = reportStore.getTimestamp();
			CommitRecord commitRecord = new CommitRecord(authorIdent, pushMail, gitCommitHash.toString(), context);

			AuthorCounter primarySnapshot = reportStore.getPrimaryCounter();
			// Uses the same activity test as create. If the counter is missing, this limit is
			// skipped.
			if (primaryLimit > 0 && primaryLimit != Integer.MAX_VALUE && primarySnapshot != null) {
				primarySnapshot.addCommit(commitRecord);
			}

			AuthorCounter secondarySnapshot = reportStore.getSecondaryCounter();
			if (secondaryLimit > 0 && secondaryLimit != Integer.MAX_VALUE && secondarySnapshot != null) {
				secondarySnapshot.addCommit(commitRecord);
			}

			reportStore.write();
			reportStore.setTimestamp(initialDate);
			reportStore.close();
		} catch (TranslatorException e) {
			Logger2.getInstance().logFormatted("Failed to update committer report: %s <%s>",
					authorIdent.getName(), authorIdent.getEmailAddress());
		}

	}
}
