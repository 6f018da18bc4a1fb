/*
 * Models one unsynced commit: its original ref, a backup ref under refs/subgit/unsynced/ ending in
 * the group key, the key, the commit id, and a SyncState held in commit notes. Static helpers map
 * refs into and out of that namespace and convert entries to and from "<commit> <backup ref>"
 * lines. The mark methods change the state and set dirty, and writeIfDirty stores the state text
 * as the commit's note.
 */
package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.BranchName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.errors.InvalidObjectIdException;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.logging.Log2;

public class UnsyncedCommit {

	public static UnsyncedCommit create(@NotNull BranchName ref, @NotNull String key, @NotNull CommitId commit) {
		return new UnsyncedCommit(ref, backupRefFor(ref, key), key, commit);
	}

	/**
	 * Returns null when the ref is outside the namespace or has no key segment.
	 */
	@Nullable
	public static UnsyncedCommit fromRef(@NotNull BranchName ref, @NotNull CommitId commit) {
		final String key = extractKey(ref);
		if (key == null) {
			return null;
		}
		return new UnsyncedCommit(originalRef(ref), ref, key, commit);
	}

	public static final String REF_PREFIX = "refs/subgit/unsynced/";

	/**
	 * Example: refs/heads/master with key "3" becomes refs/subgit/unsynced/heads/master/3.
	 * Log.check fails unless the ref starts with refs/ and lies outside the namespace.
	 */
	public static BranchName backupRefFor(@NotNull BranchName ref, @NotNull String key) {
		assertOutsideNamespace(ref);

		String shortName = ref.getName().substring("refs/".length());
		while (shortName.startsWith("/")) {
			shortName = shortName.substring("/".length());
		}

		return BranchName.of(REF_PREFIX + shortName + "/" + key);
	}

	/**
	 * Strips the prefix and surrounding slashes, then drops the last segment, the key:
	 * refs/subgit/unsynced/heads/master/3 gives refs/heads/master. assertInNamespace ensures a
	 * slash remains for lastIndexOf to find.
	 */
	public static BranchName originalRef(@NotNull BranchName ref) {
		assertInNamespace(ref);

		String backupName = ref.getName().substring(REF_PREFIX.length());
		while (backupName.startsWith("/")) {
			backupName = backupName.substring("/".length());
		}
		while (backupName.endsWith("/")) {
			backupName = backupName.substring(0, backupName.length() - "/".length());
		}

		backupName = backupName.substring(0, backupName.lastIndexOf("/"));
		while (backupName.startsWith("/")) {
			backupName = backupName.substring("/".length());
		}
		while (backupName.endsWith("/")) {
			backupName = backupName.substring(0, backupName.length() - "/".length());
		}

		return BranchName.of("refs/" + backupName);
	}

	public static void assertInNamespace(@NotNull BranchName ref) {
		Log.check(extractKey(ref) != null,
				"Internal error: unexpected namespace for ref '" + ref + "'; expected is '" + REF_PREFIX + "**'");
	}

	public static void assertOutsideNamespace(@NotNull BranchName ref) {
		Log.check(ref.getName().startsWith("refs/") && !ref.getName().startsWith(REF_PREFIX),
				"Internal error: unexpected ref namespace ('" + ref + "'); not expected to be within '" + REF_PREFIX + "**'");
	}

	/**
	 * Returns the last slash-separated segment after the prefix, ignoring extra slashes; null when
	 * outside the namespace or when only one segment remains, so refs/subgit/unsynced/master
	 * yields null.
	 */
	@Nullable
	public static String extractKey(@NotNull BranchName ref) {
		final String name = ref.getName();

		if (!name.startsWith(REF_PREFIX)) {
			return null;
		}

		String intrensicPart = name.substring(REF_PREFIX.length());
		while (intrensicPart.startsWith("/")) {
			intrensicPart = intrensicPart.substring("/".length());
		}
		while (intrensicPart.endsWith("/")) {
			intrensicPart = intrensicPart.substring(0, intrensicPart.length() - "/".length());
		}

		final int i = intrensicPart.lastIndexOf("/");
		if (i < 0) {
			return null;
		}

		String key = intrensicPart.substring(i);
		while (key.startsWith("/")) {
			key = key.substring("/".length());
		}
		while (key.endsWith("/")) {
			key = key.substring(0, key.length() - "/".length());
		}

		return key;
	}

	/**
	 * Each toLine is newline-terminated, in the format parseAll reads back.
	 */
	public static String joinLines(List<UnsyncedCommit> refs) {
		final StringBuilder file = new StringBuilder();
		for (UnsyncedCommit commit : refs) {
			file.append(commit.toLine()).append('\n');
		}
		return file.toString();
	}

	/**
	 * Lines that do not match, have a bad id or name a ref outside the namespace are dropped, so
	 * an empty string gives an empty list.
	 */
	@NotNull
	public static List<UnsyncedCommit> parseAll(String file) {
		final List<UnsyncedCommit> items = new ArrayList<UnsyncedCommit>();

		final String[] lines = file.split("\n");
		for (String line : lines) {
			final UnsyncedCommit commit = parseLine(line);
			if (commit != null) {
				items.add(commit);
			}
		}

		return items;
	}

