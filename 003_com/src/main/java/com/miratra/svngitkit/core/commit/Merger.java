/*
 * Repository-level counterpart of FileChangeHandler that works on GitContext objects instead of
 * directories and also inherits the conflict merge contract. Besides preparing a context, rebasing
 * a tracking target between two commits and checking out targets, it handles ref purging, URL
 * updates, copying between two contexts and push and fetch flags. Most of its methods may throw
 * IOException.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.error.SyncException;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.RefTarget;

import java.io.IOException;

public interface Merger extends FileSystemPolicy, ConflictMerger {
	void prepare(final GitContext context);

	void rebase(final GitContext context,
	                  final RefTarget tracking,
	                  final CommitId commitId1,
	                  final CommitId commitId2) throws SyncException, IOException;

	void checkout(final GitContext context, final RefTarget target, final boolean fetch) throws IOException;

	void purgeRefs(final GitContext context) throws IOException;

	void updateUrl(final GitContext context, final String title) throws IOException;

	void copy(final GitContext source, final GitContext target);

	void setFlags(final GitContext context, final boolean pushing, final boolean fetching);
}
