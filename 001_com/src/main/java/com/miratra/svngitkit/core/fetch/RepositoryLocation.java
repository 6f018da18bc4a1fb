/*
 * Wraps an SVNKit SVNURL. Parse and build failures surface as PatternException, which must be
 * unchecked because most of these methods declare no throws clause. The factories parse decoded or
 * encoded strings, files or separate URL parts. Every derived location (parent, root, without
 * user, with credentials, with path, appended path) is a new instance built from this one's parts.
 * Equality and hashing delegate to the wrapped SVNURL, and the static helpers compare servers and
 * carry a path over to another server.
 */
package com.miratra.svngitkit.core.fetch;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

import com.miratra.svngitkit.core.error.PatternException;

public class RepositoryLocation {

	/**
	 * Every accessor reads straight from this field.
	 */
	@NotNull
	private final SVNURL svnUrl;

	@NotNull
	public static RepositoryLocation fromDecodedString(@NotNull final String s) {
		try {
			return new RepositoryLocation(SVNURL.parseURIDecoded(s));
		} catch (final SVNException e) {
			throw new PatternException(e);
		}
	}

	@NotNull
	public static RepositoryLocation fromEncodedString(@NotNull final String s) {
		try {
			return new RepositoryLocation(SVNURL.parseURIEncoded(s));
		} catch (final SVNException e) {
			throw new PatternException(e);
		}
	}

	@NotNull
	public static RepositoryLocation fromFile(@NotNull final File file) {
		try {
			return new RepositoryLocation(SVNURL.fromFile(file));
		} catch (final SVNException e) {
			throw new PatternException(e);
		}
	}

	@NotNull
	public static RepositoryLocation wrap(@NotNull final SVNURL svnUrl) {
		return new RepositoryLocation(svnUrl);
	}

	/**
	 * The port is -1 when there is none, which is how the methods below call it when hasPort is
	 * false.
	 */
	@NotNull
	public static RepositoryLocation create(@NotNull final String protocol,
											@Nullable final String userInfo,
											@Nullable String host,
											final int port,
											@Nullable String path,
											final boolean isPathEncoded) {
		//define unified behaviour
		if (path != null && path.length() == 0) {
			path = null;
		}

		if (host != null && host.length() == 0) {
			host = null;
		}

		try {
			return RepositoryLocation.wrap(SVNURL.create(protocol, userInfo, host, port, path, isPathEncoded));
		} catch (final SVNException e) {
			throw new PatternException(e);
		}
	}

	/**
	 * @return true if urls point to the same server
	 */
	/**
	 * Two URLs belong to the same repository server when isSameServer says so.
	 */
	public static boolean isSameRepository(final RepositoryLocation url1, final RepositoryLocation url2) {
		// This compares servers only, so two URLs with the same protocol, host and port but
		// different repository paths count as the same repository.
		return isSameServer(url1, url2);
	}

	/**
	 * Checks port, then host, then protocol. A null host matches only another null host, and
	 * protocols must be equal as exact strings.
	 */
	static boolean isSameServer(final RepositoryLocation url1, final RepositoryLocation url2) {
		if (url1.getPort() != url2.getPort()) {
			return false;
		}
		if (url1.getHost() == null) {
			if (url2.getHost() != null) {
				return false;
			}
		} else {
			if (!org.eclipse.jgit.util.a.a(url1.getHost(), url2.getHost())) {
				return false;
			}
		}
		if (!url1.getProtocol().equals(url2.getProtocol())) {
			return false;
		}
		return true;
	}

	/**
	 * Translates {@code base} onto the server of {@code newBase}, given that {@code url}
	 * corresponds to {@code newBase}.
	 *
	 * @return null if conversion is not possible
	 */
	public static RepositoryLocation rebase(final RepositoryLocation url, final RepositoryLocation base, final RepositoryLocation newBase) {
		// Example: base /repo/trunk/lib, url /repo/branches/x and newBase /m/branches/x share the
		// ancestor /repo. The tail /branches/x is cut from newBase, leaving /m, and /trunk/lib is
		// appended, giving /m/trunk/lib on newBase's server.
		if (!isSameServer(base, url)) {
			return null;
		}

		String basePath = base.getPath();
		String urlPath = url.getPath();
		String prefix = SVNPathUtil.getCommonPathAncestor(basePath, urlPath);
		String newPath = urlPath.substring(prefix.length());
		String oldPath = basePath.substring(prefix.length());

		String newBasePath = newBase.getPath();
		// When newBase does not end with url's tail below the common ancestor, the two cannot be
		// aligned and null is returned.
		if (!newBasePath.endsWith(newPath)) {
			return null;
		}
		String newBasePrefix = newBasePath.substring(0, newBasePath.length() - newPath.length());
		StringBuilder newUrlPath = new StringBuilder();
		newUrlPath.append(newBasePrefix);
		// A slash is added only when neither the prefix nor oldPath already provides one, so the
		// joined path never gets a double slash.
		if (!newBasePrefix.endsWith("/")) {
			if (!oldPath.startsWith("/")) {
				newUrlPath.append("/");
			}
		}
		newUrlPath.append(oldPath);

		final SVNURL newUrl;
		SVNURL svnUrl = newBase.svnUrl;
		try {
			// The protocol, user info, host and port come from newBase, and the assembled path is
			// passed as unencoded.
			newUrl = SVNURL.create(svnUrl.getProtocol(), svnUrl.getUserInfo(), svnUrl.getHost(), svnUrl.hasPort() ? svnUrl.getPort() : -1, newUrlPath.toString(), false);
		} catch (final SVNException e) {
			throw new PatternException(e);
		}
		return wrap(newUrl);
	}