	@Nullable
	private static UnsyncedCommit parseLine(String line) {
		// REF_PATTERN needs exactly 40 lowercase hex digits, whitespace, then the ref name;
		// trimming first lets indented lines match.
		line = line.trim();

		final Matcher matcher = REF_PATTERN.matcher(line);
		if (!matcher.find()) {
			return null;
		}

		final String commitId = matcher.group(1);
		final String refName = matcher.group(2);

		final ObjectId sha1;
		try {
			sha1 = ObjectId.fromString(commitId);
		} catch (InvalidObjectIdException e) {
			Log2.getLogger().warn(e);
			return null;
		}

		return UnsyncedCommit.fromRef(BranchName.of(refName), CommitId.of(sha1));
	}

	@NotNull
	private final BranchName ref;
	@NotNull
	private final BranchName backupRef;
	@NotNull
	private final String key;
	@NotNull
	private final CommitId commit;
	/**
	 * Starts as SyncState.EMPTY; only refreshState loads it from notes.
	 */
	@NotNull
	private SyncState state;
	private boolean dirty;

	private UnsyncedCommit(@NotNull BranchName ref, @NotNull BranchName backupRef, @NotNull String key, @NotNull CommitId commit) {
		this.ref = ref;
		this.backupRef = backupRef;
		this.key = key;
		this.commit = commit;
		this.state = SyncState.EMPTY;
		this.dirty = false;
	}

	@NotNull
	public BranchName getRef() {
		return ref;
	}

	@NotNull
	public BranchName getBackupRef() {
		return backupRef;
	}

	@NotNull
	public String getKey() {
		return key;
	}

	@NotNull
	public CommitId getCommit() {
		return commit;
	}

	@NotNull
	public SyncState getState() {
		return state;
	}

	/**
	 * A null note gives the empty state.
	 */
	public SyncState refreshState(CommitNotes notes) {
		this.state = SyncState.of(notes.getNote(commit));
		return this.state;
	}

	/**
	 * Uses today when no date is given; the date is formatted as "MMMM dd, yyyy" in the default
	 * locale. The ref reads "branch x" for refs/heads/x, "tag v1" for refs/tags/v1, else "ref"
	 * plus the full name. State and dirty change only if the text differs.
	 */
	public void markDetected(@Nullable Date when) {
		if (when == null) {
			when = new Date();
		}
		final SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
		final String whenString = format.format(when);

		final String refDescr;
		if (ref.getName().startsWith("refs/heads/")) {
			refDescr = "branch " + ref.getName().substring("refs/heads/".length());
		} else if (ref.getName().startsWith("refs/tags/")) {
			refDescr = "tag " + ref.getName().substring("refs/tags/".length());
		} else {
			refDescr = "ref " + ref;
		}

		// Argument positions: 1 commit, 2 original ref, 3 date, 4 backup ref, 5 ref description.
		final SyncState newState = SyncState.of(String.format("" +
					"Unsynced commit '%1$s' referred by '%5$s' has been detected at %3$s;\n" +
					"Git and Subversion repositories are out of sync at the moment.\n" +
					"\n" +
					"To translate this unsynced commit to Subversion and restore synchronized state do:\n" +
					"\n" +
					"1. Fetch unsynced commit to your local Git clone\n" +
					"    $ git fetch origin %4$s:%4$s\n" +
					"\n" +
					"2. Merge fetched ref to '%5$s'\n" +
					"    $ git merge %4$s %2$s\n" +
					"\n" +
					"3. Push merged commit back to the Git repository\n" +
					"    $ git push origin %2$s",
				commit, ref, whenString, backupRef, refDescr));

		if (!state.equals(newState)) {
			this.state = newState;
			dirty = true;
		}
	}

	/**
	 * Replaces any earlier text, while markRecoveryFailed appends and keeps it.
	 */
	public void markResolved(String message) {
		this.state = SyncState.of(SyncState.RESOLVED_PREFIX + message);
		dirty = true;
	}

	public void markRecoveryFailed(String message) {
		this.state = this.state.append(SyncState.RECOVERY_FAILED_PREFIX + message);
		dirty = true;
	}

	/**
	 * The text written is already trimmed by SyncState.
	 */
	public void writeIfDirty(CommitNotes notes) {
		if (dirty) {
			notes.setNote(commit, state.getText());
		}
	}

	/**
	 * Compares commit, key, backup ref and ref; state and dirty are left out.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		UnsyncedCommit commit1 = (UnsyncedCommit) o;

		if (!commit.equals(commit1.commit)) {
			return false;
		}
		if (!key.equals(commit1.key)) {
			return false;
		}
		if (!backupRef.equals(commit1.backupRef)) {
			return false;
		}
		if (!ref.equals(commit1.ref)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result = ref.hashCode();
		result = 31 * result + backupRef.hashCode();
		result = 31 * result + key.hashCode();
		result = 31 * result + commit.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return String.format("unsynced commit %s initially referred by %s and now stored at %s",
				commit, ref, backupRef);
	}

	/**
	 * Only the backup ref is written, since fromRef derives the original ref and key from it.
	 */
	public String toLine() {
		return commit + " " + backupRef;
	}

	private static final String DATE_PATTERN = "MMMM dd, yyyy";
	private static final Pattern REF_PATTERN = Pattern.compile("^([0-9a-f]{40})\\s+(.+)$");

}
