/*
 * Maps the svn:executable property onto the executable flag of file entries and back. Any non-null
 * value sets the flag and null clears it, while directory entries are left unchanged. Reading
 * reports the property with value * only when the flag is set.
 */
package com.miratra.svngitkit.core.internal.eol;

import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.internal.properties.WorkItem;

import java.util.Collections;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

public class ExecutableHandler extends BaseTreeHandler
{
	private static final Map<String, SVNPropertyValue> EXECUTABLE_PROPERTY = Collections.singletonMap("svn:executable", SVNPropertyValue.create("*"));

	@Override
	public boolean acceptsProperty(String pPropertyName)
	{
		return "svn:executable".equals(pPropertyName);
	}

	@Override
	public void setProperty(WorkItem pWork, String pVisitPath, String name, SVNPropertyValue value)
	{
		TreeNode result = pWork.getResult();
		if (result.getKind().isFile())
		{
			result.setExecutable(value != null);
			pWork.setValue(result);
		}
	}

	@Override
	public Map<String, SVNPropertyValue> readProperties(WorkItem pWork, String pPropertyName)
	{
		// The same shared singleton map is returned for every executable entry.
		return pWork.getResult().isExecutable() ? EXECUTABLE_PROPERTY : TreeNode.EMPTY_PROPERTIES;
	}

	@Override
	public PropertyStore getStore(WorkItem pWork, String pPropertyName)
	{
		return null;
	}

	@Override
	public void visitTree(WorkItem pWork, String pCurrentPath, boolean pIsModified)
	{
		/* nop */
	}

	@Override
	public void flushMatching(WorkItem pWork, String pVisitPath)
	{
		/* nop */
	}
}
