package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.NamePrefix;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.PatternException;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The svn remotes of a GitContext. In git-svn compatibility mode visible remotes live in the
 * repository config ([svn-remote]); otherwise in the program's own config file
 * ([svn-git-remote]). Hidden remotes are always kept in the program's config file.
 */
public class RemoteRegistry {
	public static final String REMOTE_HIDDEN = "hidden-remote";
	public static final String SVN_REMOTE = "svn-remote";
	public static final String SVN_GIT_REMOTE = "svn-git-remote";
	public static final String SVN_REMOTE_SETTINGS = "svn-remote-settings";

	/**
	 * Visible and hidden remotes share this map, keyed by NamePrefix, so its equals and hashCode
	 * decide which names count as the same.
	 */
	private final Map<NamePrefix, RepositoryConfig> remotes = new HashMap<NamePrefix, RepositoryConfig>();
	/**
	 * init only ever sets this to true. Only setCompatibilityMode can turn it off again.
	 */
	private boolean compatibilityMode = false;

	/**
	 * Reads all remotes; remotes of the two config files must not have intersecting branch
	 * bindings.
	 */
	public void init(GitContext context, ConfigFile config, GitConfigFile refStore) {
		final File configFile = config.getDirectory();
		final File refStoreFile = refStore.getFile();
		Log.getLogger().d("Loading repository configuration; repository path is '" + context.getRepoLocation().getWorkTree() + "'; repository config file is '" + configFile + "'; additional config file is '" + refStoreFile + "'");
		// Cleared so that remotes deleted from the files since the last init do not linger.
		remotes.clear();
		// Only config is loaded here. refStore is read in whatever state it already has.
		config.load();
		// One [svn-remote] subsection is enough to switch compatibility mode on.
		if (config.getSubsections(SVN_REMOTE).size() > 0) {
			compatibilityMode = true;
		}
		readRemotes(context, config, SVN_REMOTE, false);
		// The mode conflict is detected before any [svn-git-remote] section is read.
		if (compatibilityMode && refStore.getSubsections(SVN_GIT_REMOTE).size() > 0) {
			throw new GitKitException2("Repository can't be in git-svn -compatible and -incompatible modes simultaneously, check the configuration");
		}
		readRemotes(context, refStore, SVN_GIT_REMOTE, false);
		// Hidden remotes are read last, so a hidden remote replaces a visible one of the same
		// name.
		readRemotes(context, refStore, REMOTE_HIDDEN, true);
		// Runs after all three sections are read, so bindings are compared across files, hidden
		// remotes included.
		validate();
	}

	/**
	 * Writes every remote into its section and saves both files.
	 */
	public void reload(GitContext context, ConfigFile config, GitConfigFile refStore) {
		for (Object o : remotes.values()) {
			final RepositoryConfig remote = (RepositoryConfig) o;
			// Hidden remotes always go to refStore, whatever the mode.
			if (remote.isHidden()) {
				remote.save(context, refStore, REMOTE_HIDDEN);
			} else if (!compatibilityMode) {
				remote.save(context, refStore, SVN_GIT_REMOTE);
			} else {
				remote.save(context, config, SVN_REMOTE);
			}
		}
		// Both files are saved even when no remote was written to one of them.
		config.save();
		refStore.save();
	}

	public void saveConfig(GitContext context, ConfigFile config, GitConfigFile refStore) {
		reload(context, config, refStore);
	}

	public void cleanup(GitContext context, ConfigFile config, GitConfigFile refStore) {
		reload(context, config, refStore);
	}

	public boolean isCompatibilityMode() {
		return compatibilityMode;
	}

	public void setCompatibilityMode(boolean compatibilityMode) {
		this.compatibilityMode = compatibilityMode;
	}

	public String getSectionName() {
		return compatibilityMode ? SVN_REMOTE : SVN_GIT_REMOTE;
	}

	/**
	 * A live view of all remotes, hidden ones included.
	 */
	public Collection<RepositoryConfig> list() {
		// The view is backed by the map. Its iterator is fail-fast, so adding or removing a remote
		// while iterating throws ConcurrentModificationException.
		return remotes.values();
	}

