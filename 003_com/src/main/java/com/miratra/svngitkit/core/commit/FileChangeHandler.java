package com.miratra.svngitkit.core.commit;

import java.io.File;
import java.util.Collection;
import java.util.List;

import com.miratra.svngitkit.core.error.SyncException;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.RefTarget;

/**
 * File and ref operations used while writing commits; syncRef is redeclared from the file system
 * policy.
 */
public interface FileChangeHandler extends FileSystemPolicy {
	@Override
	boolean syncRef(GitContext context, String localName, String url, boolean force);

	void prepareDir(File dir);

	/**
	 * May refuse the update with a push rejection when oldId does not match the current ref value.
	 */
	void updateRef(final File repo, final RefTarget target, final CommitId oldId, final CommitId newId) throws SyncException;

	void writeRef(final File repo, final RefTarget target, final boolean fromScratch);

	void deleteFile(final File file);

	void writeText(final File file, String data);

	/**
	 * Can reject the whole operation with a push rejection.
	 */
	void processEntries(final File dir, final List entries) throws SyncException;

	void rewriteRef(File repo, RefTarget target, boolean fromScratch);

	void moveFiles(File fromDir, File toDir, Collection fileNames);

	void setFlags(File file, boolean removeLast, boolean removeWholeLines);
}
