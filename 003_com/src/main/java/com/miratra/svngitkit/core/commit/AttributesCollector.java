/*
 * Collects, from each changed node of a commit, the directories whose attribute or ignore files
 * changed and the parent directories of the submodules listed in the extmodules file. It appends
 * them to three lists owned by the caller, and the owning CommitOperation supplies the context
 * used to read blobs; onNodeEnd does nothing.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.CommitInfo;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.SubmoduleIterable;

import java.util.List;

class AttributesCollector implements NodeListener {
	final List attributes;
	final List ignores;
	final List externals;
	final CommitOperation outer;
	AttributesCollector(CommitOperation owner1, List attributeFiles, List ignoreFiles, List externalFiles) {
		outer = owner1;
		attributes = attributeFiles;
		ignores = ignoreFiles;
		externals = externalFiles;
	}
	@Override
	public void onNode(ChangeSource commit) {
		final SvnNode oldNode = commit.getNode(0);
		final SvnNode newNode = commit.getNode(1);
		// A replaced old node gives no usable name, so in that case the name is taken from the new
		// node.
		final String rawName = oldNode.isReplaced() ? newNode.getPath() : oldNode.getPath();
		if (".gitattributes".equals(rawName) || ".gitsvnattributes".equals(rawName)) {
			attributes.add(PathUtils.getParent(commit.getPath()));
		} else if (".gitignore".equals(rawName)) {
			ignores.add(PathUtils.getParent(commit.getPath()));
		} else if (".gitsvnextmodules".equals(commit.getPath())) {
			// Both the old and the new content are parsed, so removed and added submodules both
			// mark their parent directory, and entries may repeat. Each side is skipped when its
			// node has no commit id.
			CommitId oldEntry = oldNode.getCommitId();
			if (oldEntry != null) {
				final SubmoduleIterable list = new SubmoduleIterable();
				list.load(outer.context.readBlob(oldEntry), outer.context.getEnvironment());
				for (CommitInfo submodule : list) {
					String path = submodule.getPath();
					externals.add(PathUtils.getParent(path));
				}
			}
			CommitId newEntry = newNode.getCommitId();
			if (newEntry != null) {
				final SubmoduleIterable list = new SubmoduleIterable();
				list.load(outer.context.readBlob(newEntry), outer.context.getEnvironment());
				for (CommitInfo submodule : list) {
					String path = submodule.getPath();
					externals.add(PathUtils.getParent(path));
				}
			}
		}
	}

	@Override
	public void onNodeEnd(ChangeSource commit) {

	}
}
