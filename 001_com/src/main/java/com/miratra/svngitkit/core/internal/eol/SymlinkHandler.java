/*
 * Converts symlink entries between two forms. In one, a SYMLINK node's blob holds the bare target.
 * In the other, the blob holds "link " plus the target and the path carries svn:special. All steps
 * share the symlinkProperties map: visitTree, setProperty and clearState add paths to it,
 * readProperties consults it, and flushMatching applies each recorded path to its entry and then
 * drops it. Every blob rewrite goes through readBlob and insertBlob, so a conversion stores a new
 * blob and swaps the node's id rather than editing content in place.
 */
package com.miratra.svngitkit.core.internal.eol;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.NodeKind;
import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.properties.WorkItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lombok.SneakyThrows;

import org.eclipse.jgit.errors.LargeObjectException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectLoader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Handles the svn:special property of symlinks.
 * <ul>
 *   <li>{@link #visitTree(WorkItem, String, boolean)} prefixes the content of symlinks with "link "
 *       and records svn:special for their paths.</li>
 *   <li>{@link #readProperties(WorkItem, String)} reports svn:special as "*" for symlinks and recorded paths.</li>
 *   <li>{@link #clearState(WorkItem, String)} loads svn:special from the repository for files
 *       whose content begins with "link ".</li>
 *   <li>{@link #flushMatching(WorkItem, String)} switches entries between file and symlink
 *       according to the recorded property and the "link " prefix.</li>
 * </ul>
 */
public class SymlinkHandler extends BaseTreeHandler
{
	/**
	 * Shared, unmodifiable answer for readProperties; the value it reports is always "*", even
	 * when the recorded value differs.
	 */
	private static final Map<String, SVNPropertyValue> SPECIAL_PROPERTIES =
			Collections.<String, SVNPropertyValue>singletonMap(SVNProperty.SPECIAL, SVNPropertyValue.create("*"));

	private static final String LINK_PREFIX = "link ";
	/**
	 * clearState never examines blobs larger than 8192 bytes, which bounds how much it loads just
	 * to look for the prefix.
	 */
	private static final long MAX_LINK_SIZE = 1024 * 8;

	/**
	 * Source of Subversion sessions; clearState opens one per candidate file and closes it in
	 * every case.
	 */
	private final FetchState repositoryAccess;
	private final GitSvnRepository objectStore;
	/**
	 * Its Subversion pattern is the base onto which clearState joins entry paths before querying
	 * the server.
	 */
	private final BranchBinding repoLocation;
	private final long baseRevision;
	/**
	 * Revision at which clearState reads a file's svn:special property.
	 */
	private final long revision;

	/**
	 * Maps a path to its svn:special value, which may be null after setProperty; an entry lives
	 * until flushMatching has applied it.
	 */
	private final Map<String, SVNPropertyValue> symlinkProperties;

	public SymlinkHandler(
			GitSvnRepository objectStore,
			FetchState repositoryAccess,
			long revision,
			BranchBinding repoLocation,
			long baseRevision)
	{
		this.objectStore = objectStore;
		this.repositoryAccess = repositoryAccess;
		this.revision = revision;
		this.repoLocation = repoLocation;
		this.baseRevision = baseRevision;

		this.symlinkProperties = new HashMap<>();
	}

	@Override
	public boolean acceptsProperty(String name)
	{
		return SVNProperty.SPECIAL.equals(name);
	}

	@Override
	public void flushMatching(WorkItem item, String path)
	{
		// An explicit Iterator is used so that handled keys can be removed during the loop without
		// a ConcurrentModificationException.
		for (Iterator<String> parentPaths = symlinkProperties.keySet().iterator(); parentPaths.hasNext(); )
		{
			final String parentPath = parentPaths.next();
			if (PathUtils.isAncestorPath(parentPath, path, true))
			{
				final String childPath = PathUtils.relativize(path, parentPath);
				// Only keys that relativize against path to one non-empty name without a slash are
				// handled now; other matching keys stay in the map for a later call.
				if (childPath != null && childPath.length() != 0 && childPath.contains("/") == false)
				{
					Log.getLogger().debug("Processing symlink or former symlink \"" + parentPath + "\"");

					// Points the item at that child name before its node is read through
					// getResult.
					item.setPath(childPath);

					TreeNode result = item.getResult();
					if (result.isMissing() == false && result.getKind().isNotDirectory())
					{
						final SVNPropertyValue propertyValue = symlinkProperties.get(parentPath);
						Log.getLogger().debug("New svn:special value of \"" + parentPath+ "\" is \"" + SVNPropertyValue.getPropertyAsString(propertyValue) + "\"");

						// Null unless the current blob begins with "link "; otherwise this is the
						// id of a new blob holding the rest, so for "link foo" the new blob holds
						// "foo".
						final CommitId linkTarget = readLinkTarget(result.getCopyFrom());

						boolean wasSymlink = result.getKind() == NodeKind.SYMLINK;
						// Becoming a symlink needs both a recorded non-null value and the prefix.
						// A null value stored by setProperty therefore demotes a former symlink to
						// FILE while keeping its prefixed content.
						boolean willBeSymlink = propertyValue != null && linkTarget != null;

						// A symlink that stays a symlink gets the stripped blob. A symlink lacking
						// either condition becomes FILE. A file meeting both becomes SYMLINK with
						// the stripped blob. Anything else is left as is.
						if (wasSymlink && willBeSymlink) {
							result.setCopyFrom(linkTarget);
						}
						else if (wasSymlink && !willBeSymlink) {
							result.setKind(NodeKind.FILE);
						}
						else if (willBeSymlink) {
							result.setKind(NodeKind.SYMLINK);
							result.setCopyFrom(linkTarget);
						}
					}

					// Removed whether or not the entry existed or was a directory, so each
					// recorded path is applied only once.
					parentPaths.remove();
				}
			}
		}
	}

	@Override
	public Map<String, SVNPropertyValue> readProperties(WorkItem item, String path)
	{
		// A recorded null value does not count here, but a SYMLINK node reports "*" even when
		// nothing is recorded.
		return symlinkProperties.get(path) != null || item.getResult().getKind() == NodeKind.SYMLINK
				? SPECIAL_PROPERTIES :
				TreeNode.EMPTY_PROPERTIES;
	}

	@Override
	public PropertyStore getStore(WorkItem item, String path)
	{
		return null;
	}

	@Override
	public void visitTree(WorkItem item, String path, boolean parentExists)
	{
		// begin starts the iteration and each prepare moves it on; the loop ends only when prepare
		// leaves a missing result.
		for (item.begin(); ; )
		{
			item.prepare();

			TreeNode result = item.getResult();
			if (result.isMissing())
			{
				break;
			}

			if (result.getKind() == NodeKind.SYMLINK)
			{
				// Replace symlink (CommitId) on symlink blob.
				result.setCopyFrom(createLinkNode(result.getCopyFrom()));

				// Record svn:special for the symlink path.
				String symlinkPath = PathUtils.join(path, result.getPath());
				symlinkProperties.put(symlinkPath, SVNPropertyValue.create("*"));
			}
		}
	}

	@Override
	public void setProperty(WorkItem item, String path, String name, SVNPropertyValue value)
	{
		// The name is not checked here. The value, null included, replaces any earlier one for
		// this path until flushMatching consumes it.
		symlinkProperties.put(path, value);
	}

	@Override
	@SneakyThrows
	public void clearState(WorkItem item, String path)
	{
		TreeNode result = item.getResult();
		// Only non-symlink, non-directory nodes are candidates: a plain file that may really be a
		// Subversion symlink stored with its "link " text.
		if (result.getKind() != NodeKind.SYMLINK && result.getKind().isNotDirectory())
		{
			CommitId id = result.getCopyFrom();
			try
			{
				boolean isSmallObject;
				ObjectLoader loader = null;
				try
				{
					loader = objectStore.getRepository().open(id.getObjectId());
					// A 9-byte blob such as "link ../x" qualifies, while one of 10000 bytes does
					// not. A LargeObjectException in this block is also handled as not small.
					isSmallObject = loader.getSize() <= MAX_LINK_SIZE;
				} catch (LargeObjectException e)
				{
					isSmallObject = false;
				}

				// isSmallObject is tested first, so getBytes is never called when the loader was
				// not obtained.
				if (isSmallObject && startsWith(loader.getBytes(), LINK_PREFIX) == true)
				{
					SVNRepository connection = repositoryAccess.openRepository();
					try
					{
						SVNProperties props = new SVNProperties();
						// Passing null for the content stream asks only for the file's properties
						// at revision, not its text.
						connection.getFile(
								PathUtils.join(repoLocation.getSvnPattern(), path), revision, props, null);
						SVNPropertyValue value = props.getSVNPropertyValue(SVNProperty.SPECIAL);
						if (value != null)
						{
							symlinkProperties.put(path, value);
						}
					} catch (SVNException e)
					{
						// FS_NOT_FOUND means the path is absent at that revision, so nothing is
						// recorded; any other Subversion error is rethrown wrapped.
						if (e.getErrorMessage().getErrorCode() != SVNErrorCode.FS_NOT_FOUND)
						{
							throw GitKitException2.wrap(e);
						}
					} finally
					{
						// Runs on success and failure alike, so each opened session is closed.
						connection.closeSession();
					}
				}
			} catch (MissingObjectException e)
			{
				throw GitKitException2.wrap(e);
			} catch (IOException e)
			{
				throw GitKitException2.wrap(e);
			}
		}
	}

	@Nullable
	private CommitId readLinkTarget(CommitId nodeId)
	{
		byte[] content = objectStore.readBlob(nodeId);
		boolean isLink = startsWith(content, LINK_PREFIX);
		CommitId result = null;
		if (isLink)
		{
			byte[] targetContent = copyFrom(LINK_PREFIX.length(), content);
			result = objectStore.insertBlob(targetContent);
		}

		return result;
	}

	@NotNull
	private CommitId createLinkNode(CommitId targetNodeId)
	{
		// Inverse of readLinkTarget: a target blob "foo" yields a new blob "link foo".
		byte[] symlinkContents = concat(LINK_PREFIX, objectStore.readBlob(targetNodeId));
		return objectStore.insertBlob(symlinkContents);
	}

	private static boolean startsWith(@NotNull byte[] data, @NotNull String prefix)
	{
		if (data.length < prefix.length())
		{
			return false;
		}

		for (int i = 0; i < prefix.length(); ++i)
		{
			// Compares each char with a signed byte, which matches only for ASCII prefix
			// characters such as those of "link "; data shorter than the prefix has already
			// returned false.
			if (prefix.charAt(i) != data[i])
			{
				return false;
			}
		}

		return true;
	}

	@SneakyThrows
	private static byte[] concat(@NotNull String prefix, @NotNull byte[] data)
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try
		{
			// getBytes uses the platform default charset; the ASCII prefix encodes to the same
			// five bytes in any ASCII-compatible charset.
			output.write(prefix.getBytes());
			output.write(data);

			return output.toByteArray();
		} catch (IOException e)
		{
			throw GitKitException2.wrap(e);
		} finally
		{
			FileUtil.closeQuietly(output);
		}
	}

	private static byte[] copyFrom(int start, @NotNull byte[] data)
	{
		// start must not exceed the length. For start 5 and an 8-byte array the result holds the
		// last 3 bytes, and equal values yield an empty array.
		Log.require(data.length >= start);

		byte[] result = new byte[data.length - start];
		System.arraycopy(data, start, result, 0, result.length);

		return result;
	}
}
