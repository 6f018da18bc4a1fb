/*
 * Directory-level Git operations layered on FileSystemPolicy, each taking a repository directory
 * rather than a context. They cover syncing a named ref from a URL, moving the working tree to a
 * RefTarget by rebase, checkout or reset, merging and committing, copying named files between two
 * directories, and repacking. Only rebaseOnto and merge declare SyncException.
 */
package com.miratra.svngitkit.core.commit;

import java.io.File;
import java.util.Collection;
import java.util.List;

import com.miratra.svngitkit.core.error.SyncException;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.RefTarget;

public interface FileChangeHandler extends FileSystemPolicy {
	@Override
	boolean syncRef(GitContext context, String localName, String url, boolean force);

	void abortRebase(File dir);

	void rebaseOnto(final File repo, final RefTarget target, final CommitId oldId, final CommitId newId) throws SyncException;

	void checkout(final File repo, final RefTarget target, final boolean fromScratch);

	void verifyClean(final File file);

	void commit(final File file, String data);

	void merge(final File dir, final List entries) throws SyncException;

	void reset(File repo, RefTarget target, boolean fromScratch);

	void fetch(File fromDir, File toDir, Collection fileNames);

	void repack(File file, boolean removeLast, boolean removeWholeLines);
}
