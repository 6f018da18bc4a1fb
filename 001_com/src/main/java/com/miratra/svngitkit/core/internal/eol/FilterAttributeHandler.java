/*
 * Runs content filters on paths that git attributes assign to them, in both directions. clearState
 * records directories, and flushMatching later rewrites each direct child of a recorded directory.
 * For each child it gathers the directory's attributes, resolves branch and time stamp for the
 * blob, and has the change listener produce new content, which is stored as a new blob. The
 * returned attributes and filter names are merged into the shared rules, and transformEntry does
 * the reverse conversion on read through openContent.
 */
package com.miratra.svngitkit.core.internal.eol;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.internal.CommitBuilders;
import com.miratra.svngitkit.core.internal.CommitResolver;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.filter.BlobContent;
import com.miratra.svngitkit.core.internal.filter.PathFilter;
import com.miratra.svngitkit.core.internal.properties.DirectoryEntry;
import com.miratra.svngitkit.core.internal.properties.WorkItem;
import com.miratra.svngitkit.core.internal.ignore.AttrSetting;
import com.miratra.svngitkit.core.internal.ignore.AttributeLine;
import com.miratra.svngitkit.core.internal.ignore.IgnoreFilter;
import com.miratra.svngitkit.core.internal.ignore.PropertyUpdater;
import com.miratra.svngitkit.core.internal.autoprops.EntryLister;
import com.miratra.svngitkit.core.internal.autoprops.PropertyRuleSet;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.errors.LargeObjectException;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class FilterAttributeHandler extends AbstractAttributeHandler implements EntryLister
{
	private static final String FILTER_NAME = "filter";
	private final GitSvnRepository repository;
	private final Set<String> filterPaths;
	/**
	 * Taken from the repository's change listener; it performs the content conversion in both
	 * directions.
	 */
	private final ContentFilter filterRunner;

	public FilterAttributeHandler(@NotNull final GitSvnRepository pContext, @NotNull DirectoryEntry pRootTree,
								  BranchBinding pBinding, @NotNull PathFilter pConfig)
	{
		super(pContext, pRootTree, pBinding, pConfig);

		repository = pContext;
		filterPaths = new HashSet<>();
		filterRunner = pContext.getChangeListener();
	}

	@Override
	public boolean isRecursive()
	{
		// Non-recursive, so the inherited matchRules ignores directory matches for this handler.
		return false;
	}

	@Override
	protected Set<String> getChildNames(String pContextPath)
	{
		return Collections.emptySet();
	}

	@Override
	protected void onDirectoryVisited(WorkItem pWork, String pPath)
	{
	}

	@Override
	public boolean acceptsProperty(String pPropertyName)
	{
		return false;
	}

	@Override
	public void flushMatching(WorkItem pWork, String pCurrentPath)
	{
		for (Iterator<String> iterator = filterPaths.iterator(); iterator.hasNext(); )
		{
			String filterDir = iterator.next();
			// Only entries whose path relative to the recorded directory has no slash are
			// rewritten, so docs/a.txt under docs is handled but docs/sub/a.txt is not.
			if (!PathUtils.isAncestorPath(filterDir, pCurrentPath, true))
			{
				continue;
			}

			String fileName = PathUtils.relativize(pCurrentPath, filterDir);
			if (fileName == null || fileName.contains("/"))
			{
				continue;
			}

			pWork.setPath(fileName);
			// The entry is expected to already carry a blob id at this point.
			CommitId blobId = Log.notNull(pWork.getResult().getObjectId());

			AttributeCollector visitor = new AttributeCollector();
			addVisitor(filterDir, visitor);

			// One-element arrays receive the branch name and modification stamp that
			// CommitResolver.resolve fills in for the blob.
			String[] branchName = new String[1];
			long[] modificationStamp = new long[1];
			CommitResolver.resolve(repository, blobId, branchName, modificationStamp);

			FilterResult result = filterRunner.createContent(filterDir, visitor.getCollected(), repository.openBlob(blobId),
					branchName[0], modificationStamp[0]);

			// A null result leaves this file's blob and the rules untouched.
			if (result == null)
			{
				continue;
			}

			byte[] content = result.getContent();
			CommitId newBlob = repository.writeBlob(content);
			pWork.getResult().setObjectId(newBlob);

			// Attributes returned by the filter are added at the filter directory, and its filter
			// names are then applied through an IgnoreFilter with propagation off.
			for (AttrSetting attribute : result.getAttributes())
			{
				PropertyUpdater visitor1 = PropertyUpdater.create(filterDir, attribute);
				rules.visit(visitor1);
			}

			IgnoreFilter visitor2 = IgnoreFilter.create(filterDir, result.getFilterNames(), false);
			rules.visit(visitor2);
		}
	}

	@Override
	public Map<String, SVNPropertyValue> readProperties(WorkItem pWork, String pPropertyName)
	{
		return TreeNode.EMPTY_PROPERTIES;
	}

	@Override
	public PropertyStore getStore(WorkItem pWork, String pPropertyName)
	{
		return null;
	}

	@Override
	public void setProperty(WorkItem pWork, String pPropertyName, String pPropertyValue, SVNPropertyValue pNewValue)
	{
		/* nop */
	}

	@Override
	public void loadIfMissing(WorkItem pWork, String pPath)
	{
		/* nop */
	}

	@Override
	public void reloadProperties(WorkItem pWork, String pPath)
	{
		/* nop */
	}

	@Override
	public void clearState(WorkItem pWork, String pPropertyName)
	{
		// The name parameter is used as a directory path and kept for flushMatching; entries are
		// only ever added to this set.
		filterPaths.add(pPropertyName);
	}

	@Override
	public BlobContent transformEntry(WorkItem pWork, String pPath, BlobContent pContent)
	{
		// Entries without a blob pass through unchanged.
		CommitId blob = pContent.getBlob();
		if (blob != null)
		{
			try
			{
				byte[] bytes = CommitBuilders.openObject(repository.getRepository(), blob).getBytes();
				AttributeCollector visitor = new AttributeCollector();
				addVisitor(pPath, visitor);

				// The whole object is read into memory; objects too large for that raise
				// LargeObjectException, which is swallowed so the original content is returned.
				InputStream result = filterRunner.openContent(pPath, visitor.getCollected(), bytes);
				// A null stream from the listener also keeps the original content.
				return result == null ? pContent : BlobContent.of(result);
			}
			catch (LargeObjectException e)
			{
				/* ignore */
			}
		}

		return pContent;
	}

	@Override
	public List<AttributeLine> listEntries(PropertyRuleSet pIgnoreRules) {
		return new ArrayList<>();
	}
}
