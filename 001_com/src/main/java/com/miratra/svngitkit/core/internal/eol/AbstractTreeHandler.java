/*
 * Base for handlers that, on each directory visit, let the subclass observe the directory and,
 * when it changed, register the subclass's child paths with the work item. Subclasses supply
 * onDirectoryVisited and getChildNames; the binding and path filter are only stored for them.
 */
package com.miratra.svngitkit.core.internal.eol;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.NodeKind;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.filter.PathFilter;
import com.miratra.svngitkit.core.internal.properties.WorkItem;

import java.util.Set;

public abstract class AbstractTreeHandler extends PropertyHandler
{

	protected final BranchBinding context;
	protected final PathFilter config;

	public AbstractTreeHandler(BranchBinding pContext, PathFilter pConfig)
	{
		context = pContext;
		config = pConfig;
	}

	@Override
	public final void setActive(boolean pActive)
	{
		/* nop */
	}

	protected abstract void onDirectoryVisited(WorkItem pWork, String pPath);

	protected abstract Set<String> getChildNames(String pPath);

	@Override
	public final void visitTree(WorkItem pWork, String pPath, boolean pIsModified)
	{
		// The subclass hook runs on every visit, whether or not the directory changed.
		onDirectoryVisited(pWork, pPath);
		if (pIsModified)
		{
			Set<String> childNames = getChildNames(pPath);
			if (childNames.size() <= 0)
			{
				pWork.begin();
				return;
			}

			for (String child : childNames)
			{
				String name = PathUtils.getBaseName(child);
				// .gitignore and .gitattributes children are skipped by base name and never
				// registered.
				if (".gitignore".equals(name))
				{
					continue;
				}

				if (".gitattributes".equals(name))
				{
					continue;
				}

				pWork.setPath(child);
				// Only paths the work item reports as new are committed and marked as trees;
				// existing entries keep their kind.
				if (pWork.getResult().isNew())
				{
					pWork.commit();
					pWork.getResult().setKind(NodeKind.TREE);
				}
			}
		}

		// begin is reached on every exit from this method, including the early return when there
		// are no children.
		pWork.begin();
	}
}
