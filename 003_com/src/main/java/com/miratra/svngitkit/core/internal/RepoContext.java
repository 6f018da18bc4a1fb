package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.NamePrefix;
import com.miratra.svngitkit.core.commit.RefSpec;
import com.miratra.svngitkit.core.commit.RefSpec2;
import com.miratra.svngitkit.core.error.GitKitException;

import java.util.Iterator;
import java.util.Set;

/**
 * The repository root url and the fetch url of a GitContext, which relative submodule urls
 * resolve against. Both are looked up once, on first use.
 */
public class RepoContext {
	/**
	 * Name of the git config section whose subsections are the git remotes read by readRemoteUrl.
	 */
	public static final String REMOTE_SECTION = "remote";

	private final GitContext context;
	private final RefSpec2 root;
	private final boolean strict;
	private RefSpec rootUrl;
	private RefSpec fetchUrl;
	/**
	 * Set only after both urls are assigned, so if the history walk throws, the next call runs the
	 * whole lookup again.
	 */
	private boolean loaded;

	/**
	 * Resolves starting from HEAD.
	 */
	public RepoContext(GitContext context, boolean strict) {
		this(context, RefSpec2.HEAD, strict);
	}

	public RepoContext(GitContext context, RefSpec2 root, boolean strict) {
		this.context = context;
		this.root = root;
		this.strict = strict;
	}

	public RefSpec getFetchUrl() {
		ensureLoaded();
		return fetchUrl;
	}

	public RefSpec getRootUrl() {
		ensureLoaded();
		return rootUrl;
	}

	private void ensureLoaded() {
		if (loaded) {
			return;
		}
		// With no svn remotes the url comes from the git config, otherwise from the history walk.
		if (context.getRemotes().getAll().size() == 0) {
			// Null unless the git config has exactly one remote with an ssh, http or https url;
			// resolveRoot then returns null as well.
			fetchUrl = readRemoteUrl();
			try {
				rootUrl = resolveRoot(fetchUrl);
			} catch (GitKitException e) {
				// A root that cannot be resolved leaves rootUrl null, while fetchUrl keeps the
				// value read from the config.
				rootUrl = null;
			}
		} else {
			CommitId start = context.getRefCommit(root);
			CommitWalker history = context.createObjectView(start);
			history.countCommits();
			RepositoryConfig remote = history.requireRemoteRef();
			fetchUrl = history.getUrl();
			// Unlike resolveRoot, this asks through the remote found in history, not a
			// default-layout remote built on the spot.
			rootUrl = context.createRemoteSession(remote).resolveRootUrl(true, strict);
		}
		loaded = true;
	}

	/**
	 * The url of the only git remote, when there is exactly one and it is an ssh or http url.
	 */
	private RefSpec readRemoteUrl() {
		Set<String> remoteNames = context.getConfig().getSubsections(REMOTE_SECTION);
		if (remoteNames.size() != 1) {
			return null;
		}
		Iterator<String> it = remoteNames.iterator();
		String url = context.getConfig().getString(REMOTE_SECTION, it.next(), "url");
		if (url == null) {
			return null;
		}
		if (url.startsWith("ssh://")) {
			return RefSpec.parseEncoded("svn+" + url);
		} else if (url.startsWith("http://") || url.startsWith("https://")) {
			return RefSpec.parseEncoded(url);
		}
		return null;
	}

	/**
	 * The root of url, asked through a remote with the default layout (without storing it).
	 */
	private RefSpec resolveRoot(RefSpec url) throws GitKitException {
		if (url == null) {
			return null;
		}
		RepositoryConfig remote = new RepositoryConfig(NamePrefix.SVN, url, BranchSpec.DEFAULT, null, null, false);
		return context.createRemoteSession(remote).resolveRootUrl(false, strict);
	}
}
