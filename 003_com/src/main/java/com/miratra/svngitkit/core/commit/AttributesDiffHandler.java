/*
 * Watches a two-sided tree diff for a node whose path is exactly .gitattributes or .gitignore. It
 * reads that file from the left and right commit trees and passes both to PushJob.notifyDiff with
 * the matching attribute type. Each kind is handled only when the repository attribute settings
 * enable it. Node 0 is the left side and node 1 the right, in the order PushJob.pushDiffBetween
 * adds them, and onNodeEnd does nothing.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.fetch.GitSvnSettings;

import com.miratra.svngitkit.core.internal.diff.attributes.AttributeType;
import com.miratra.svngitkit.core.internal.diff.attributes.AttributesReader;
import com.miratra.svngitkit.core.internal.diff.attributes.GitAttributesFile;
import com.miratra.svngitkit.core.internal.diff.attributes.GitIgnoreFile;
import com.miratra.svngitkit.core.internal.GitContext;

final class AttributesDiffHandler implements NodeListener {

	final GitContext repository;
	final PatternChangeListener visitor;
	final CommitId commitId;

	AttributesDiffHandler(GitContext repository, PatternChangeListener visitor, CommitId commitId) {
		this.repository = repository;
		this.visitor = visitor;
		this.commitId = commitId;
	}

	@Override
	public void onNode(ChangeSource changeSource) {
		final SvnNode left = changeSource.getNode(0);
		final SvnNode right = changeSource.getNode(1);
		// A replaced left node takes its path from the right side; otherwise the left path decides
		// which file kind, if any, this node is.
		final String path = left.isReplaced()
			? right.getPath()
			: left.getPath();
		final GitSvnSettings attrs = repository.attributes();
		if (".gitattributes".equals(path) && (attrs.hasGitAttributes() || attrs.hasAttributesInTree())) {
			final CommitId leftCommit = left.getCommitId();
			final CommitId rightCommit = right.getCommitId();
			// A side with no commit id yields null, which notifyDiff treats as an empty entry
			// list, so a file that appears or disappears compares against nothing.
			final GitAttributesFile leftAttributes = leftCommit == null
				? null
				: AttributesReader.readGitAttributes(changeSource.getPath(), repository.resolveTree(leftCommit), repository.settings());
			final GitAttributesFile rightAttributes = rightCommit == null
				? null
				: AttributesReader.readGitAttributes(changeSource.getPath(), repository.resolveTree(rightCommit), repository.settings());
			PushJob.notifyDiff(
				AttributeType.GIT_ATTRIBUTES,
				leftAttributes,
				rightAttributes,
				visitor,
				commitId);
		} else if (".gitignore".equals(path) && attrs.hasGitIgnore()) {
			final CommitId leftCommit = left.getCommitId();
			final CommitId rightCommit = right.getCommitId();
			final GitIgnoreFile leftIgnore = leftCommit == null
				? null
				: AttributesReader.readGitIgnore(changeSource.getPath(), repository.resolveTree(leftCommit), repository.settings());
			final GitIgnoreFile rightIgnore = rightCommit == null
				? null
				: AttributesReader.readGitIgnore(changeSource.getPath(), repository.resolveTree(rightCommit), repository.settings());
			PushJob.notifyDiff(
				AttributeType.GIT_IGNORE,
				leftIgnore,
				rightIgnore,
				visitor,
				commitId);
		}
	}

	@Override
	public void onNodeEnd(ChangeSource changeSource) {
	}
}
