package com.miratra.svngitkit.core.internal.filter;

import java.io.InputStream;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.internal.autoprops.PropertyRuleSet;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Context for editor operations.
 */

public interface EditorContext {
	// enters to a new directory, in most cases
	void enterDir(final String name, final boolean exists, final boolean created);

	// leaves the current directory
	void closeDirectory();

	// enters to a new file, in most cases
	void enterFile(final String name, final boolean exists, final boolean created);

	// leaves the current file
	void closeFileEntry();

	// deletes an current entry
	void deleteEntry(final String name);

	/**
	 * Adds a commit through the handler.
	 */
	void addCommit(CommitId commit);

	/**
	 * Adds a ready-made tree node under the current directory; its name must already be set.
	 */
	void addNode(TreeNode copyFrom);

	CommitId getCommit();

	void finishNode();

	void writeBytes(final byte[] chunk, final int offset, final int length);

	void writeStream(final InputStream stream, final long size);

	void setDirty(final boolean dirty);

	boolean isDone();

	boolean isOpen();

	void verifyChecksum(boolean closing, String resultChecksum, String expectedChecksum, String name) throws GitKitException2;

	/**
	 * sourcePath is null and sourceCommit may be -1 when there is no copy source.
	 */
	void bindCopy(BranchBinding source, final long commit, final String sourcePath, final long sourceCommit);

	void setFileProperty(final String name, final SVNPropertyValue value);

	void setDirProperty(final String name, final SVNPropertyValue value);

	void setPropertyRules(final PropertyRuleSet ruleSet);

	void setDone(final boolean done);

	void startNode();

	void flush();

	BlobContent getTree();
}