	public Collection<RepositoryConfig> getAll() {
		return list();
	}

	public Collection<RepositoryConfig> getConfigs() {
		return list();
	}

	public Set<NamePrefix> getNames() {
		return remotes.keySet();
	}

	public void add(RepositoryConfig remote) {
		// A remote with the same name replaces the existing one.
		remotes.put(remote.getName(), remote);
	}

	public void addRemote(RepositoryConfig remote) {
		add(remote);
	}

	public void putConfig(RepositoryConfig remote) {
		add(remote);
	}

	public RepositoryConfig find(NamePrefix name) {
		return remotes.get(name);
	}

	public RepositoryConfig findConfig(NamePrefix name) {
		return find(name);
	}

	public RepositoryConfig lookupConfig(NamePrefix name) {
		return find(name);
	}

	public RepositoryConfig findRemoteFor(NamePrefix name) {
		return find(name);
	}

	/**
	 * Like find, but a missing remote is an error.
	 */
	public RepositoryConfig get(NamePrefix name) {
		final RepositoryConfig remote = find(name);
		if (remote == null) {
			throw new GitKitException2("No such remote " + name);
		}
		return remote;
	}

	public RepositoryConfig getRemote(NamePrefix name) {
		return get(name);
	}

	public RepositoryConfig remoteNamed(NamePrefix name) {
		return get(name);
	}

	public RepositoryConfig resolve(NamePrefix name) {
		return get(name);
	}

	/**
	 * Drops the remote and unsets its subsection of the given section of store (not saved here).
	 */
	public void setRemoteValue(GitConfigStore store, String section, NamePrefix name) {
		// The subsection is the name's string form. The caller must save store for the removal to
		// persist.
		store.unsetSection(section, name.toString());
		remotes.remove(name);
	}

	private void readRemotes(GitContext context, GitConfigStore store, String section, boolean hidden) {
		final Set names = store.getSubsections(section);
		Log.getLogger().d("Listing [" + section + "] sections: " + names.size() + " subsections found");
		for (Object o : names) {
			final String remoteName = (String) o;
			Log.getLogger().d("Processing " + section + "." + remoteName + " section");
			final NamePrefix name = new NamePrefix(remoteName);
			try {
				// One map for all sections: a same-named remote read later wins.
				remotes.put(name, new RepositoryConfig(context, name, store, section, hidden));
			} catch (PatternException e) {
				final File file = store.getDirectory();
				// The file name is added when the store has one; otherwise the exception is
				// rethrown unchanged.
				if (file != null) {
					throw new PatternException(file + " file has wrong format: " + e.getMessage(), e);
				}
				throw e;
			}
		}
	}

	private void validate() {
		for (Object o1 : remotes.values()) {
			final RepositoryConfig remote = (RepositoryConfig) o1;
			for (Object o2 : remotes.values()) {
				final RepositoryConfig other = (RepositoryConfig) o2;
				// Keys are unique, so this skips only the remote compared with itself.
				if (remote.getName().equals(other.getName())) {
					continue;
				}
				// Only bindings of different remotes are compared here. Each pair is checked
				// twice, once in each direction.
				for (Iterator i1 = remote.getBranchSpec().getAll().iterator(); i1.hasNext(); ) {
					final Branch b1 = (Branch) i1.next();
					for (Iterator i2 = other.getBranchSpec().getAll().iterator(); i2.hasNext(); ) {
						final Branch b2 = (Branch) i2.next();
						if (b1.sameGitRef(b2)) {
							throw new GitKitException2("Cannot parse repository config: branch bindings " + b1 + " and " + b2 + " have intersecting patterns for remote branches");
						}
					}
				}
			}
		}
	}

	// get, add and saveConfig under the names other callers use.

	public RepositoryConfig getSubmodule(NamePrefix name) {
		return get(name);
	}

	public void update(RepositoryConfig remote) {
		add(remote);
	}

	public void save(GitContext context, ConfigFile config, GitConfigFile refStore) {
		saveConfig(context, config, refStore);
	}

	public RepositoryConfig load(NamePrefix name) {
		return get(name);
	}
}
