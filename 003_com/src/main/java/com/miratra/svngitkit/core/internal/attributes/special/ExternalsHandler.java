/*
 * Maps the svn:externals properties of a branch to one .gitsvnextmodules file at the branch root,
 * and back again. Loading the root reads that file's blob and turns each entry into external text,
 * rebuilding the values for each directory. putProperty and removePath then edit the in-memory
 * maps and set the dirty flag. Saving the root while dirty merges freshly parsed externals into
 * the loaded entries, prunes stale ones and writes a new blob; a clean save reuses the blob that
 * was read. Each check for a file external opens and closes its own RepositoryHolder.
 */
package com.miratra.svngitkit.core.internal.attributes.special;

import com.miratra.svngitkit.core.internal.attributes2.TreeEntry;

import com.miratra.svngitkit.core.internal.SubmoduleIterable;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.EntryType;
import com.miratra.svngitkit.core.commit.RefSpec;
import com.miratra.svngitkit.core.commit.SvnNode;
import com.miratra.svngitkit.core.internal.CommitInfo;
import com.miratra.svngitkit.core.internal.CommitInfoBuilder;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.SvnSession;
import com.miratra.svngitkit.core.internal.attributes2.NodeEntry;
import com.miratra.svngitkit.core.internal.editor.ContentStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.wc.SVNExternal;
import org.tmatesoft.svn.core.io.SVNRepository;

public class ExternalsHandler extends PropertyHandler
{
	/**
	 * putProperty stores values under this name in gitExternals rather than svnExternals;
	 * handlesProperty does not report it.
	 */
	private static final String EXTERNALS_PROPERTY = "svngitkit:externals";
	/**
	 * Name of the root-level file that stores the externals of all directories; saveDirectory
	 * writes it and loadDirectory reads it and hides it from the tree.
	 */
	public static final String EXTERNALS_FILE = ".gitsvnextmodules";

	private final SvnSession repositoryAccess;
	private final Branch branch;
	private final GitContext context;

	/**
	 * Holds the SVN externals readed from all directories with svn:externals property
	 */
	private final Map svnExternals;

	/**
	 * Holds the values of the svngitkit:externals property by directory
	 */
	private final Map gitExternals;

	/**
	 * Holds the external entries loaded from $EXTERNALS_FILE
	 */
	private SubmoduleIterable  externalEntries;

	/**
	 * Holds the externals blob if any
	 */
	private CommitId         externalsBlob;

	/**
	 * Set by putProperty and removePath and cleared by loadDirectory. While it is set,
	 * saveDirectory rebuilds externalEntries from svnExternals and writes a new blob instead of
	 * reusing externalsBlob.
	 */
	private boolean          dirty;

	public ExternalsHandler(GitContext context, SvnSession repositoryAccess, Branch branch)
	{
		this.context = context;
		this.repositoryAccess = repositoryAccess;
		this.branch = branch;

		svnExternals = new HashMap();
		gitExternals = new HashMap();
	}

	@Override
	public boolean handlesProperty(String name)
	{
		return SVNProperty.EXTERNALS.equals(name);
	}

	/**
	 * Only the branch root (empty path) is handled, because externals of nested directories are
	 * kept in the single root file. When no entries are left, the file slot is set to NULL_NODE.
	 */
	@Override
	public void saveDirectory(NodeEntry parent, String path)
	{
		if (path.length() > 0)
			return;

		if (dirty)
		{
			final Set keySet = svnExternals.keySet();

			// An externals property added to a branch that had no file starts from an empty entry
			// set.
			if (externalEntries == null)
				externalEntries = new SubmoduleIterable();

			// update existing externals entries
			addExternalEntries(keySet);
			// remove entries for non-existing external properties
			pruneEntries(keySet);
		}

		// Selects the file slot on the parent so that the following setNode call writes that
		// child.
		parent.enterChild(EXTERNALS_FILE);
		if (externalEntries != null && !externalEntries.isEmpty()) {

			final CommitId commitId;
			if (dirty) {
				final byte[] content = externalEntries.toBytes(context.getLf(), context.getEolPolicy());
				commitId = context.writeBlob(content);
			} else {
				// When the state is clean, the entries are those read in loadDirectory, so the
				// blob read there still matches and is reused.
				commitId = externalsBlob;
			}

			final TreeEntry node = new TreeEntry(EXTERNALS_FILE, true);
			node.setCommitId(commitId);

			parent.setNode(node);
		} else {
			parent.setNode(SvnNode.NULL_NODE);
		}
	}

