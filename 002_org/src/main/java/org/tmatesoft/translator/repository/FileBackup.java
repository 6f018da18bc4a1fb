package org.tmatesoft.translator.repository;

import java.io.File;

/**
 * Represents a backup of the original/existing file.
 */
public class FileBackup {

	/**
	 * Original file.
	 */
	private final File original;
	/**
	 * Backup file.
	 */
	private final File backup;

	/**
	 * Creates a backup object for a file.
	 * 
	 * @param original original file object.
	 * @param backup backup file object.
	 */
	public FileBackup(final File original, final File backup) {
		// Neither file is checked or touched here; existence and naming of both files are the
		// caller's concern.
		this.original = original;
		this.backup = backup;
	}

	/**
	 * Returns the backup file.
	 * 
	 * @return backup file.
	 */
	public File getBackup() {
		return this.backup;
	}

	/**
	 * Returns the original file.
	 * 
	 * @return original file.
	 */
	public File getOriginal() {
		return this.original;
	}

	public File getBackupFile() {
		return getBackup();
	}

	public File getBackupDirectory() {
		return getBackup();
	}

	/**
	 * The backup file (the name 006 sync.LinkConfig calls).
	 */
	public File getFile() {
		return getBackupFile();
	}
}
