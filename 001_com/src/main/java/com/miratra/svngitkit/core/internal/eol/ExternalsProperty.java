/*
 * Mirrors svn:externals properties into a submodule-style config file, .gitsvnextmodules, kept at
 * the tree root, and back. At the root, visitTree reads that file's blob into a SubmoduleConfig
 * and rebuilds the per-directory externals maps from each entry's owner path. setProperty and
 * finishDirectory change those maps and set the dirty flag. A root flushMatching then merges the
 * current externals into the config, prunes entries no longer listed, and writes a new blob, or
 * reuses the loaded one if nothing changed. To decide whether an external points at a file, the
 * class opens a short-lived SVN session through RepositoryHolder.
 */
package com.miratra.svngitkit.core.internal.eol;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.NodeKind;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.RepositoryInfo;
import com.miratra.svngitkit.core.internal.ConfigBuilder;
import com.miratra.svngitkit.core.internal.SubmoduleConfig;
import com.miratra.svngitkit.core.internal.filter.BlobContent;
import com.miratra.svngitkit.core.internal.properties.TreeEntry;
import com.miratra.svngitkit.core.internal.properties.WorkItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.wc.SVNExternal;
import org.tmatesoft.svn.core.io.SVNRepository;

public class ExternalsProperty extends PropertyHandler {

	/**
	 * Second property name; setProperty records its values apart from svn:externals.
	 */
	private static final String GIT_EXTERNALS_PROPERTY = "svngitkit:externals";

	public static final String EXTERNALS_FILE_NAME = ".gitsvnextmodules";

	private final GitSvnRepository context;
	private final FetchState branch;
	private final BranchBinding branchRef;
	/**
	 * Directory path to its svn:externals value; only string values are stored.
	 */
	private final Map<String, SVNPropertyValue> externalsByPath;
	private final Map<String, SVNPropertyValue> gitExternalsByPath;

	/**
	 * Parsed config; null when the visited root had no such file and nothing has been merged
	 * since.
	 */
	private SubmoduleConfig modules;
	/**
	 * Blob id of the file read in visitTree; a clean flush reuses it instead of writing a new
	 * blob.
	 */
	private CommitId modulesBlob;
	/**
	 * Set by any property change or removal; cleared when visitTree loads a fresh root.
	 */
	private boolean dirty;

	public ExternalsProperty(GitSvnRepository context, FetchState branch, BranchBinding branchRef) {
		this.context = context;
		this.branch = branch;
		this.branchRef = branchRef;
		externalsByPath = new HashMap<String, SVNPropertyValue>();
		gitExternalsByPath = new HashMap<>();
	}

	@Override
	public boolean acceptsProperty(String propertyName) {
		return SVNProperty.EXTERNALS.equals(propertyName);
	}

	@Override
	public void reloadProperties(WorkItem item, String path) {

	}

	@Override
	public void loadIfMissing(WorkItem item, String path) {

	}

	@Override
	public void flushMatching(WorkItem item, String path) {
		// Only the root flush writes the config file; flushes of subdirectories leave the item
		// alone.
		if (path.length() > 0) {
			return;
		}

		if (dirty) {
			// Update modules from the changed externals and drop the removed ones.
			Set<String> paths = externalsByPath.keySet();
			// With no file loaded, an empty config gives the merge a target.
			if (this.modules == null) {
				this.modules = new SubmoduleConfig();
			}

			// Merging comes first so the prune pass checks the new modules against the same path
			// set.
			mergeExternals(paths);
			pruneRemoved(paths);
		}

		item.setPath(EXTERNALS_FILE_NAME);
		TreeEntry entry;
		final CommitId blobId;
		// An empty or absent config writes the null entry, so no file is left in the tree.
		if (this.modules != null && !this.modules.isEmpty()) {
			if (dirty) {
				// Serialised with Unix line separators, so the blob's content does not depend on
				// the host.
				final byte[] bytes = this.modules.toBytes(context.getUnixLineSeparator(), context.getCommitHandlerOrNull());
				blobId = context.insertBlob(bytes);
			} else {
				// Not dirty means the config is what visitTree read, so modulesBlob still matches
				// it.
				blobId = modulesBlob;
			}
			entry = new TreeEntry(EXTERNALS_FILE_NAME, true);
			entry.setCopyFrom(blobId);
			item.setValue(entry);
		} else {
			item.setValue(TreeNode.NULL_ENTRY);
		}
	}

