/*
 * Locks refs and the layout's store file with sibling .lock files, and updates or deletes ref
 * files directly. A lock is taken by creating its file and released by deleting it. lockReferences
 * takes the store lock first and then each ref lock, and unlockReferences releases the ref locks
 * before the store lock. Deleting a ref also removes its line from the store file. Both file paths
 * come from the repository layout, and a ref with no file path cannot be locked, unlocked, updated
 * or deleted.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.BranchName;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.RefUpdate;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReferenceLocks {
	/**
	 * Returns false when the store lock or any ref lock is already held. A partial acquisition
	 * never survives: both a false result and an exception release the ref locks taken so far and
	 * the store lock.
	 */
	public static boolean lockReferences(@NotNull GitSvnRepository repository, @NotNull Set<Ref2> refs) throws GitKitException2 {
		if (!lockStore(repository)) {
			return false;
		}
		Set<Ref2> lockedRefs = new HashSet<Ref2>();
		boolean locked = false;
		try {
			for (Ref2 ref : refs) {
				if (!lockReference(repository, ref)) {
					// Returning inside the try leaves locked false, so the finally block undoes
					// what was taken.
					return false;
				}
				lockedRefs.add(ref);
			}
			locked = true;
			return true;
		} finally {
			if (!locked) {
				// Also releases the store lock.
				unlockReferences(repository, lockedRefs);
			}
		}
	}

	/**
	 * Deletes the ref lock files whether or not this caller created them, then the store lock, so
	 * it must only be passed refs the caller locked.
	 */
	public static void unlockReferences(@NotNull GitSvnRepository repository, @NotNull Set<Ref2> refs) throws GitKitException2 {
		for (Ref2 ref : refs) {
			unlockReference(repository, ref);
		}
		unlockStore(repository);
	}

	public static boolean lockStore(@NotNull GitSvnRepository repository) throws GitKitException2 {
		// createNewFile creates the file only if it is absent, which makes taking the lock a
		// single atomic test-and-create.
		return createLockFile(getStoreLockFile(repository));
	}

	public static void unlockStore(@NotNull GitSvnRepository repository) {
		getStoreLockFile(repository).delete();
	}

	public static boolean lockReference(@NotNull GitSvnRepository repository, @NotNull Ref2 ref) throws GitKitException2 {
		File lockFile = getReferenceLockFile(repository, ref);
		// A ref the layout has no file for is an error here, not a failed lock.
		if (lockFile == null) {
			throw new GitKitException2("Unable to lock reference " + ref);
		}
		return createLockFile(lockFile);
	}

	public static void unlockReference(@NotNull GitSvnRepository repository, @NotNull Ref2 ref) throws GitKitException2 {
		File lockFile = getReferenceLockFile(repository, ref);
		if (lockFile == null) {
			throw new GitKitException2("Unable to unlock reference " + ref);
		}
		lockFile.delete();
	}

	/**
	 * Writes the id's text as the whole file content, creating parent directories as needed. No
	 * old value is compared, so the result is always FORCED.
	 */
	public static RefUpdate.Result updateReference(@NotNull GitSvnRepository repository, @NotNull Ref2 ref, @NotNull CommitId newHead) throws GitKitException2 {
		File referenceFile = getReferenceFile(repository, ref);
		if (referenceFile == null) {
			throw new GitKitException2("Unable to update reference " + ref);
		}
		FileUtil.ensureDirectory(referenceFile.getParentFile());
		// getBytes uses the platform default charset.
		FileUtil.writeBytes(referenceFile, newHead.toString().getBytes());
		return RefUpdate.Result.FORCED;
	}

	public static RefUpdate.Result deleteReference(@NotNull GitSvnRepository repository, @NotNull Ref2 ref) throws GitKitException2 {
		File referenceFile = getReferenceFile(repository, ref);
		if (referenceFile == null) {
			throw new GitKitException2("Unable to delete reference " + ref);
		}
		// The loose file is deleted first, then any matching line in the store file, so the ref is
		// removed from both places.
		FileUtil.deleteFile(referenceFile);
		removeReferenceEntry(repository, ref);
		return RefUpdate.Result.FORCED;
	}

	@Nullable
	private static File getReferenceFile(@NotNull GitSvnRepository repository, @NotNull Ref2 ref) {
		return repository.getLayout().getReferenceFile(repository, ref);
	}

	@NotNull
	private static File getStoreFile(@NotNull GitSvnRepository repository) {
		return repository.getLayout().getStoreFile();
	}

	@NotNull
	private static File getLockFile(@NotNull File file) {
		// The lock path is the absolute file path with .lock appended; for example,
		// .../refs/heads/x becomes .../refs/heads/x.lock.
		return new File(file.getAbsolutePath() + ".lock");
	}

	@Nullable
	private static File getReferenceLockFile(@NotNull GitSvnRepository repository, @NotNull Ref2 ref) {
		File referenceFile = getReferenceFile(repository, ref);
		if (referenceFile == null) {
			return null;
		}
		return getLockFile(referenceFile);
	}

	@NotNull
	private static File getStoreLockFile(@NotNull GitSvnRepository repository) {
		return getLockFile(getStoreFile(repository));
	}

	private static boolean createLockFile(@NotNull File lockFile) throws GitKitException2 {
		FileUtil.ensureDirectory(lockFile.getParentFile());
		try {
			// Returns false, without throwing, when the lock file already exists; I/O failures are
			// wrapped as GitKitException2.
			return lockFile.createNewFile();
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		}
	}

	private static void removeReferenceEntry(@NotNull GitSvnRepository repository, @NotNull Ref2 ref) {
		// The ref is converted to a branch name, because store lines are compared by branch name.
		BranchName name = repository.getUrlProviderChecked().toPath(ref);
		File storeFile = getStoreFile(repository);
		String text = removeEntries(name, new String(FileUtil.readFully(storeFile)));
		// A null result means no line matched, so the store file is left untouched.
		if (text == null) {
			return;
		}
		FileUtil.writeBytes(storeFile, text.getBytes());
	}

	@Nullable
	private static String removeEntries(@NotNull BranchName name, @NotNull String text) {
		// Lines are split on newline; every kept line is written back with a trailing newline.
		String[] lines = text.split("\n");
		boolean changed = false;
		StringBuilder filteredText = new StringBuilder();
		for (String line : lines) {
			if (isEntryFor(line, name)) {
				changed = true;
			} else {
				filteredText.append(line).append('\n');
			}
		}
		// Returning null when nothing changed lets the caller skip rewriting the file.
		if (!changed) {
			return null;
		}
		return filteredText.toString();
	}

	/**
	 * Comment lines never match. A matching line has a 40-character id, one separator, then the
	 * name: the name is taken from index 41 and trimmed, so "<40 hex> refs/heads/x" yields
	 * refs/heads/x.
	 */
	private static boolean isEntryFor(@NotNull String line, @NotNull BranchName name) {
		if (line.startsWith("#")) {
			return false;
		}
		// 40-character object id followed by a separator
		int startIndex = Constants.OBJECT_ID_STRING_LENGTH + " ".length();
		// A line of 41 characters or fewer has no room for a name and never matches.
		if (line.length() <= startIndex) {
			return false;
		}
		String branchName = line.substring(startIndex).trim();
		return branchName.equals(name.getName());
	}
}
