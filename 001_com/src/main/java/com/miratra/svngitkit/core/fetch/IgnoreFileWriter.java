/*
 * Editor that turns svn:ignore directory properties into .gitignore files in the working tree.
 * addDir and openDir push the previous directory path onto a stack and make the new path current,
 * and closeDir pops it back. changeDirProperty writes the property's patterns into a .gitignore
 * inside the current directory, creating the directory and file when missing. Each call replaces
 * the whole file.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.filter.AbstractEditor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.Deque;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNPropertyValue;

class IgnoreFileWriter extends AbstractEditor {
	private final GitSvnRepository context;
	private String currentDir;
	private final Deque<String> parentDirs = new ArrayDeque<>();

	public IgnoreFileWriter(GitSvnRepository context) {
		this.context = context;
		currentDir = "";
	}

	@Override
	public void addDir(@NotNull String path, @Nullable String copyFromPath, long copyFromRevision) {
		// Directory events are assumed to come before their property changes; the enclosing
		// directories are kept on a stack until they are closed.
		parentDirs.push(currentDir);
		currentDir = path;
	}

	@Override
	public void openDir(@NotNull String path, long revision) {
		parentDirs.push(currentDir);
		currentDir = path;
	}

	@Override
	public void closeDir() {
		// A close with an empty stack falls back to the root path instead of throwing.
		currentDir = parentDirs.isEmpty() ? "" : parentDirs.pop();
	}

	@Override
	public void changeDirProperty(@NotNull String name, SVNPropertyValue value) {
		// Other properties, a removed property (null value) and binary values are ignored, so a
		// deletion leaves any existing .gitignore as it was.
		if (!isIgnoreProperty(name, value)) return;

		File dir = resolveWorkingFile(currentDir);
		// The layout may yield no file for a path; in that case nothing is written.
		if (dir == null) {
			Log.getLogger().warn("Attempting to access to path " + currentDir + ", not creating .gitignore");
			return;
		}

		if (!dir.exists()) {
			FileUtil.mkdirs(dir);
		}
		else if (!dir.isDirectory()) {
			Log.getLogger().warn("Unable to overwrite " + dir + ": it is not a directory");
			return;
		}

		File gitIgnoreFile = new File(dir, ".gitignore");
		if (!gitIgnoreFile.exists()) {
			FileUtil.createFile(gitIgnoreFile);
		}
		else if (!gitIgnoreFile.isFile()) {
			Log.getLogger().warn("Unable to overwrite " + gitIgnoreFile + ": it is not a file");
			return;
		}

		writeIgnoreFile(gitIgnoreFile, value);
	}

	private boolean isIgnoreProperty(String name, SVNPropertyValue previousValue) {
		if (!SVNProperty.IGNORE.equals(name)) return false;
		if (previousValue == null) return false;
		if (!previousValue.isString()) return false;

		return true;
	}

	@Nullable
	private File resolveWorkingFile(String file) {
		return context.getLayout().getWorkingFile(file);
	}

	private void writeIgnoreFile(File gitIgnoreFile, SVNPropertyValue currentValue) {
		try {
			// Opened with append set to false, so existing content is truncated before the
			// patterns are written.
			PrintWriter writer = new PrintWriter(new FileWriter(gitIgnoreFile, false));
			try {
				writePatterns(writer, currentValue);
			}
			finally {
				FileUtil.close(writer);
			}
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void writePatterns(PrintWriter writer, SVNPropertyValue patterns) {
		String stringData = patterns.getString();
		// An empty value still leaves an empty .gitignore, since the file was already truncated
		// when the writer opened it.
		if (stringData == null || stringData.length() == 0) return;

		String[] lines = stringData.split("\n");
		for (String line : lines) {
			line = line.trim();
			if (line.length() == 0) continue;

			writer.print('/');
			writer.println(line);
		}
	}
}
