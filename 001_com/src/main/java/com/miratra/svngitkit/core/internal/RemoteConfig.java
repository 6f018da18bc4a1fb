/*
 * Holds a repository's svn remotes, keyed by Location, and moves them between two config stores.
 * One is the repository config, whose svn-remote sections mark git-svn-compatible mode; the other
 * is the additional GitConfigFile, which holds svn-git-remote and hidden-remote sections. Loading
 * clears the map and reads the three section kinds in a fixed order, so later sections replace
 * earlier entries with the same Location; it then rejects remotes whose branch bindings overlap.
 * Saving writes each remote to the store and section chosen by its hidden flag and the
 * compatibility mode, then saves both stores.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.Location;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteConfig
{
	/**
	 * Section names under which remotes are stored; each remote is a subsection named by its
	 * Location.
	 */
	public static final String REMOTE_HIDDEN = "hidden-remote";
	public static final String SVN_REMOTE = "svn-remote";
	public static final String SVN_GIT_REMOTE = "svn-git-remote";
	public static final String SVN_REMOTE_SETTINGS = "svn-remote-settings";

	/**
	 * Shared by every read step: readRemotes puts into this map directly, so a later section with
	 * the same subsection name replaces an earlier remote.
	 */
	private Map<Location, RemoteInfo> remotes = new HashMap<Location, RemoteInfo>();
	/**
	 * Set to true during loading when the repository config has any svn-remote subsection; it
	 * selects the section used by getRemoteSectionName and saveConfig.
	 */
	private boolean svnCompatible = false;

	public Collection<RemoteInfo> getAllRemotes()
	{
		// Returns the map's live values view, so later loads or removals show through it.
		return remotes.values();
	}

	public Collection<RemoteInfo> getVisibleRemotes()
	{
		// The values are copied first, so removing hidden remotes leaves the map untouched.
		final Collection<RemoteInfo> visibles = new HashSet<RemoteInfo>(remotes.values());
		for (Iterator<RemoteInfo> iterator = visibles.iterator(); iterator.hasNext(); )
		{
			final RemoteInfo next = iterator.next();
			if (next.isHidden()) {
				iterator.remove();
			}
		}
		return visibles;
	}

	public Set<Location> getRemoteNames()
	{
		return remotes.keySet();
	}

	public boolean isSvnCompatible()
	{
		return svnCompatible;
	}

	public void setSvnCompatible(boolean svnCompatible)
	{
		this.svnCompatible = svnCompatible;
	}

	public String getRemoteSectionName() {
		return svnCompatible ? SVN_REMOTE : SVN_GIT_REMOTE;
	}

	public void loadConfig(@NotNull GitSvnRepository repo, @NotNull ConfigFile config, @NotNull GitConfigFile gitConfig) throws GitKitException2
	{
		final File configFile = config.getDirectory();
		final File gitConfigFile = gitConfig.getDirectory();

		Log.getLogger().d("Loading repository configuration; repository path is '" + repo.getLayout().getWorkTree() + "'; repository config file is '" + configFile + "'; additional config file is '" + gitConfigFile + "'");
		if (configFile != null) {
			Log.getLogger().d("Repository config file " + (configFile.exists() ? "" : "does not") + " exists");
		}
		if (gitConfigFile != null) {
			Log.getLogger().d("Additional config file " + (gitConfigFile.exists() ? "" : "does not") + " exists");
		}

		// Clearing first keeps remotes from a previous load out of the result.
		remotes.clear();

		// Order matters: readSvnRemotes loads the repository config and sets svnCompatible, and
		// readSvnGitRemotes then uses that flag to refuse a repository that also has
		// svn-git-remote sections.
		readSvnRemotes(repo, config);
		readSvnGitRemotes(repo, gitConfig);
		readHiddenRemotes(repo, gitConfig);

		validateRemotes(remotes);
	}

	public void saveConfig(@NotNull GitSvnRepository repo, @NotNull ConfigFile config, @NotNull GitConfigFile gitConfig)
	{
		// Hidden remotes always go to the additional config. The others go there too, under
		// svn-git-remote, unless the repository is in compatible mode, in which case they go to
		// the repository config under svn-remote.
		for (RemoteInfo remote : remotes.values()) {
			if (remote.isHidden()) {
				remote.save(repo, gitConfig, RemoteConfig.REMOTE_HIDDEN);
			} else if (!isSvnCompatible()) {
				remote.save(repo, gitConfig, RemoteConfig.SVN_GIT_REMOTE);
			} else {
				remote.save(repo, config, RemoteConfig.SVN_REMOTE);
			}
		}
		// Both stores are saved even when the map is empty.
		config.save();
		gitConfig.save();
	}

	/**
	 * The same accessors and the load and save steps under the names GitSvnRepository uses.
	 */
	public Collection<RemoteInfo> getRemotes()
	{
		return getAllRemotes();
	}

	public boolean isCompatibilityMode()
	{
		return isSvnCompatible();
	}

	public void setCompatibilityMode(boolean compatibilityMode)
	{
		setSvnCompatible(compatibilityMode);
	}

	public void load(@NotNull GitSvnRepository repo, @NotNull ConfigFile config, @NotNull GitConfigFile gitConfig) throws GitKitException2
	{
		loadConfig(repo, config, gitConfig);
	}

	public void save(@NotNull GitSvnRepository repo, @NotNull ConfigFile config, @NotNull GitConfigFile gitConfig)
	{
		saveConfig(repo, config, gitConfig);
	}

	public void addRemote(RemoteInfo remote)
	{
		// The map is keyed by the remote's location, so adding a remote for an existing location
		// replaces it.
		remotes.put(remote.getLocation(), remote);
	}

	@NotNull
	@SneakyThrows
	public RemoteInfo getRemote(@NotNull Location location)
	{
		// Unlike findRemote, a missing location is an error here; @SneakyThrows lets the exception
		// escape without a throws clause.
		final RemoteInfo remote = findRemote(location);
		if (null == remote) {
			throw new GitKitException2("No such remote " + location);
		}
		return remote;
	}

	@Nullable
	public RemoteInfo findRemote(@NotNull Location location)
	{
		return remotes.get(location);
	}

	public void removeRemote(GitConfigStore config, String settingsSection, Location location)
	{
		// Unsets the store's subsection named by location.toString() and drops the remote from the
		// map; the store is not saved here.
		config.unsetSection(settingsSection, location.toString());
		remotes.remove(location);
	}

	private void validateRemotes(Map<Location, RemoteInfo> aRemotes) throws GitKitException2
	{
		// Compares every ordered pair of distinct remotes, so each pair is checked in both
		// directions, and the first overlapping binding aborts loading.
		for (Map.Entry<Location, RemoteInfo> entry : aRemotes.entrySet()) {
			final RemoteInfo remote = entry.getValue();
			final BranchInfo branchRoot = remote.getBranchInfo();
			for (Map.Entry<Location, RemoteInfo> duplicateEntry : aRemotes.entrySet()) {
				final RemoteInfo duplicateRemote = duplicateEntry.getValue();
				if (remote.getLocation().equals(duplicateRemote.getLocation())) {
					// the same remote, checking duplicates is meaningless
					continue;
				}
				final BranchInfo duplicateBranchRoot = duplicateRemote.getBranchInfo();
				checkBindingsDisjoint(branchRoot, duplicateBranchRoot);
			}
		}
	}

	private void checkBindingsDisjoint(BranchInfo branchInfo1, BranchInfo branchInfo2) throws GitKitException2
	{
		for (BranchBinding binding1 : branchInfo1.getAllRefs()) {
			for (BranchBinding binding2 : branchInfo2.getAllRefs()) {
				// Any overlap between one binding of the first remote and any binding of the
				// second is fatal; overlapsGitReference decides what counts as an overlap.
				if (binding1.overlapsGitReference(binding2)) {
					throw new GitKitException2("Cannot parse repository config: branch bindings " + binding1 + " and " + binding2 + " have intersecting patterns for remote branches");
				}
			}
		}
	}

	private Map<Location, RemoteInfo> readSvnRemotes(@NotNull GitSvnRepository repo, @NotNull ConfigFile config) throws PatternException
	{
		// Reloads the repository config from disk before reading its svn-remote sections.
		config.load();
		if (config.getSubsections(SVN_REMOTE).size() > 0) {
			svnCompatible = true;
		}
		return readRemotes(repo, config, SVN_REMOTE, false);
	}

	private Map<Location, RemoteInfo> readSvnGitRemotes(@NotNull GitSvnRepository repo, @NotNull GitConfigFile config) throws GitKitException2
	{
		// Mixing both section kinds is refused only when compatible mode was detected in the
		// repository config.
		if (svnCompatible && config.getSubsections(SVN_GIT_REMOTE).size() > 0) {
			throw new GitKitException2("Repository can't be in git-svn -compatible and -incompatible modes simultaneously, check the configuration");
		}
		return readRemotes(repo, config, SVN_GIT_REMOTE, false);
	}

	private Map<Location, RemoteInfo> readHiddenRemotes(@NotNull GitSvnRepository repo, @NotNull GitConfigFile config) throws PatternException
	{
		return readRemotes(repo, config, REMOTE_HIDDEN, true);
	}

	private Map<Location, RemoteInfo> readRemotes(@NotNull GitSvnRepository repo, @NotNull GitConfigStore config, @NotNull String sectionName, boolean isHidden) throws PatternException
	{
		final Set<String> remoteNames = config.getSubsections(sectionName);
		Log.getLogger().d("Listing [" + sectionName + "] sections: " + remoteNames.size() + " subsections found");
		for (final String remoteName : remoteNames) {
			Log.getLogger().d("Processing " + sectionName + "." + remoteName + " section");

			// Each subsection name becomes the Location key; for example, a subsection "origin"
			// yields new Location("origin").
			final Location remoteId = new Location(remoteName);
			try {
				remotes.put(remoteId, new RemoteInfo(repo, remoteId, config, sectionName, isHidden));
			} catch (PatternException e) {
				// When the store has a backing file, its path is put in front of the message so
				// the file at fault can be found; otherwise the original exception is rethrown.
				File file = config.getDirectory();
				if (file != null) {
					throw new PatternException(file + " file has wrong format: " + e.getMessage(), e);
				} else {
					throw e;
				}
			}
		}
		return remotes;
	}

	public String getSectionName()
	{
		return getRemoteSectionName();
	}

	@NotNull
	public RemoteInfo getRemoteInfo(@NotNull Location location)
	{
		return getRemote(location);
	}

	@NotNull
	public RemoteInfo lookup(@NotNull Location location)
	{
		return getRemote(location);
	}

	@NotNull
	public RemoteInfo forLocation(@NotNull Location location)
	{
		return getRemote(location);
	}

	public void setRemoteInfo(RemoteInfo remote)
	{
		addRemote(remote);
	}
}
