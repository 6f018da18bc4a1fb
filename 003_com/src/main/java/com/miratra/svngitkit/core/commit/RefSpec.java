/*
 * Wraps an SVNKit SVNURL as an immutable repository URL value and adds parsing, path arithmetic
 * and rewriting of its parts. Factories and derived-URL methods build a new SVNURL and turn an
 * SVNException into a PatternException, which @SneakyThrows lets escape without a throws clause.
 * The static helpers compare servers, test path nesting and relocate a URL from one repository
 * root to another, using SVNPathUtil for the path work; equality and hashing delegate to the
 * wrapped SVNURL.
 */
package com.miratra.svngitkit.core.commit;

import java.io.File;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

import com.miratra.svngitkit.core.error.PatternException;

public class RefSpec {

	@SneakyThrows
	public static RefSpec parseDecoded(String asString) {
		try {
			return new RefSpec(SVNURL.parseURIDecoded(asString));
		} catch (SVNException e) {
			throw new PatternException(e);
		}
	}

	@SneakyThrows
	public static RefSpec parseEncoded(String asString) {
		try {
			return new RefSpec(SVNURL.parseURIEncoded(asString));
		} catch (SVNException e) {
			throw new PatternException(e);
		}
	}

	@SneakyThrows
	public static RefSpec fromFile(File file) {
		try {
			return new RefSpec(SVNURL.fromFile(file));
		} catch (SVNException e) {
			throw new PatternException(e);
		}
	}

	public static RefSpec wrap(SVNURL url) {
		return new RefSpec(url);
	}

	@SneakyThrows
	public static RefSpec create(String protocol, String userInfo, String host, int port, String path, boolean encoded) {
		// Empty path and host become null before SVNURL.create, so a call with path "" yields a
		// URL with no path, which getRootUrl relies on.
		if (path != null && path.length() == 0) {
			path = null;
		}
		if (host != null && host.length() == 0) {
			host = null;
		}

		try {
			return wrap(SVNURL.create(protocol, userInfo, host, port, path, encoded));
		} catch (SVNException e) {
			throw new PatternException(e);
		}
	}

	/**
	 * Two URLs are on the same server when port, host and scheme all match; user info and path are
	 * ignored, and a null host only matches a null host.
	 */
	public static boolean isSameRepository(RefSpec left, RefSpec right) {
		if (left.getPort() != right.getPort()) {
			return false;
		}
		if (left.getHost() == null) {
			if (right.getHost() != null) {
				return false;
			}
		} else {
			if (!java.util.Objects.equals(left.getHost(), right.getHost())) {
				return false;
			}
		}
		if (!left.getScheme().equals(right.getScheme())) {
			return false;
		}
		return true;
	}

	/**
	 * Replaces the part of oldRoot's path that is not shared with oldUrl at the end of
	 * newUrl's path by the part of oldUrl's path that is not shared with oldRoot.
	 *
	 * @return null if oldUrl and oldRoot are on different servers or newUrl's path doesn't end that way
	 */
	public static boolean isWithinPath(RefSpec child, RefSpec parent) {
		// Compares only the two paths, so URLs on different servers can still test as nested; for
		// example /repo/trunk/src is within /repo/trunk.
		return SVNPathUtil.isWithinBasePath(child.getPath(), parent.getPath());
	}

	public static String relativePath(RefSpec parent, RefSpec child) {
		return SVNPathUtil.getRelativePath(parent.getPath(), child.getPath());
	}

	@SneakyThrows
	public static RefSpec relocate(RefSpec oldRoot, RefSpec oldUrl, RefSpec newUrl) {
		// oldUrl and oldRoot must share scheme, host and port, otherwise null is returned.
		if (!RefSpec.isSameRepository(oldUrl, oldRoot)) {
			return null;
		}

		String oldRootPath = oldUrl.getPath();
		String branchUrlPath = oldRoot.getPath();
		// oldRootPath holds oldUrl's path and branchUrlPath holds oldRoot's path; relativePath is
		// oldRoot's part past their common ancestor and tailPath is oldUrl's part past it.
		// Example: oldRoot /repo/trunk and oldUrl /repo/branches/b share /repo, giving
		// relativePath /trunk and tailPath /branches/b.
		String commonAncestor = SVNPathUtil.getCommonPathAncestor(oldRootPath, branchUrlPath);
		String relativePath = branchUrlPath.substring(commonAncestor.length());
		String tailPath = oldRootPath.substring(commonAncestor.length());

		String pathBase = newUrl.getPath();
		// newUrl's path must end with relativePath; continuing the example, /new/repo/trunk is cut
		// to /new/repo, while a path such as /other returns null.
		if (!pathBase.endsWith(relativePath)) {
			return null;
		}
		pathBase = pathBase.substring(0, pathBase.length() - relativePath.length());

		StringBuilder newUrlPathBuilder = new StringBuilder();
		newUrlPathBuilder.append(pathBase);
		// A slash is inserted only when neither side supplies one, so /new/repo plus /branches/b
		// gives /new/repo/branches/b with no doubled slash.
		if (!pathBase.endsWith("/")) {
			if (!tailPath.startsWith("/")) {
				newUrlPathBuilder.append("/");
			}
		}
		newUrlPathBuilder.append(tailPath);

		// Scheme, user info, host and port come from newUrl; -1 keeps the default port when newUrl
		// had none, and the built path is passed as not encoded.
		SVNURL newSvnUrl = newUrl.svnUrl;
		try {
			return new RefSpec(SVNURL.create(
					newSvnUrl.getProtocol(),
					newSvnUrl.getUserInfo(),
					newSvnUrl.getHost(),
					newSvnUrl.hasPort() ? newSvnUrl.getPort() : -1,
					newUrlPathBuilder.toString(),
					false
			));
		} catch (SVNException e) {
			throw new PatternException(e);
		}
	}