	/**
	 * Returns a new map holding only the svn:externals value stored for this directory, or the
	 * shared empty map if it has none.
	 */
	@Override
	public Map getProperties(NodeEntry node, String path)
	{
		final SVNPropertyValue external = (SVNPropertyValue) svnExternals.get(path);
		if (external == null)
			return SvnNode.EMPTY_MAP;

		final Map properties = new HashMap();
		properties.put(SVNProperty.EXTERNALS, external);
		return properties;
	}

	@Override
	public PropertySource getPropertyTree(NodeEntry grandparent, String path) {
		return null;
	}

	@Override
	public void loadDirectory(NodeEntry parent, String path, boolean textChanged)
	{
		// Non-root directories keep no externals state of their own, so only the root path
		// rebuilds the maps from the file.
		if (path.length() > 0) {
			resetDirectory(parent, path);
			return;
		}

		// Both maps are cleared so that externals from a previously loaded root do not carry over
		// into this one.
		svnExternals.clear();
		gitExternals.clear();
		parent.enterChild(EXTERNALS_FILE);
		{
			final SvnNode node = parent.getNode();
			// The file is read only when it is an unreplaced file with a blob; otherwise the
			// handler starts with no entries and no blob.
			if (!node.isReplaced() && node.getCommitId() != null && node.getKind() == EntryType.FILE) {
				externalsBlob = Log.requireNonNull(node.getCommitId());

				final byte[] bytes = context.readBlob(externalsBlob);

				externalEntries = new SubmoduleIterable();
				externalEntries.loadFromBytes(bytes, context.getEolPolicy());

				final List paths = new ArrayList();
				final List values = new ArrayList();
				for (CommitInfo info : (Iterable<CommitInfo>) externalEntries) {
					final String entryPath = info.getPath();
					// Entries without a path have no owning directory, so they cannot become a
					// directory property and are skipped.
					if (entryPath == null) {
						continue;
					}

					paths.add(entryPath);
					values.add(info.toExternalString());
				}

				// Several entries may belong to one directory, and their external lines are joined
				// with newlines. For example, two entries for "lib" give one value of the form
				// "lineA\nlineB".
				for (int i = 0; i < paths.size(); i++) {
					final String key = (String) paths.get(i);
					final SVNPropertyValue oldValue = (SVNPropertyValue) svnExternals.get(key);
					String value = (String) values.get(i);

					if (oldValue != null)
						value = oldValue + "\n" + value;

					SVNPropertyValue exist = SVNPropertyValue.create(value);
					svnExternals.put(key, exist);
				}

				// gitExternals receives the same joined values under the same keys.
				for (int i = 0; i < paths.size(); i++)
				{
					final String key = (String) paths.get(i);
					final SVNPropertyValue oldValue = (SVNPropertyValue) gitExternals.get(key);
					String value = (String) values.get(i);

					if (oldValue != null)
						value = oldValue + "\n" + value;

					SVNPropertyValue exist = SVNPropertyValue.create(value);
					gitExternals.put(key, exist);
				}

			} else {
				externalsBlob = null;
				externalEntries = null;
			}

			// Hides the file from the converted tree, since its content is exposed only as
			// svn:externals properties.
			parent.setNode(SvnNode.NULL_NODE);
		}

		// The maps now mirror the stored blob, so a save without changes reuses it.
		dirty = false;

		resetDirectory(parent, path);
	}

