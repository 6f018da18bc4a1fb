package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.editor.EditorBase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;

import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Editor of an svn status drive that writes the svn:ignore property of each directory into a
 * .gitignore file of the work tree; every other event is ignored.
 */
class RepositoryEditor extends EditorBase {
	private final GitContext context;
	private String currentDir;

	RepositoryEditor(GitContext context) {
		this.context = context;
		currentDir = "";
	}

	@Override
	public void addDir(String path, String copyFromPath, long copyFromRevision) {
		// The properties of a directory come right after it is added.
		currentDir = path;
	}

	@Override
	public void changeDirProperty(String name, SVNPropertyValue value) {
		// A deleted (null) or binary svn:ignore leaves an existing .gitignore alone.
		if (!SVNProperty.IGNORE.equals(name) || value == null || !value.isString()) {
			return;
		}
		final File dir = context.getRepoLocation().getWorkingFile(currentDir);
		if (dir == null) {
			Log.get().warn("Attempting to access to path " + currentDir + ", not creating .gitignore");
			return;
		}
		if (!dir.exists()) {
			FileUtil.mkdirs(dir);
		} else if (!dir.isDirectory()) {
			Log.get().warn("Unable to overwrite " + dir + ": it is not a directory");
			return;
		}
		final File gitIgnoreFile = new File(dir, ".gitignore");
		if (!gitIgnoreFile.exists()) {
			FileUtil.createFile(gitIgnoreFile);
		} else if (!gitIgnoreFile.isFile()) {
			Log.get().warn("Unable to overwrite " + gitIgnoreFile + ": it is not a file");
			return;
		}
		writeIgnoreFile(gitIgnoreFile, value.getString());
	}

	/**
	 * Each non-empty line of the property becomes one pattern anchored at the directory.
	 */
	private void writeIgnoreFile(File gitIgnoreFile, String patterns) {
		try {
			final PrintWriter writer = new PrintWriter(new FileWriter(gitIgnoreFile, false));
			try {
				if (patterns == null) {
					return;
				}
				for (String line : patterns.split("\n")) {
					line = line.trim();
					if (line.length() == 0) {
						continue;
					}
					writer.print('/');
					writer.println(line);
				}
			} finally {
				FileUtil.close(writer);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
