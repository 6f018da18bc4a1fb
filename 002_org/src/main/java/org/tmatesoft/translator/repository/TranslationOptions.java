package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.fetch.ExecutionTiming;
import com.miratra.svngitkit.core.fetch.RefChangeListener;
import com.miratra.svngitkit.core.fetch.TransactionTiming;

import java.util.List;

/**
 * Options of one Git-to-Subversion sync: the pushed ref changes (GitLayoutChange) and what the
 * commit translator records and sends for each commit. Built by RepositorySync.createSyncOptions.
 */
public class TranslationOptions {

	/**
	 * This is a raw list that getCommits casts to CommitRecord without a check. Every element must
	 * be one, or reading an element through getCommits throws ClassCastException.
	 */
	private final List refChanges;
	private final boolean updateRefs;
	private final boolean pushNotes;
	private final boolean persistMarks;
	private final boolean mapRevisions;
	private final boolean checkRoot;
	private final boolean setAuthor;
	private final boolean setDate;
	private final boolean fetchBackDisabled;
	private final ExecutionTiming authorMode;
	private final TransactionTiming dateMode;
	private final RefChangeListener commitFilter;
	private final RevisionMetadataMode metadataMode;
	/**
	 * Read as the number of commit attempts on network failures. createSyncOptions always passes
	 * 3.
	 */
	private final int historyDepth;
	private final boolean skipBinary;
	private final boolean ignoreMerges;

	/**
	 * Arguments are stored as given, with no null or range checks. Twelve of them are booleans, so
	 * two swapped arguments still compile; keep each call in this exact order.
	 */
	public TranslationOptions(List refChanges, boolean updateRefs, boolean pushNotes, boolean persistMarks,
							  boolean mapRevisions, boolean checkRoot, boolean setAuthor, boolean setDate,
							  boolean fetchBackDisabled, ExecutionTiming authorMode, TransactionTiming dateMode,
							  RefChangeListener commitFilter, RevisionMetadataMode metadataMode, int historyDepth,
							  boolean skipBinary, boolean ignoreMerges) {
		this.refChanges = refChanges;
		this.updateRefs = updateRefs;
		this.pushNotes = pushNotes;
		this.persistMarks = persistMarks;
		this.mapRevisions = mapRevisions;
		this.checkRoot = checkRoot;
		this.setAuthor = setAuthor;
		this.setDate = setDate;
		this.fetchBackDisabled = fetchBackDisabled;
		this.authorMode = authorMode;
		this.dateMode = dateMode;
		this.commitFilter = commitFilter;
		this.metadataMode = metadataMode;
		this.historyDepth = historyDepth;
		this.skipBinary = skipBinary;
		this.ignoreMerges = ignoreMerges;
	}

	/**
	 * The pushed ref changes (GitLayoutChange), or null when the sync is not a push.
	 */
	public List getRefChanges() {
		return refChanges;
	}

	/** Whether a translated commit gets its revision metadata. */
	public boolean isUpdateRefs() {
		return updateRefs;
	}

	/** Whether the revision of each translated commit is added to the revision map. */
	public boolean isPushNotes() {
		return pushNotes;
	}

	/** Whether the mirrored Subversion refs are moved to the translated commits. */
	public boolean isPersistMarks() {
		return persistMarks;
	}

	/** Whether each new revision is stored as the latest fetched one. */
	public boolean isMapRevisions() {
		return mapRevisions;
	}

	/** Whether revision 0 of an empty repository is redated before the first commit. */
	public boolean isCheckRoot() {
		return checkRoot;
	}

	public boolean isSetAuthor() {
		return setAuthor;
	}

	public boolean isSetDate() {
		return setDate;
	}

	/** True when the sync runs for a fetch, so the commits it sends need not be fetched back. */
	public boolean isFetchBackDisabled() {
		return fetchBackDisabled;
	}

	/**
	 * createSyncOptions pairs this with getDateMode: AFTER_TRANSACTION for both on a server, the
	 * FSFS values for both on a local repository.
	 */
	public ExecutionTiming getAuthorMode() {
		return authorMode;
	}

	public TransactionTiming getDateMode() {
		return dateMode;
	}

	/** Calls made around the edits of each commit. */
	public RefChangeListener getCommitFilter() {
		return commitFilter;
	}

	public RevisionMetadataMode getMetadataMode() {
		return metadataMode;
	}

	/** How many times a commit is attempted on network failures. */
	public int getHistoryDepth() {
		return historyDepth;
	}

	/** Whether repository hooks run while revision properties are changed after a commit. */
	public boolean isSkipBinary() {
		return skipBinary;
	}

	/** Whether repository hooks run while a commit is made. */
	public boolean isIgnoreMerges() {
		return ignoreMerges;
	}

	/**
	 * The pushed ref changes under the name 006 TranslationLocation reads them (the Git commit
	 * records of the push), or null when the sync is not a push.
	 */
	public List<org.tmatesoft.translator.hook.CommitRecord> getCommits() {
		// This is the same list under an unchecked cast, so null stays null and changes to one
		// show in the other.
		return (List<org.tmatesoft.translator.hook.CommitRecord>) refChanges;
	}

	/** isFetchBackDisabled under the name 006 TranslationLocation reads it. */
	public boolean isSkipUnsynced() {
		// Both names must keep reading the same flag, since either caller may use either one.
		return isFetchBackDisabled();
	}
}