	@Override
	public void putProperty(NodeEntry node, String path, String name, SVNPropertyValue value)
	{
		// A null or non-string value removes the directory's entry. Any call sets dirty, including
		// one for an unrelated property name.
		if(SVNProperty.EXTERNALS.equals(name))
		{

			if (value == null || !value.isString()) {
				svnExternals.remove(path);
			} else {
				svnExternals.put(path, value);
			}
		} else if (EXTERNALS_PROPERTY.equals(name))
		{
			if (value == null || !value.isString()) {
				gitExternals.remove(path);
			} else {
				gitExternals.put(path, value);
			}
		}
		dirty = true;
	}

	@Override
	public void resetDirectory(NodeEntry parent, String path)
	{
	}

	@Override
	public void removePath(NodeEntry grandparent, String path)
	{
		// Drops the externals of every directory that PathUtils.matchesPath relates to the
		// removed path, and marks the state dirty so the file is rebuilt.
		final Iterator iterator = svnExternals.keySet().iterator();
		while(iterator.hasNext())
		{
			final String dirPath = (String) iterator.next();
			if(PathUtils.isAncestorPath(dirPath, path, false))
			{
				iterator.remove();
				dirty = true;
			}
		}
	}

	@Override
	public void leaveDirectory(NodeEntry parent, String path) {
	}

	@Override
	public void onFileAdded(NodeEntry parent, String path) {
	}

	@Override
	public ContentStream transformNode(NodeEntry parent, String path, ContentStream contentStream)
	{
		return contentStream;
	}

	@Override
	public void setDirty(boolean dirty)
	{
	}

	/**
	 * For each directory with a string svn:externals value, parses it and adds or updates one
	 * entry per external. An existing entry matches when both owner and target are equal; it is
	 * then merged with the new entry so the old entry's data survives. Binary or unparsable values
	 * skip the whole directory. A PatternException skips only that one external, after a warning.
	 */
	private void addExternalEntries(Set paths)
	{
		for(Iterator iterator = paths.iterator(); iterator.hasNext();)
		{
			final String path = (String) iterator.next();
			final SVNPropertyValue property = (SVNPropertyValue) svnExternals.get(path);
			if(property == null || property.isBinary())
				continue;

			final SVNExternal externals[] = parseExternals(path, property);
			if (externals == null) {
				continue;
			}

			for (int i = 0; i < externals.length; i++)
			{
				final SVNExternal external = externals[i];

				final CommitInfo entry;
				try {
					entry = toEntry(external, path);
				} catch (PatternException e) {
					Log.i().warn("Malformed external \"" + external.getRawValue() + "\" on " +
						"\"" + path + "\" of branch \"" + branch.getSvnPath() + "\", skipping");
					continue;
				}

				// search for existing external entry to update it
				CommitInfo oldEntry = null;
				// The list is scanned linearly for each external, so the cost grows with the
				// number of entries times the number of externals.
				for (CommitInfo existing : (Iterable<CommitInfo>) externalEntries) {
					if ((existing.getOwner() != null) && (existing.getOwner().equals(entry.getOwner())) && (existing.getTarget().equals(entry.getTarget()))) {
						oldEntry = existing;
						break;
					}
				}
				if (oldEntry == null) {
					externalEntries.addSubmodule(entry);
				} else {
					final CommitInfo mergedEntry = mergeEntries(oldEntry, entry);
					externalEntries.replaceSubmodule(mergedEntry);
				}
			}
		}
	}

	private CommitInfo toEntry(SVNExternal external, String path) throws PatternException
	{
		return CommitInfo.of(path, external, isFileExternal(external, path));
	}

