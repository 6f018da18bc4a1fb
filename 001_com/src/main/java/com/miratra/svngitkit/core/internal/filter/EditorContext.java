/*
 * Receives tree-building steps from the editors: entering and leaving directories and files,
 * deleting entries, attaching commits and copied tree nodes, writing content, setting properties,
 * checking checksums and binding branches. Only closeDirectory, closeFileEntry, finishNode,
 * isDone, isOpen, setDirProperty, flush and getTree are abstract. Most other methods are defaults
 * that forward to another name, and these chains close into cycles, so an implementation must
 * override one method of each cycle it uses, or the call recurses until a StackOverflowError.
 * closeDirectory and closeFileEntry take no name, so the context must track the current directory
 * and file itself.
 */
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
	default void enterDir(final String name, final boolean exists, final boolean created) {
		// enterDir, openDirectory and the three-argument deleteEntry call each other in a ring, so
		// one of the three must be overridden.
		openDirectory(name, exists, created);
	}

	// leaves the current directory
	void closeDirectory();

	// enters to a new file, in most cases
	default void enterFile(final String name, final boolean exists, final boolean created) {
		// enterFile, openFile and the three-argument addFile form a ring of three, so one of them
		// must be overridden.
		openFile(name, exists, created);
	}

	// leaves the current file
	void closeFileEntry();

	// deletes an current entry
	default void deleteEntry(final String name) {
		// The one-argument deleteEntry and openDir(name) call each other; this openDir belongs to
		// the delete pair, not to enterDir's ring.
		openDir(name);
	}

	/**
	 * addCommit, setCommitId and setContent form a ring, and putBlobId enters it through
	 * addCommit.
	 */
	default void addCommit(CommitId commit) {
		setCommitId(commit);
	}

	/**
	 * addNode, setTreeNode and setKind form a ring of three.
	 */
	default void addNode(TreeNode copyFrom) {
		setTreeNode(copyFrom);
	}

	/**
	 * getCommit, getCommitId and getContent form a ring, and getTreeId and getBaseEntry enter it
	 * through getCommit.
	 */
	default CommitId getCommit() {
		return getCommitId();
	}

	void finishNode();

	/**
	 * writeBytes, setBlobContent and setContentBytes form a ring, with putBytes joining it; offset
	 * and length pass through unchanged.
	 */
	default void writeBytes(final byte[] chunk, final int offset, final int length) {
		setBlobContent(chunk, offset, length);
	}

	/**
	 * writeStream, setStreamContent and setContentStream form a ring, with putStream joining it.
	 */
	default void writeStream(final InputStream stream, final long size) {
		setStreamContent(stream, size);
	}

	/**
	 * setDirty, setRawPaths and setRecursive form a ring of three.
	 */
	default void setDirty(final boolean dirty) {
		setRawPaths(dirty);
	}

	boolean isDone();

	boolean isOpen();

	/**
	 * verifyChecksum, changeProperty and the four-argument setUnsupported form a ring, and a
	 * GitKitException2 thrown by the overridden member passes up through it.
	 */
	default void verifyChecksum(boolean closing, String resultChecksum, String expectedChecksum, String name) throws GitKitException2 {
		changeProperty(closing, resultChecksum, expectedChecksum, name);
	}

	/**
	 * bindCopy, setBranchRevision and openNode form a ring that keeps the argument order source,
	 * commit, sourcePath, sourceCommit.
	 */
	default void bindCopy(BranchBinding source, final long commit, final String sourcePath, final long sourceCommit) {
		setBranchRevision(source, commit, sourcePath, sourceCommit);
	}

	/**
	 * setFileProperty and setProperty call each other.
	 */
	default void setFileProperty(final String name, final SVNPropertyValue value) {
		setProperty(name, value);
	}

	/**
	 * Abstract with no alias, so every implementation supplies directory property handling
	 * directly.
	 */
	void setDirProperty(final String name, final SVNPropertyValue value);

	/**
	 * setPropertyRules, setListener and setHandler form a ring of three.
	 */
	default void setPropertyRules(final PropertyRuleSet ruleSet) {
		setListener(ruleSet);
	}

	/**
	 * setDone, the one-argument setUnsupported and setFirstFetch form a ring, and setIncremental
	 * joins it; the two setUnsupported overloads belong to different rings.
	 */
	default void setDone(final boolean done) {
		setUnsupported(done);
	}

	/**
	 * startNode and finish call each other.
	 */
	default void startNode() {
		finish();
	}

	void flush();

	BlobContent getTree();

	// The steps above under the names of the editors that implement or call this context
	// (ChangeSetEditor, GitTreeEditor, FileDeltaEditor, CommitEditor, MergeInfoEditor): an
	// implementer gives one name of each group, the defaults pass the call round to it.

	default void openDirectory(final String name, final boolean exists, final boolean created) {
		deleteEntry(name, exists, created);
	}

	default void deleteEntry(final String name, final boolean exists, final boolean created) {
		enterDir(name, exists, created);
	}

	default void openFile(final String name, final boolean exists, final boolean created) {
		addFile(name, exists, created);
	}

	default void addFile(final String name, final boolean exists, final boolean created) {
		enterFile(name, exists, created);
	}

	default void openDir(final String name) {
		deleteEntry(name);
	}

	default void setCommitId(CommitId commit) {
		setContent(commit);
	}

	default void setContent(CommitId commit) {
		addCommit(commit);
	}

	default void putBlobId(CommitId commit) {
		addCommit(commit);
	}

	default void setTreeNode(TreeNode copyFrom) {
		setKind(copyFrom);
	}

	default void setKind(TreeNode copyFrom) {
		addNode(copyFrom);
	}

	default CommitId getCommitId() {
		return getContent();
	}

	default CommitId getContent() {
		return getCommit();
	}

	default CommitId getTreeId() {
		return getCommit();
	}

	default CommitId getBaseEntry() {
		return getCommit();
	}

	// the file's content is already on its entry; finishNode finishes the directory
	default void commitEntry() {
	}

	default void setBlobContent(final byte[] chunk, final int offset, final int length) {
		setContentBytes(chunk, offset, length);
	}

	default void setContentBytes(final byte[] chunk, final int offset, final int length) {
		writeBytes(chunk, offset, length);
	}

	default void putBytes(final byte[] chunk, final int offset, final int length) {
		writeBytes(chunk, offset, length);
	}

	default void setStreamContent(final InputStream stream, final long size) {
		setContentStream(stream, size);
	}

	default void setContentStream(final InputStream stream, final long size) {
		writeStream(stream, size);
	}

	default void putStream(final InputStream stream, final long size) {
		writeStream(stream, size);
	}

	default void setRawPaths(final boolean dirty) {
		setRecursive(dirty);
	}

	default void setRecursive(final boolean dirty) {
		setDirty(dirty);
	}

	/**
	 * Returns whatever isDone returns, so both report the same flag.
	 */
	default boolean isMergeInfoEnabled() {
		return isDone();
	}

	default void changeProperty(boolean closing, String resultChecksum, String expectedChecksum, String name) throws GitKitException2 {
		setUnsupported(closing, resultChecksum, expectedChecksum, name);
	}

	default void setUnsupported(boolean closing, String resultChecksum, String expectedChecksum, String name) throws GitKitException2 {
		verifyChecksum(closing, resultChecksum, expectedChecksum, name);
	}

	default void setBranchRevision(BranchBinding source, final long commit, final String sourcePath, final long sourceCommit) {
		openNode(source, commit, sourcePath, sourceCommit);
	}

	default void openNode(BranchBinding source, final long commit, final String sourcePath, final long sourceCommit) {
		bindCopy(source, commit, sourcePath, sourceCommit);
	}

	default void setProperty(final String name, final SVNPropertyValue value) {
		setFileProperty(name, value);
	}

	default void setListener(final PropertyRuleSet ruleSet) {
		setHandler(ruleSet);
	}

	default void setHandler(final PropertyRuleSet ruleSet) {
		setPropertyRules(ruleSet);
	}

	default void setUnsupported(final boolean done) {
		setFirstFetch(done);
	}

	default void setFirstFetch(final boolean done) {
		setDone(done);
	}

	default void setIncremental(final boolean done) {
		setDone(done);
	}

	default void finish() {
		startNode();
	}

	/**
	 * Returns the result of getTree.
	 */
	default BlobContent getBaseContent() {
		return getTree();
	}
}
