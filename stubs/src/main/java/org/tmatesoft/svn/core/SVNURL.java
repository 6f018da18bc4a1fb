// Stands in for the org.tmatesoft.svn library: a repository URL in Subversion's canonical form.
package org.tmatesoft.svn.core;

import java.io.File;
import java.util.Locale;

import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;

/**
 * scheme://[userinfo@]host[:port][/path] with scheme svn, svn+tunnel, http, https or file. Kept in
 * Subversion's canonical form: scheme and host in lower case, no default port, no "." segments, no
 * repeated or trailing '/', the path escaped with upper case %XX.
 */
public final class SVNURL {

    private final String protocol;
    private final String userInfo;
    private final String host;
    private final int port;
    private final boolean explicitPort;
    private final String path;
    private final String encodedPath;

    private SVNURL(String protocol, String userInfo, String host, int port, String decodedPath) {
        this.protocol = protocol;
        this.userInfo = userInfo;
        this.host = host;
        int defaultPort = getDefaultPort(protocol);
        this.explicitPort = port >= 0 && port != defaultPort;
        this.port = this.explicitPort ? port : defaultPort;
        this.path = decodedPath;
        this.encodedPath = SVNEncodingUtil.uriEncode(decodedPath);
    }

    /** The port of the scheme when the URL names none: 80, 443, 3690 (svn), 22 (svn+ssh); -1 else. */
    private static int getDefaultPort(String protocol) {
        switch (protocol) {
            case "http": return 80;
            case "https": return 443;
            case "svn": return 3690;
            case "svn+ssh": return 22;
            default: return -1;
        }
    }

    public static SVNURL parseURIEncoded(String url) throws SVNException {
        return parse(url, true);
    }

    /** Reads a URL whose path is not escaped (a '%' in it stands for itself). */
    public static SVNURL parseURIDecoded(String url) throws SVNException {
        return parse(url, false);
    }

    public static SVNURL create(String protocol, String userInfo, String host, int port, String path, boolean uriEncoded) throws SVNException {
        if (protocol == null) {
            throw badUrl("No protocol given for URL");
        }
        String scheme = protocol.toLowerCase(Locale.ENGLISH);
        checkScheme(scheme, scheme + "://" + (host == null ? "" : host));
        String h = host == null ? "" : host.toLowerCase(Locale.ENGLISH);
        if (h.isEmpty() && !"file".equals(scheme)) {
            throw badUrl("Malformed URL '" + scheme + "://': no host");
        }
        String p = path == null ? "" : path;
        if (uriEncoded) {
            p = SVNEncodingUtil.uriDecode(p);
        }
        String ui = userInfo == null || userInfo.isEmpty() ? null : userInfo;
        return new SVNURL(scheme, ui, h, port, canonicalPath(p));
    }

    /** The file:// URL of the file's absolute path. */
    public static SVNURL fromFile(File file) throws SVNException {
        if (file == null) {
            return null;
        }
        String path = file.getAbsoluteFile().toPath().normalize().toString().replace(File.separatorChar, '/');
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return new SVNURL("file", null, "", -1, canonicalPath(path));
    }