	/**
	 * Returns true only when the resolved URL lies inside the repository root and the node there
	 * is a file. A null URL, a URL outside the root, and a directory or unknown kind all yield
	 * false. The holder opens a session lazily and is closed in finally even on failure, and an
	 * SVNException is rethrown wrapped.
	 */
	@SneakyThrows
	private boolean isFileExternal(SVNExternal external, String path)
	{
		boolean isFileExternal = false;
		final RepositoryHolder repositoryHolder = new RepositoryHolder(repositoryAccess);
		try
		{
			final RefSpec repositoryRoot = resolveRepositoryRoot(repositoryAccess, repositoryHolder);
			final SVNURL repositoryUrl = resolveExternalUrl(external, repositoryRoot, path);
			if(repositoryUrl != null && RefSpec.isWithinPath(repositoryRoot, RefSpec.wrap(repositoryUrl)))
			{
				final SVNRepository repository = repositoryHolder.getRepository(RefSpec.wrap(repositoryUrl));
				final long pegRevisionNumber = external.getPegRevision().getNumber();
				// For example, a peg of r120 checks r120, while a negative peg number queries the
				// latest revision instead.
				final long revisionNumber = pegRevisionNumber >= 0 ? pegRevisionNumber : repository.getLatestRevision();

				Log.i().debug("Checking " + repository.getLocation() + " for path kind at r" + revisionNumber);

				// getRepository has already moved the session to the external's URL, so the empty
				// path checks the external itself.
				final SVNNodeKind nodeKind = repository.checkPath("", revisionNumber);
				if (nodeKind != SVNNodeKind.FILE && nodeKind != SVNNodeKind.DIR)
					Log.i().debug("External '" + external.toString() + "' has unknown type in repository: " + nodeKind);
				else
					Log.i().debug("External '" + external.toString() + "' has '" + nodeKind + "' type in repository");
				isFileExternal = nodeKind == SVNNodeKind.FILE;
			}
		} catch (SVNException svnException)
		{
			throw GitKitException2.wrap(svnException);
		} finally
		{
			repositoryHolder.closeRepository();
		}
		return isFileExternal;
	}

	/**
	 * Relative externals are resolved against the URL of the owning directory: branch root, then
	 * branch path, then directory path, e.g. ".../repo" + "trunk" + "lib" gives
	 * ".../repo/trunk/lib". A resolution failure becomes PatternException, which
	 * addExternalEntries treats as a malformed external.
	 */
	@SneakyThrows
	private SVNURL resolveExternalUrl(SVNExternal external, RefSpec repositoryRoot, String path)
	{
		final RefSpec branchRoot = repositoryAccess.getUrl();
		final RefSpec branchUrl = branchRoot.appendPath(branch.getSvnPath()).appendPath(path);

		try
		{
			return external.resolveURL(repositoryRoot.getSvnUrl(), branchUrl.getSvnUrl());
		} catch (SVNException e)
		{
			throw new PatternException(e);
		}
	}

	/**
	 * Uses the root already known to the session and opens a connection only when that lookup
	 * returns null.
	 */
	private RefSpec resolveRepositoryRoot(SvnSession branchAccess, RepositoryHolder repositoryHolder)
	{
		RefSpec repositoryRoot = getKnownRepositoryRoot(branchAccess);
		if (repositoryRoot != null)
		{
			return repositoryRoot;
		}
		else
		{
			return fetchRepositoryRoot(branchAccess, repositoryHolder);
		}
	}

	private RefSpec getKnownRepositoryRoot(SvnSession branchAccess)
	{
		boolean forRead = false;
		return branchAccess.findRoot(false, forRead);
	}

	/**
	 * Asks the server for the root through the shared holder, so the later getRepository call in
	 * isFileExternal reuses the same session at a new location.
	 */
	@SneakyThrows
	private RefSpec fetchRepositoryRoot(SvnSession branchAccess, RepositoryHolder repositoryHolder)
	{
		try
		{
			final SVNRepository repository = repositoryHolder.getRepository(branchAccess.getUrl());
			final SVNURL rootURL = repository.getRepositoryRoot(true);
			return RefSpec.wrap(rootURL);
		} catch (SVNException svnException)
		{
			throw GitKitException2.wrap(svnException);
		}
	}

