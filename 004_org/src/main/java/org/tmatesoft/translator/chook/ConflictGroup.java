/*
 * Groups the unsynced commits found in one detection pass under a shared numeric id and keeps
 * their state in commit notes. create takes the next free id, skips head nodes that are translated
 * or already in a detected group, and adds one UnsyncedCommit per remote ref at each remaining
 * commit. The record and mark methods then change each entry's SyncState and persist it through
 * CommitNotes.
 */
package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RefNameCodec;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.BranchName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.hook2.TranslationLocation;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.push.CommitNode;
import org.tmatesoft.translator.push.Ref2;
import org.tmatesoft.translator.push.RefUpdates;
import org.tmatesoft.translator.util.TranslatorException;

public class ConflictGroup {

	/**
	 * Orders by numeric id, with unparsable ids last as Integer.MAX_VALUE and equal numbers
	 * ordered by id length, so "7" precedes "07"; "2" against "10" gives 2 - 10 = -8, putting "2"
	 * first.
	 */
	public static final Comparator<ConflictGroup> ID_ORDER = new Comparator<ConflictGroup>() {
		public int compare(ConflictGroup o1, ConflictGroup o2) {
			int id1;
			try {
				id1 = Integer.parseInt(o1.getId());
			} catch (NumberFormatException e) {
				id1 = Integer.MAX_VALUE;
			}

			int id2;
			try {
				id2 = Integer.parseInt(o2.getId());
			} catch (NumberFormatException e) {
				id2 = Integer.MAX_VALUE;
			}

			if (id1 != id2) {
				return id1 - id2;
			}

			return o1.getId().length() - o2.getId().length();
		}
	};

	/**
	 * Returns one more than the largest numeric id, so an empty list gives "1"; non-numeric ids
	 * are logged and ignored, so ids "3", "x", "5" give "6".
	 */
	@NotNull
	public static String nextId(@NotNull List<ConflictGroup> groups) {
		int max = 0;
		for (ConflictGroup group : groups) {
			try {
				final int id = Integer.parseInt(group.getId());
				if (id > max) {
					max = id;
				}
			} catch (NumberFormatException e) {
				Log2.getLogger().warn("Unexpected conflict id: %s", group.getId());
			}
		}

		return String.valueOf(max + 1);
	}

	/**
	 * Returns null when nothing new is found. A commit already in a detected group is not reported
	 * again, and a commit under several remote refs yields one entry per ref, all sharing the new
	 * id.
	 */
	@Nullable
	public static ConflictGroup create(@NotNull RefUpdates refUpdates, @NotNull List<ConflictGroup> detectedGroups, @NotNull LocationOptions ref) {
		final String newId = nextId(detectedGroups);

		final List<UnsyncedCommit> unsynceds = new ArrayList<UnsyncedCommit>();
		for (CommitNode headNode : refUpdates.getHeadNodes()) {
			if (headNode.isTranslated()) {
				continue;
			}

			boolean detectedYet = false;
			for (ConflictGroup detectedGroup : detectedGroups) {
				if (detectedGroup.containsCommit(headNode.getCommitId())) {
					detectedYet = true;
					break;
				}
			}
			if (detectedYet) {
				continue;
			}

			try {
				// The codec from the location options maps each remote ref to the entry's branch
				// name; its failure is rethrown as a TranslatorException.
				final RefNameCodec session = TranslationLocation.getBinding(ref);
				for (Ref2 branch : refUpdates.getRemoteIndex().refsAt(headNode.getCommitId())) {
					unsynceds.add(UnsyncedCommit.create(session.toPath(branch.getRef()), newId, headNode.getCommitId()));
				}
			} catch (GitKitException2 e) {
				throw TranslatorException.wrapCause(e);
			}
		}

		if (unsynceds.isEmpty()) {
			return null;
		}

		return new ConflictGroup(newId, unsynceds);
	}

	/**
	 * The list is stored as passed, without a copy.
	 */
	@NotNull
	final List<UnsyncedCommit> refs;
	@NotNull
	final String id;

	/**
	 * Log.check fails if any entry's key differs from the group id; create meets this by giving
	 * newId to every entry.
	 */
	public ConflictGroup(@NotNull String id, @NotNull List<UnsyncedCommit> refs) {
		this.id = id;
		this.refs = refs;

		for (UnsyncedCommit commit : refs) {
			Log.check(id.equals(commit.getKey()),
					"Internal error: unsynced ref '" + commit.getBackupRef() + "' has non valid ID " +
							"('" + commit.getKey() + "'); expected '" + id + "'");
		}
	}

