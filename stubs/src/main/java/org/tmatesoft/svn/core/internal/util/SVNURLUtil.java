// Stands in for the org.tmatesoft.svn library: relations between two repository URLs.
package org.tmatesoft.svn.core.internal.util;

import org.tmatesoft.svn.core.SVNURL;

public final class SVNURLUtil {

    private SVNURLUtil() {
    }

    private static boolean sameServer(SVNURL u1, SVNURL u2) {
        return u1.getProtocol().equals(u2.getProtocol()) && u1.getHost().equals(u2.getHost())
                && u1.getPort() == u2.getPort();
    }

    /** Whether url is ancestor itself or lies below it on the same server. */
    public static boolean isAncestor(SVNURL ancestor, SVNURL url) {
        return ancestor != null && url != null && sameServer(ancestor, url)
                && SVNPathUtil.isAncestor(ancestor.getPath(), url.getPath());
    }

    /**
     * The path of url below parent (escaped when encoded), without a leading '/': "" when url is parent
     * itself or not below it.
     */
    public static String getRelativeURL(SVNURL parent, SVNURL url, boolean encoded) {
        if (!isAncestor(parent, url)) {
            return "";
        }
        String relative = SVNPathUtil.getRelativePath(parent.getPath(), url.getPath());
        return encoded ? SVNEncodingUtil.uriEncode(relative) : relative;
    }
}