	@Override
	public String toString() {
		return svnUrl.toString();
	}

	@NotNull
	public SVNURL getSvnUrl() {
		return svnUrl;
	}

	private RepositoryLocation(@NotNull final SVNURL url) {
		this.svnUrl = url;
	}

	@Override
	public int hashCode() {
		return svnUrl.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		// The classes must match exactly, so an instance of a subclass is never equal to one of
		// this class.
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		return svnUrl.equals(((RepositoryLocation) obj).svnUrl);
	}

	@Nullable
	public String getHost() {
		return svnUrl.getHost();
	}

	@Nullable
	public String getUsername() {
		final String userInfo = svnUrl.getUserInfo();
		if (userInfo == null) {
			return null;
		}
		// Example: user info "u:p" yields "u", and "u" with no colon is returned whole.
		final int index = userInfo.indexOf(':');
		if (index == -1) {
			return userInfo;
		}
		return userInfo.substring(0, index);
	}

	@NotNull
	public String getPath() {
		return svnUrl.getPath();
	}

	@NotNull
	public String getProtocol() {
		return svnUrl.getProtocol();
	}

	public int getPort() {
		return svnUrl.getPort();
	}

	@Nullable
	public String getUserInfo() {
		return svnUrl.getUserInfo();
	}

	public boolean hasPort() {
		return svnUrl.hasPort();
	}

	@NotNull
	public RepositoryLocation appendPath(final String pathComponent) {
		return appendPathWithFlag(pathComponent, false);
	}

	@NotNull
	public RepositoryLocation appendPathWithFlag(@Nullable final String pathComponent, final boolean isPathComponentEncoded) {
		try {
			return wrap(svnUrl.appendPath(pathComponent, isPathComponentEncoded));
		} catch (final SVNException e) {
			throw new PatternException(e);
		}
	}

	@Nullable
	public RepositoryLocation parent() {
		final String path = getPath();
		// An empty path has no parent. For the file protocol, a parent with an empty path is also
		// refused, so a local URL is never cut down to a bare host.
		final String parentPath = path.length() == 0 ? null : SVNPathUtil.removeTail(path);
		if (parentPath == null || "file".equals(getProtocol()) && parentPath.length() == 0) {
			return null;
		}
		try {
			return wrap(svnUrl.removePathTail());
		} catch (final SVNException e) {
			throw new PatternException(e);
		}
	}

	@NotNull
	public RepositoryLocation getRoot() {
		// The empty path becomes null inside create, so the root carries no path at all.
		return create(getProtocol(), getUserInfo(), getHost(), hasPort() ? getPort() : -1, "", true);
	}

	@NotNull
	public RepositoryLocation withoutUser() {
		return create(getProtocol(), null, getHost(), hasPort() ? getPort() : -1, getPath(), true);
	}

	@NotNull
	public RepositoryLocation withCredentials(@Nullable final String username, @Nullable final String password) throws PatternException {
		final String host = getHost();
		// Local repositories have no host, so credentials cannot be set on them and this throws.
		if (host == null || host.length() == 0) {
			throw new PatternException("Impossible to set username and password without setting host. " +
					"Do you use local repository?");
		}

		// A null username means no user info, and the password is ignored. Example: "u" with "p"
		// gives "u:p", while "u" with null gives "u".
		StringBuilder userInfo = null;
		if (username != null) {
			userInfo = new StringBuilder();
			userInfo.append(username);

			if (password != null) {
				userInfo = userInfo.append(":").append(password);
			}
		}

		return create(getProtocol(), userInfo == null ? null : userInfo.toString(), host, hasPort() ? getPort() : -1, getPath(), true);
	}

	public RepositoryLocation withPath(final String path) {
		return create(getProtocol(), getUserInfo(), getHost(), hasPort() ? getPort() : -1, path, true);
	}

	//return true if url string looks as we need interpret it as url
	public static boolean isUrl(final String path) {
		return SVNPathUtil.isURL(path);
	}

	public String getDecodedString() {
		return svnUrl.toDecodedString();
	}

	// The URL under the other names its callers use.

	public static RepositoryLocation fromUrl(@NotNull final SVNURL svnUrl) {
		return wrap(svnUrl);
	}

	public SVNURL toSvnUrl() {
		return getSvnUrl();
	}

	public SVNURL toUrl() {
		return getSvnUrl();
	}

	/**
	 * The same location without user info, the form paths are compared in.
	 */
	public RepositoryLocation normalize() {
		return withoutUser();
	}

	public RepositoryLocation resolve(final String pathComponent, final boolean isPathComponentEncoded) {
		return appendPathWithFlag(pathComponent, isPathComponentEncoded);
	}
}