	@NotNull
	public String getId() {
		return id;
	}

	@NotNull
	public List<UnsyncedCommit> getRefs() {
		return refs;
	}

	/**
	 * The LinkedHashSet keeps first-seen order and collapses a ref shared by several entries; the
	 * result is read-only.
	 */
	@NotNull
	public Set<BranchName> getRefNames() {
		final LinkedHashSet<BranchName> refNames = new LinkedHashSet<BranchName>();

		for (UnsyncedCommit ref : refs) {
			refNames.add(ref.getRef());
		}

		return Collections.unmodifiableSet(refNames);
	}

	/**
	 * Matches by commit id alone, whatever ref pointed at it; null is never contained.
	 */
	private boolean containsCommit(@Nullable CommitId commit) {
		if (commit == null) {
			return false;
		}

		for (UnsyncedCommit ref : refs) {
			if (commit.equals(ref.getCommit())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * States are reloaded from notes first, so only entries with no note yet are marked detected
	 * and written. The commit message lists every backup ref even when nothing was written.
	 */
	public void recordDetection(CommitNotes notes, PersonIdent author) {
		for (UnsyncedCommit ref : refs) {
			ref.refreshState(notes);
			if (ref.getState().isEmpty()) {
				ref.markDetected(author.getWhen());
				ref.writeIfDirty(notes);
			}
		}

		final StringBuilder message = new StringBuilder();
		message.append("Detected unsynced commits:");
		for (UnsyncedCommit unsynced : refs) {
			message.append("\n");
			message.append(unsynced.getBackupRef());
		}

		notes.commit(author, message.toString());
	}

	/**
	 * Does not reload from notes: marks entries whose in-memory state is empty, writes each dirty
	 * entry, and names the group id in the message.
	 */
	public void recordUpdate(CommitNotes notes, PersonIdent author) {
		for (UnsyncedCommit ref : refs) {
			if (ref.getState().isEmpty()) {
				ref.markDetected(author.getWhen());
			}

			ref.writeIfDirty(notes);
		}

		final StringBuilder message = new StringBuilder();
		message.append("Updated unsynced commits: ");
		message.append(id);

		notes.commit(author, message.toString());
	}

	/**
	 * Only reads each entry's state back from notes; nothing is written.
	 */
	public void store(CommitNotes notes) {
		for (UnsyncedCommit ref : refs) {
			ref.refreshState(notes);
		}
	}

	public void markRecoveryFailed(String message) {
		for (UnsyncedCommit ref : refs) {
			ref.markRecoveryFailed(message);
		}
	}

	/**
	 * Uses the id and the ordered refs list; UnsyncedCommit equality ignores state, so groups
	 * differing only in note text are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		ConflictGroup that = (ConflictGroup) o;

		if (!id.equals(that.id)) {
			return false;
		}
		if (!refs.equals(that.refs)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result = id.hashCode();
		result = 31 * result + refs.hashCode();
		return result;
	}

	/**
	 * Entries are joined by "; " with no trailing separator; toString lists the same fields in
	 * shorter wording.
	 */
	@NotNull
	public String describeDetails() {
		final StringBuilder builder = new StringBuilder();
		builder.append("unsynced commits: ");
		final Iterator<UnsyncedCommit> it = refs.iterator();
		while (it.hasNext()) {
			final UnsyncedCommit ref = it.next();
			builder.append(ref.getCommit());
			builder.append(" initially referred by ");
			builder.append(ref.getRef());
			builder.append(" and now stored at ");
			builder.append(ref.getBackupRef());
			if (it.hasNext()) {
				builder.append("; ");
			}
		}
		return builder.toString();
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("unsynced commits: ");
		final Iterator<UnsyncedCommit> it = refs.iterator();
		while (it.hasNext()) {
			final UnsyncedCommit ref = it.next();
			builder.append(ref.getCommit());
			builder.append(" ref: ");
			builder.append(ref.getRef());
			builder.append(", backup: ");
			builder.append(ref.getBackupRef());
			if (it.hasNext()) {
				builder.append("; ");
			}
		}
		return builder.toString();
	}

}
