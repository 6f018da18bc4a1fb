package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.RefSpec;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.PatternException;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNExternal;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * The url of an svn submodule: either an absolute url, or a relative one ("^/x", "//host/x", "/x",
 * "../x") kept as written and resolved against a RepoContext.
 */
public class SvnUrl {

	/**
	 * Each constructor sets exactly one of these two fields; isAbsolute tests the second.
	 */
	private final String rawUrl; // relative only
	private final RefSpec absoluteUrl; // absolute only

	/**
	 * A url within fetchUrl becomes "^/" plus its path below fetchUrl; any other url stays
	 * absolute.
	 */
	public static SvnUrl create(RefSpec repositoryUrl, RefSpec fetchUrl) {
		if (fetchUrl == null) {
			return new SvnUrl(repositoryUrl);
		}
		if (!RefSpec.isWithinPath(fetchUrl, repositoryUrl)) {
			return new SvnUrl(repositoryUrl);
		}
		String result = RefSpec.relativePath(fetchUrl, repositoryUrl);
		// When no relative path can be formed, the url stays absolute.
		if (result == null) {
			return new SvnUrl(repositoryUrl);
		}
		return new SvnUrl("^/" + result);
	}

	public SvnUrl(RefSpec absoluteUrl) {
		this.rawUrl = null;
		this.absoluteUrl = absoluteUrl;
	}

	public SvnUrl(String urlOrRelative) {
		// A string with a scheme is parsed as absolute; anything else is kept as written.
		if (RefSpec.isUrl(urlOrRelative)) {
			this.absoluteUrl = RefSpec.parseEncoded(urlOrRelative);
			this.rawUrl = null;
		} else {
			this.rawUrl = urlOrRelative;
			this.absoluteUrl = null;
		}
	}

	@Override
	public String toString() {
		// Equality and hash go by this text.
		return rawUrl == null ? absoluteUrl.toString() : rawUrl;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		return toString().equals(o.toString());
	}

	public boolean isAbsolute() {
		return absoluteUrl != null;
	}

	public SvnUrl appendPath(String relativeUrl) {
		if (isAbsolute()) {
			return new SvnUrl(absoluteUrl.appendPath(relativeUrl));
		}
		String prefix = relativePrefix(rawUrl);
		// The prefix is held apart so the join cannot disturb "^/", "//" or "/". For example,
		// "^/a" plus "b" gives "^/a/b".
		return new SvnUrl(prefix + PathUtils.join(rawUrl.substring(prefix.length()), relativeUrl));
	}

	public SvnUrl appendPath(Branch branch) {
		return appendPath(branch.getSvnPath());
	}

	/**
	 * An absolute url as it is; a relative one resolved by the svn:externals rules against the
	 * context's repository root and its fetch url joined with the owner path.
	 */
	public RefSpec resolve(RepoContext context, String ownerPath) {
		if (isAbsolute()) {
			return absoluteUrl;
		}
		// These forms resolve against the owner's location, so both a fetch url and an owner path
		// are required.
		if (isRepositoryRelative() || isRootRelative() || isPlainRelative()) {
			if (context.getFetchUrl() == null) {
				throw fail(new PatternException("Unable to resolve " + rawUrl + " : can't suggest the repository url, check the configuration"));
			}
			if (ownerPath == null) {
				throw fail(new PatternException("You should specify \"owner\" to use relative url " + rawUrl));
			}
		}
		// The "^/" and "//" forms also need the repository root.
		if ((isSchemeRelative() || isRepositoryRelative()) && context.getRootUrl() == null) {
			throw fail(new GitKitException2("Unable to resolve " + rawUrl + " : can't obtain the repository's root url, check the network connection"
					+ (context.getFetchUrl() != null ? " to " + context.getFetchUrl() : "")));
		}
		RefSpec base = context.getRootUrl();
		RefSpec owner = context.getFetchUrl() == null || ownerPath == null ? null : context.getFetchUrl().appendPath(ownerPath);
		SVNExternal external = new SVNExternal("", rawUrl, SVNRevision.HEAD, SVNRevision.HEAD, false, false, true);
		try {
			return RefSpec.wrap(external.resolveURL(base == null ? null : base.getSvnUrl(), owner == null ? null : owner.getSvnUrl()));
		} catch (SVNException e) {
			throw fail(new PatternException("Unable to translate relative url \"" + rawUrl + "\": " + e.getMessage()));
		}
	}

	/**
	 * The path of this url below parent, or null when the two are not of the same kind or this one
	 * does not lie below parent.
	 */
	public String relativeTo(SvnUrl parent) {
		if (isAbsolute() != parent.isAbsolute()) {
			return null;
		}
		if (isAbsolute()) {
			return RefSpec.isWithinPath(absoluteUrl, parent.absoluteUrl) ? RefSpec.relativePath(absoluteUrl, parent.absoluteUrl) : null;
		}
		return SVNPathUtil.isAncestor(rawUrl, parent.rawUrl) ? SVNPathUtil.getPathAsChild(rawUrl, parent.rawUrl) : null;
	}

	private boolean isPlainRelative() {
		// This covers "../x" and bare names; each non-absolute url falls into exactly one of the
		// four kinds.
		return !isAbsolute() && !isRepositoryRelative() && !isSchemeRelative() && !isRootRelative();
	}

	private boolean isRootRelative() {
		// A leading "//" is excluded, so a scheme-relative url never counts as root-relative.
		return !isAbsolute() && rawUrl.startsWith("/") && !rawUrl.startsWith("//");
	}

	private boolean isSchemeRelative() {
		return !isAbsolute() && rawUrl.startsWith("//");
	}

	private boolean isRepositoryRelative() {
		return !isAbsolute() && rawUrl.startsWith("^/");
	}

	private static String relativePrefix(String url) {
		if (url.startsWith("^/")) {
			return "^/";
		}
		if (url.startsWith("//")) {
			return "//";
		}
		if (url.startsWith("/")) {
			return "/";
		}
		return "";
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException fail(Throwable thrown) throws T {
		// This never returns; the RuntimeException return type lets callers write "throw
		// fail(...)".
		throw (T) thrown;
	}
}
