/*
 * Determines two URLs for a Git-SVN repository: the fetch URL as configured and the SVN URL it
 * resolves to. The work happens inside the getters, not in the constructor. With no remotes in the
 * remote config, it reads the url of the only git "remote" section and keeps it only for ssh or
 * http(s) schemes. It then maps that URL through a RemoteInfo built on BranchInfo.initialLayout.
 * Otherwise it walks commit history from the root ref to find the remote and its URL. The strict
 * flag is passed to both resolveUrl calls.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.Location;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SubmoduleLayout {
	public static final String REMOTE_SECTION = "remote";

	private final GitSvnRepository config;
	private RepositoryLocation svnUrl;
	private RepositoryLocation configuredUrl;
	private boolean loaded;
	/**
	 * Ref whose commit starts the history walk; Ref2.head when the two-argument constructor is
	 * used.
	 */
	private final Ref2 root;
	private boolean strict;

	/**
	 * Resolves starting from Ref2.head.
	 */
	public SubmoduleLayout(GitSvnRepository config, boolean strict) {
		this(config, Ref2.head, strict);
	}

	public SubmoduleLayout(GitSvnRepository config, Ref2 root, boolean strict) {

		this.config = config;

		this.strict = strict;
		this.strict = strict;

		loaded = false;
		this.root = root;
	}

	@Nullable
	public RepositoryLocation getFetchUrl() {
		ensureResolved();
		return configuredUrl;
	}

	@Nullable
	public RepositoryLocation getSvnUrl() {
		ensureResolved();
		return svnUrl;
	}

	private void ensureResolved() {
		if (loaded) {
			return;
		}
		resolve();
	}

	private void resolve() {
		if (config.getRemoteConfig().getRemotes().size() == 0) {
			resolveWithoutLayout();
		} else {
			resolveFromLayout();
		}
	}

	private void resolveWithoutLayout() {
		configuredUrl = readRemoteUrl();
		// A GitKitException while mapping leaves svnUrl null but keeps configuredUrl as read.
		try {
			svnUrl = resolveMappedUrl(configuredUrl);
		} catch (GitKitException e) {
			svnUrl = null;
		}
	}

	@Nullable
	private RepositoryLocation readRemoteUrl() {
		// Returns null unless exactly one remote subsection exists and it has a url key.
		Set<String> remoteNames = config.getGitConfig().getSubsections(REMOTE_SECTION);
		boolean singleRemote = hasSingleRemote(remoteNames);
		if (!singleRemote) {
			return null;
		}

		String remoteName = getSingleRemote(remoteNames);

		String url = config.getGitConfig().getString(REMOTE_SECTION, remoteName, "url");
		if (url == null) {
			return null;
		}
		return parseUrl(url);
	}

	@NotNull
	private String getSingleRemote(@NotNull Collection<String> remoteNames) {
		Iterator<String> iter = remoteNames.iterator();
		// Reached only after hasSingleRemote found exactly one name, so the iterator has an
		// element.
		Log.require(iter.hasNext());
		return iter.next();
	}

	private boolean hasSingleRemote(Collection<String> remoteNames) {
		return remoteNames.size() == 1;
	}

	@Nullable
	private RepositoryLocation parseUrl(@NotNull String url) {
		if (isSshUrl(url)) {
			return RepositoryLocation.fromEncodedString("svn+" + url);
		} else if (isHttpUrl(url)) {
			return RepositoryLocation.fromEncodedString(url);
		}
		return null;
	}

	private boolean isHttpUrl(@NotNull String url) {
		return url.startsWith("http://") || url.startsWith("https://");
	}

	private boolean isSshUrl(@NotNull String url) {
		return url.startsWith("ssh://");
	}

	private void resolveFromLayout() {
		CommitId start = config.resolveCommit(root);
		CommitHistory history = config.getHistory(start);

		// The history is walked before requireRemote and getRemoteUrl read the remote from it.
		history.walkHistory();
		RemoteInfo cachedRemote = history.requireRemote();
		configuredUrl = history.getRemoteUrl();

		svnUrl = resolveLayoutUrl(cachedRemote);
	}

	@Nullable
	private RepositoryLocation resolveLayoutUrl(@NotNull RemoteInfo remoteInfo) {
		// The layout path passes true as resolveUrl's first argument, while resolveMappedUrl
		// passes false.
		return
				config.getRemote(remoteInfo)
						.resolveUrl(true, strict);
	}

	@Nullable
	private RepositoryLocation resolveMappedUrl(@Nullable RepositoryLocation url) {
		if (url == null) {
			return null;
		}
		RemoteInfo cachedRemote = new RemoteInfo(Location.SVN, url, BranchInfo.initialLayout, null, null, false);
		return
				config.getRemote(cachedRemote)
						.resolveUrl(false, strict);
	}
}