	@Override
	public Map<String, SVNPropertyValue> readProperties(WorkItem item, String path) {
		// Only the svn:externals value for this exact path is returned; the second map is not
		// exposed here.
		final SVNPropertyValue value = externalsByPath.get(path);
		if (value == null) {
			return TreeNode.EMPTY_PROPERTIES;
		} else {
			final Map<String, SVNPropertyValue> properties = new HashMap<String, SVNPropertyValue>();
			properties.put(SVNProperty.EXTERNALS, value);
			return properties;
		}
	}

	@Override
	public void setProperty(WorkItem item, String path, String propertyName, SVNPropertyValue propertyValue) {
		if (SVNProperty.EXTERNALS.equals(propertyName)) {
			// A null or binary value removes the directory's entry instead of storing it.
			if (propertyValue == null || !propertyValue.isString()) {
				externalsByPath.remove(path);
			} else {
				externalsByPath.put(path, propertyValue);
			}
		}
		else if (GIT_EXTERNALS_PROPERTY.equals(propertyName)) {
			if (propertyValue == null || !propertyValue.isString()) {
				gitExternalsByPath.remove(path);
			} else {
				gitExternalsByPath.put(path, propertyValue);
			}
		}
		// Set even when the name matched neither branch.
		dirty = true;
	}

	@Override
	public PropertyStore getStore(WorkItem item, String path) {
		return null;
	}

	@Override
	public void finishDirectory(WorkItem item, String path) {
		for (Iterator<?> it = externalsByPath.keySet().iterator(); it.hasNext();) {
			final String key = (String) it.next();
			// Every entry related to the finished directory by isAncestorPath with the flag false
			// is dropped, and each drop marks the config dirty.
			if (PathUtils.isAncestorPath(key, path, false)) {
				it.remove();
				dirty = true;
			}
		}
	}

	@Override
	public BlobContent transformEntry(WorkItem item, String path, BlobContent content) {
		return content;
	}

	@Override
	public void setActive(boolean active) {
	}

	@Override
	public void visitTree(WorkItem item, String path, boolean inFlush) {
		// Below the root, the externals file is not involved.
		if (path.length() > 0) {
			reloadProperties(item, path);
			return;
		}

		// Both maps are rebuilt from the file alone, so values left from an earlier root do not
		// survive.
		externalsByPath.clear();
		gitExternalsByPath.clear();
		item.setPath(EXTERNALS_FILE_NAME);
		final TreeNode node = item.getResult();

		// Only an existing regular file with a blob id is parsed; anything else resets the config
		// and blob to null.
		if (!node.isMissing() && node.getCopyFrom() != null && node.getKind() == NodeKind.FILE) {
			modulesBlob = Log.requireNonNull(node.getCopyFrom());
			final byte[] bytes = context.readBlob(modulesBlob);
			modules = new SubmoduleConfig();
			modules.loadBytes(bytes, context.getCommitHandlerOrNull());

			// Parallel lists: index i holds the owner path and the external line of the same
			// module.
			List<String> modulePaths = new ArrayList<String>();
			List<String> moduleLists = new ArrayList<String>();
			for (RepositoryInfo repositoryInfo : modules) {
				final String ownerPath = repositoryInfo.getOwner();
				// An entry without an owner cannot be tied to a directory, so it gets no property.
				if (ownerPath == null) {
					continue;
				}
				modulePaths.add(ownerPath);
				moduleLists.add(repositoryInfo.toExternalString());
			}

			for (int i = 0; i < modulePaths.size(); i++) {
				final String ownerPath = modulePaths.get(i);
				final SVNPropertyValue existingExternals = externalsByPath.get(ownerPath);
				String externalsList = moduleLists.get(i);
				externalsList =
						existingExternals == null ? externalsList : existingExternals + "\n" + externalsList;
				final SVNPropertyValue externalsValue = SVNPropertyValue.create(externalsList);
				externalsByPath.put(ownerPath, externalsValue);
			}

			// The second map receives the same joined lines as svn:externals.
			for (int i = 0; i < modulePaths.size(); i++) {
				final String ownerPath = modulePaths.get(i);
				final SVNPropertyValue existingExternals = gitExternalsByPath.get(ownerPath);
				String externalsList = moduleLists.get(i);
				externalsList =
						existingExternals == null ? externalsList : existingExternals + "\n" + externalsList;
				final SVNPropertyValue externalsValue = SVNPropertyValue.create(externalsList);
				gitExternalsByPath.put(ownerPath, externalsValue);
			}
		}
		else {
			modulesBlob = null;
			modules = null;
		}

		// The file is removed from the visited tree; flushMatching writes it again from modules.
		item.setValue(TreeNode.NULL_ENTRY);
		// A fresh load is clean, so an unchanged flush reuses modulesBlob.
		dirty = false;
		reloadProperties(item, path);
	}

