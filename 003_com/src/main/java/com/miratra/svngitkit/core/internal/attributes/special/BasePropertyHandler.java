package com.miratra.svngitkit.core.internal.attributes.special;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.EntryType;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.attributes2.NodeEntry;
import com.miratra.svngitkit.core.internal.editor.DispatchState;

import java.util.Set;

/**
 * Base for handlers that walk a tree. loadDirectory always calls loadIgnoreFile first and always
 * ends with the entry's reset.
 */
public abstract class BasePropertyHandler extends PropertyHandler {

	protected final Branch branch;
	protected final DispatchState state;

	public BasePropertyHandler(Branch branch, DispatchState state) {
		this.branch = branch;
		this.state = state;
	}

	/**
	 * Final and empty, so no subclass can keep a dirty state through this call.
	 */
	@Override
	public final void setDirty(boolean dirty) {
		/* nop */
	}

	protected abstract void loadIgnoreFile(NodeEntry parent, String path);

	/**
	 * A raw set of child path strings, read as String by loadDirectory.
	 */
	protected abstract Set parseIgnoreValues(String path);

	@Override
	public final void loadDirectory(NodeEntry parent, String path, boolean recursive) {
		loadIgnoreFile(parent, path);
		if (recursive) {
			Set childNames = parseIgnoreValues(path);
			// With no children, the entry is still applied, the same way the normal path ends.
			if (childNames.size() <= 0) {
				parent.apply();
				return;
			}

			for (Object o : childNames) {
				String child = (String) o;
				String name = PathUtils.getBaseName(child);
				// .gitignore and .gitattributes children are skipped and are never materialized as
				// trees.
				if (".gitignore".equals(name)) {
					continue;
				}

				if (".gitattributes".equals(name)) {
					continue;
				}

				// The same entry is pointed at each child in turn before the check.
				parent.setPath(child);
				// Only children new to the result are created and marked as trees; existing
				// entries stay untouched.
				if (parent.getNode().isReplaced()) {
					parent.createNode();
					parent.getNode().setKind(EntryType.TREE);
				}
			}
		}

		parent.apply();
	}
}