    private static SVNURL parse(String url, boolean encoded) throws SVNException {
        if (url == null) {
            throw badUrl("URL is null");
        }
        String s = url.trim();
        int schemeEnd = s.indexOf("://");
        if (schemeEnd <= 0) {
            throw badUrl("Malformed URL '" + url + "'");
        }
        String scheme = s.substring(0, schemeEnd).toLowerCase(Locale.ENGLISH);
        checkScheme(scheme, url);
        String rest = s.substring(schemeEnd + 3);
        int slash = rest.indexOf('/');
        String authority = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "" : rest.substring(slash);

        String userInfo = null;
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            userInfo = authority.substring(0, at);
            authority = authority.substring(at + 1);
        }
        String host = authority;
        int port = -1;
        int colon = authority.startsWith("[") ? authority.indexOf(':', authority.indexOf(']') + 1) : authority.lastIndexOf(':');
        if (colon >= 0) {
            host = authority.substring(0, colon);
            String portText = authority.substring(colon + 1);
            if (!portText.isEmpty()) {
                try {
                    port = Integer.parseInt(portText);
                } catch (NumberFormatException e) {
                    throw badUrl("Malformed URL '" + url + "': bad port number");
                }
                if (port < 0 || port > 65535) {
                    throw badUrl("Malformed URL '" + url + "': bad port number");
                }
            }
        }
        if (host.isEmpty() && !"file".equals(scheme)) {
            throw badUrl("Malformed URL '" + url + "': no host");
        }
        if (encoded) {
            path = SVNEncodingUtil.uriDecode(path);
        }
        return new SVNURL(scheme, userInfo == null || userInfo.isEmpty() ? null : userInfo,
                host.toLowerCase(Locale.ENGLISH), port, canonicalPath(path));
    }

    private static void checkScheme(String scheme, String url) throws SVNException {
        if (scheme.equals("svn") || scheme.equals("http") || scheme.equals("https") || scheme.equals("file")
                || scheme.startsWith("svn+") && scheme.length() > 4) {
            return;
        }
        throw badUrl("URL protocol is not supported '" + url + "'");
    }

    private static SVNException badUrl(String message) {
        return new SVNException(SVNErrorMessage.create(SVNErrorCode.BAD_URL, message));
    }

    /** "/a/b" form of a decoded path: one leading '/', no empty or "." segments, no trailing '/'; "" for the root. */
    private static String canonicalPath(String path) {
        StringBuilder sb = new StringBuilder(path.length() + 1);
        for (String segment : path.split("/")) {
            if (segment.isEmpty() || segment.equals(".")) {
                continue;
            }
            sb.append('/').append(segment);
        }
        return sb.toString();
    }

    public String getProtocol() {
        return protocol;
    }

    /** The user info before '@', or null. */
    public String getUserInfo() {
        return userInfo;
    }

    /** The host in lower case ("" for a file URL without a host). */
    public String getHost() {
        return host;
    }

    /** The port, the scheme's default one when the URL names none. */
    public int getPort() {
        return port;
    }

    /** Whether the URL names a port other than its scheme's default one. */
    public boolean hasPort() {
        return explicitPort;
    }

    /** The decoded path ("/repo/trunk"), "" when the URL has none. */
    public String getPath() {
        return path;
    }

    public String getURIEncodedPath() {
        return encodedPath;
    }

    /** This URL with the path segment(s) added below its path. */
    public SVNURL appendPath(String segment, boolean uriEncoded) throws SVNException {
        if (segment == null || segment.isEmpty()) {
            return this;
        }
        String s = uriEncoded ? SVNEncodingUtil.uriDecode(segment) : segment;
        return new SVNURL(protocol, userInfo, host, explicitPort ? port : -1, canonicalPath(path + "/" + s));
    }

    /** This URL without the last segment of its path. */
    public SVNURL removePathTail() throws SVNException {
        int idx = path.lastIndexOf('/');
        return new SVNURL(protocol, userInfo, host, explicitPort ? port : -1, idx <= 0 ? "" : path.substring(0, idx));
    }

    /** This URL with another path. */
    public SVNURL setPath(String path, boolean uriEncoded) throws SVNException {
        String p = path == null ? "" : uriEncoded ? SVNEncodingUtil.uriDecode(path) : path;
        return new SVNURL(protocol, userInfo, host, explicitPort ? port : -1, canonicalPath(p));
    }

    private String toString(boolean encoded) {
        StringBuilder sb = new StringBuilder();
        sb.append(protocol).append("://");
        if (userInfo != null) {
            sb.append(userInfo).append('@');
        }
        sb.append(host);
        if (explicitPort) {
            sb.append(':').append(port);
        }
        sb.append(encoded ? encodedPath : path);
        return sb.toString();
    }

    /** The URL with its path unescaped. */
    public String toDecodedString() {
        return toString(false);
    }

    /** The URL with its path escaped. */
    @Override
    public String toString() {
        return toString(true);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SVNURL && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