	@Override
	public void clearState(WorkItem item, String path) {

	}

	private void mergeExternals(Set<String> paths) {
		// Adds a module for each parsed external or merges it into the module with the same owner and path
		for (Iterator<?> it = paths.iterator(); it.hasNext();) {
			final String path = (String) it.next();
			final SVNPropertyValue externalsValue = externalsByPath.get(path);

			// Absent or binary values cannot be parsed as externals text.
			if (externalsValue == null || externalsValue.isBinary()) {
				continue;
			}

			final SVNExternal[] externals = parseExternals(path, externalsValue);
			if (externals == null) {
				// Parse error is already logged
				continue;
			}

			for (int i = 0; i < externals.length; i++) {
				final SVNExternal external = externals[i];

				RepositoryInfo info;
				try {
					info = toModule(external, path);
				} catch (PatternException e) {
					Log.getLogger().warn("Malformed external \"" + external.getRawValue() + "\" on \"" + path + "\" of branch \"" + branchRef.getSvnPattern() + "\", skipping");
					continue;
				}

				// Linear search for a module with the same owner and the same path; entries
				// without an owner never match.
				RepositoryInfo oldModule = null;
				for (RepositoryInfo repositoryInfo : modules) {
					if (repositoryInfo.getOwner() == null) {
						continue;
					}
					if (repositoryInfo.getOwner().equals(info.getOwner()) && repositoryInfo.getPath().equals(info.getPath())) {
						oldModule = repositoryInfo;
						break;
					}
				}

				if (oldModule == null) {
					modules.add(info);
				} else {
					// A match is merged rather than added, so one owner and path keep a single
					// entry.
					final RepositoryInfo resultingInfo = mergeModules(oldModule, info);
					modules.replaceEntry(resultingInfo);
				}
			}
		}
	}

	@NotNull
	private RepositoryInfo toModule(@NotNull SVNExternal external, @NotNull String path) throws PatternException {
		// The file flag comes from a repository lookup, which can throw the PatternException
		// raised while resolving the URL.
		return RepositoryInfo.create(path, external, isFileExternal(external, path));
	}

	@SneakyThrows
	private boolean isFileExternal(@NotNull SVNExternal external, @NotNull String path) {
		// A new holder per call; the finally block closes its session on every path.
		final RepositoryHolder repositoryHolder = new RepositoryHolder(branch);
		try {
			final RepositoryLocation repositoryRoot = getRepositoryRoot(branch, repositoryHolder);
			final SVNURL url = resolveExternalUrl(external, repositoryRoot, path);
			if (url == null) {
				return false;
			}
			// Only URLs inside this repository's root are looked up; anything else counts as not a
			// file.
			if (PathUtils.isWithinPath(repositoryRoot, RepositoryLocation.wrap(url))) {
				final SVNRepository repo = repositoryHolder.getRepository(RepositoryLocation.wrap(url));
				// A negative peg revision means none was given, so the latest revision is used.
				long revision = external.getPegRevision().getNumber();
				if (revision < 0) {
					revision = repo.getLatestRevision();
				}
				Log.getLogger().debug("Checking " + repo.getLocation() + " for path kind at r" + revision);
				// The empty path checks the node at the location just set.
				final SVNNodeKind kind = repo.checkPath("", revision);
				if (kind != SVNNodeKind.FILE && kind != SVNNodeKind.DIR) {
					Log.getLogger().debug("External '" + external.toString() + "' has unknown type in repository: " + kind);
				} else {
					Log.getLogger().debug("External '" + external.toString() + "' has '" + kind + "' type in repository");
				}

				// Only FILE yields true; DIR, NONE and any other kind yield false.
				return kind == SVNNodeKind.FILE;
			}
		} catch (SVNException e) {
			throw GitKitException2.wrap(e);
		} finally {
			repositoryHolder.close();
		}
		return false;
	}

	@SneakyThrows
	@Nullable
	private SVNURL resolveExternalUrl(@NotNull SVNExternal external, @NotNull RepositoryLocation repositoryRoot,
			@NotNull String path) {
		// The owner directory's full URL, branch URL plus branch pattern plus path, is the base
		// for relative external forms.
		final SVNURL fileRoot = branch.getUrl().appendPath(branchRef.getSvnPattern()).appendPath(path).getSvnUrl();

		try {
			return external.resolveURL(repositoryRoot.getSvnUrl(), fileRoot);
		} catch (SVNException e) {
			// Thrown unchecked through SneakyThrows; mergeExternals catches it, logs the external
			// and skips it.
			throw new PatternException(e);
		}
	}