	private final SVNURL svnUrl;

	private RefSpec(SVNURL svnUrl) {
		this.svnUrl = svnUrl;
	}

	@Override
	public String toString() {
		return svnUrl.toString();
	}

	@Override
	public int hashCode() {
		return svnUrl.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		return svnUrl.equals(((RefSpec) obj).svnUrl);
	}

	public String getHost() {
		return svnUrl.getHost();
	}

	public String getUsername() {
		String userInfo = svnUrl.getUserInfo();
		if (userInfo == null) {
			return null;
		}

		// Takes user info up to the first colon, so "user:pw" gives "user", and "user" alone is
		// returned whole.
		int splitPos = userInfo.indexOf(':');
		if (splitPos == -1) {
			return userInfo;
		} else {
			return userInfo.substring(0, splitPos);
		}
	}

	public String getPath() {
		return svnUrl.getPath();
	}

	public String getScheme() {
		return svnUrl.getProtocol();
	}

	public int getPort() {
		return svnUrl.getPort();
	}

	public String getUserInfo() {
		return svnUrl.getUserInfo();
	}

	public boolean hasPort() {
		return svnUrl.hasPort();
	}

	public SVNURL getSvnUrl() {
		return svnUrl;
	}

	public RefSpec appendPath(String pathToAdd) {
		return appendPathEncoded(pathToAdd, false);
	}

	public RefSpec append(String path, boolean encoded) {
		return appendPathEncoded(path, encoded);
	}

	public RefSpec appendPathWithFlag(String path, boolean encoded) {
		return appendPathEncoded(path, encoded);
	}

	@SneakyThrows
	public RefSpec appendPathEncoded(String encodedPath, boolean repeatEncoding) {
		try {
			return new RefSpec(svnUrl.appendPath(encodedPath, repeatEncoding));
		} catch (SVNException e) {
			throw new PatternException(e);
		}
	}

	/**
	 * @return null if path is to top of given scheme
	 */
	@SneakyThrows
	public RefSpec removeTail() {
		String path = getPath();
		String newPath = path.length() == 0
			? null
			: SVNPathUtil.removeTail(path);
		// An empty path has no parent; for a file URL a parent whose path would be empty is also
		// refused, so null ends an upward walk.
		if (newPath == null || ("file".equals(getScheme()) && newPath.length() == 0)) {
			return null;
		}
		try {
			return new RefSpec(svnUrl.removePathTail());
		} catch (SVNException e) {
			throw new PatternException(e);
		}
	}

	public RefSpec getRootUrl() {
		// Rebuilds the URL with an empty path, which create turns into no path, keeping scheme,
		// user info, host and any explicit port.
		return create(
				getScheme(),
				getUserInfo(),
				getHost(),
				hasPort() ? getPort() : -1,
				"",
				true
			);
	}

	public RefSpec withoutUserInfo() {
		return create(
			getScheme(),
			null,
			getHost(),
			hasPort() ? getPort() : -1,
			getPath(),
			true
		);
	}

	public RefSpec withCredentials(String username, String password) throws PatternException {
		String host = getHost();
		// A URL with a null or empty host cannot carry credentials, so a PatternException is
		// thrown.
		if (host == null || host.length() == 0) {
			throw new PatternException("Impossible to set username and password without setting host. Do you use local repository?");
		}

		StringBuilder userInfo = null;
		// A null username leaves no user info even when a password is given; a null password
		// yields just the username, otherwise "name:password".
		if (username != null) {
			userInfo = new StringBuilder();
			userInfo.append(username);
			if (password != null) {
				userInfo = userInfo.append(":").append(password);
			}
		}

		return create(
			getScheme(),
			userInfo == null ? null : userInfo.toString(),
			host,
			hasPort() ? getPort() : -1,
			getPath(),
			true
		);
	}

	public RefSpec withPath(String path) {
		return create(
			getScheme(),
			getUserInfo(),
			getHost(),
			hasPort() ? getPort() : -1,
			path,
			true
		);
	}

	public static boolean isUrl(String urlString) {
		return SVNPathUtil.isURL(urlString);
	}

	public String getDecodedString() {
		return svnUrl.toDecodedString();
	}

	// The accessors above under the names other callers use.

	public RefSpec getParent() {
		return removeTail();
	}

	public String getLocation() {
		return getDecodedString();
	}

	public SVNURL getUrl() {
		return getSvnUrl();
	}
}