	/**
	 *
	 * Parse svn:external property and return array of external objects
	 * Return null if error parsing occured
	 */
	private SVNExternal[] parseExternals(String path, SVNPropertyValue prop)
	{
		try {
			return SVNExternal.parseExternals(path, prop.getString());
		} catch (SVNException e) {
			 // The raw value is logged so the bad property can be found; callers treat null as
			 // "skip this directory".
			 Log.i().warn("Unable to parse " + SVNProperty.EXTERNALS + " on \"" + path + "\": \"" + prop.getString() + "\"");
			 return null;
		}
	}

	/**
	 * Iterate all svn:external entries from  directories passed
	 * remove all external entries that don't have path and target defined in svnExternal
	 *
	 * @param paths list of directories with svn:externals property
	 */
	private void pruneEntries(Set paths) {
		// An entry is kept only if some directory in paths equals its path and that directory's
		// externals still contain its target. Entries whose directory property no longer parses
		// are removed as well.
		final Iterator iterator = externalEntries.iterator();
		while(iterator.hasNext()) {
			final CommitInfo entry = (CommitInfo) iterator.next();
			boolean keep = false;
			for (Iterator pathIter = paths.iterator(); pathIter.hasNext();)
			{
				final String path = (String) pathIter.next();
				if (!path.equals(entry.getPath()))
					continue;

				final SVNPropertyValue property = (SVNPropertyValue)svnExternals.get(path);
				final SVNExternal externals[] = parseExternals(path, property);
				if (externals == null) {
					continue;
				}

				for (SVNExternal external : externals) {
					// Passes false instead of calling isFileExternal, so comparing targets needs
					// no repository access.
					final CommitInfo newEntry = CommitInfo.of(path, external, false);
					if (entry.getTarget().equals(newEntry.getTarget())) {
						keep = true;
						break;
					}
				}

				if (keep)
					break;
			}

			if (!keep) {
				iterator.remove();
			}
		}
	}

	/**
	 * Merge two submodule entries.
	 *
	 * If the new base info is relative to the old one and the old branch map has a branch
	 * for that relative path, only the peg revision and that branch are taken over.
	 */
	private CommitInfo mergeEntries(CommitInfo oldEntry, CommitInfo newEntry){

		// Starting from the old entry keeps every field that is not overwritten below.
		final CommitInfoBuilder builder = CommitInfoBuilder.from(oldEntry);

		final String relativePath = oldEntry.getBaseInfo().relativeTo(newEntry.getBaseInfo());
		if (relativePath != null) {
			final Branch branch = oldEntry.getBranchMap().findBranch(relativePath);
			if (branch != null) {
				builder.setPegRevision(newEntry.getPegRevision());

				builder.setBranch(branch);

				return builder.build();
			}
		}

		// In the general case, the new entry's revision, location, branch data, format and root
		// replace the old ones.
		builder.setPegRevision(newEntry.getPegRevision());

		builder.setBaseInfo(newEntry.getBaseInfo());
		builder.setBranchSpec(newEntry.getBranchSpec());
		builder.setBranchMap(newEntry.getBranchMap());

		builder.setFormat(newEntry.getFormat());

		builder.setRepoRoot(newEntry.getRepoRoot());

		return builder.build();
	}

	private void updateExternalLinks(NodeEntry node, String path)
	{
		for(Iterator iter = svnExternals.keySet().iterator(); iter.hasNext();)
		{
			final String key = (String) iter.next();
			if(PathUtils.isAncestorPath(key, path, true))
			{
				node.enterChild(PathUtils.getSegment(key, path));
				if(node.getNode().isReplaced())
					node.deleteNode();
			}
		}

		node.enterChild(null);
		node.flush();
	}
}