	@NotNull
	private RepositoryLocation getRepositoryRoot(@NotNull FetchState state, @NotNull RepositoryHolder repositoryHolder) {
		// The cached root is used when present, avoiding a server request.
		final RepositoryLocation cached = getCachedRoot(state);
		if (cached != null) {
			return cached;
		}

		return fetchRepositoryRoot(state, repositoryHolder);
	}

	@Nullable
	private RepositoryLocation getCachedRoot(@NotNull FetchState state) {
		return state.findRepositoryRoot(false, false);
	}

	@SneakyThrows
	@NotNull
	private RepositoryLocation fetchRepositoryRoot(@NotNull FetchState state,
			@NotNull RepositoryHolder repositoryHolder) {
		final SVNURL location;
		try {
			// Asks the server through the holder's session, pointed at the branch URL.
			location = repositoryHolder.getRepository(state.getUrl()).getRepositoryRoot(true);
		} catch (SVNException e) {
			throw GitKitException2.wrap(e);
		}
		return RepositoryLocation.wrap(location);
	}

	@Nullable
	private SVNExternal[] parseExternals(String path, SVNPropertyValue externalsValue) {
		try {
			// On a parse error the text is logged and null is returned; both callers skip that
			// path.
			return SVNExternal.parseExternals(path, externalsValue.getString());
		} catch (SVNException e) {
			Log.getLogger().warn("Unable to parse svn:externals on \"" + path + "\": \"" + externalsValue.getString() + "\"");
			return null;
		}
	}

	private void pruneRemoved(Set<String> paths) {
		// Filter out deleted externals
		for (Iterator<?> it = modules.iterator(); it.hasNext();) {
			final RepositoryInfo moduleInfo = (RepositoryInfo) it.next();
			boolean found = false;

			for (Iterator<?> pathsIt = paths.iterator(); pathsIt.hasNext(); ) {
				final String path = (String) pathsIt.next();
				if (!path.equals(moduleInfo.getOwner())) {
					continue;
				}

				final SVNPropertyValue externalsValue = externalsByPath.get(path);
				final SVNExternal[] externals = parseExternals(path, externalsValue);
				if (externals == null) {
					continue;
				}

				for (int i = 0; i < externals.length; i++) {
					final SVNExternal external = externals[i];
					// The file flag is passed as false because only the path is compared, which
					// avoids a repository lookup.
					final RepositoryInfo oldModuleInfo = RepositoryInfo.create(path, external, false);
					if (moduleInfo.getPath().equals(oldModuleInfo.getPath())) {
						found = true;
						break;
					}
				}
				if (found) {
					break;
				}
			}
			if (!found) {
				// Removal goes through the iterator, as the loop is still walking modules.
				it.remove();
			}
		}
	}

	private RepositoryInfo mergeModules(RepositoryInfo oldInfo, RepositoryInfo newInfo) {
		// Settings of the old module not replaced below are kept.
		final ConfigBuilder builder = ConfigBuilder.from(oldInfo);
		final String relativePath = oldInfo.getUrl().relativeTo(newInfo.getUrl());
		// When relativeTo gives a path and the old binding can be rebound to it, only the revision
		// and the binding change.
		if (relativePath != null) {
			final BranchBinding reboundBinding = oldInfo.getBinding().rebindIfMatches(relativePath);
			if (reboundBinding != null) {
				builder.setRevision(newInfo.getRevision());
				builder.setBinding(reboundBinding);
				return builder.build();
			}
		}
		// Otherwise the new module's revision, URL, branch info, binding, location and strict flag
		// replace the old ones.
		builder.setRevision(newInfo.getRevision());
		builder.setUrl(newInfo.getUrl());
		builder.setBranchInfo(newInfo.getBranchInfo());
		builder.setBinding(newInfo.getBinding());
		builder.setLocation(newInfo.getLocation());
		builder.setStrict(newInfo.isStrict());
		return builder.build();
	}

	private void copyExternals(WorkItem item, String path) {
		for (Iterator<String> it = externalsByPath.keySet().iterator(); it.hasNext();) {
			final String key = (String) it.next();
			if (PathUtils.isAncestorPath(key, path, true)) {
				final String suffix = PathUtils.getSegment(key, path);
				item.setPath(suffix);
				final TreeNode node = item.getResult();
				if (node.isMissing()) {
					item.commit();
				}
			}
		}
		item.setPath((String) null);
		item.reset();
	}
}
