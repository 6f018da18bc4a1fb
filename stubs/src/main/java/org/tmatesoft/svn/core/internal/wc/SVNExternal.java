// Stands in for the org.tmatesoft.svn library: one definition of an svn:externals property.
package org.tmatesoft.svn.core.internal.wc;

import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * A line of svn:externals, in the form since Subversion 1.5, "[-r REV] URL[@PEG] PATH", or the
 * older one, "PATH [-r REV] URL". The URL may be relative: "../" (to the owner directory), "^/" (to
 * the repository root), "//" (to the scheme) or "/" (to the server root).
 */
public class SVNExternal {

    private final String path;
    private final String url;
    private final SVNRevision pegRevision;
    private final SVNRevision revision;
    private final boolean revisionExplicit;
    private final boolean pegRevisionExplicit;
    private final boolean newFormat;
    private final String rawValue;

    public SVNExternal(String target, String url, SVNRevision pegRevision, SVNRevision revision,
                       boolean isRevisionExplicit, boolean isPegRevisionExplicit, boolean isNewFormat) {
        this(target, url, pegRevision, revision, isRevisionExplicit, isPegRevisionExplicit, isNewFormat, null);
    }

    private SVNExternal(String target, String url, SVNRevision pegRevision, SVNRevision revision,
                        boolean isRevisionExplicit, boolean isPegRevisionExplicit, boolean isNewFormat, String rawValue) {
        this.path = target;
        this.url = url;
        this.pegRevision = pegRevision == null ? SVNRevision.HEAD : pegRevision;
        this.revision = revision == null ? this.pegRevision : revision;
        this.revisionExplicit = isRevisionExplicit;
        this.pegRevisionExplicit = isPegRevisionExplicit;
        this.newFormat = isNewFormat;
        this.rawValue = rawValue;
    }

    /** The target path below the owner directory. */
    public String getPath() {
        return path;
    }

    /** The URL as written (it may be relative). */
    public String getUnresolvedUrl() {
        return url;
    }

    public SVNRevision getPegRevision() {
        return pegRevision;
    }

    /** The operative revision (the peg revision when no -r is given). */
    public SVNRevision getRevision() {
        return revision;
    }

    /** The line this external was read from (its text form for one built in code). */
    public String getRawValue() {
        return rawValue != null ? rawValue : toString();
    }

    /**
     * The absolute URL of the external: a relative URL is resolved against the repository root
     * ("^/"), the owner directory's URL ("../"), its scheme ("//") or its server ("/").
     */
    public SVNURL resolveURL(SVNURL rootURL, SVNURL ownerURL) throws SVNException {
        String u = url;
        if (u.startsWith("../")) {
            if (ownerURL == null) {
                error("Cannot resolve '" + u + "' without the URL of its directory");
            }
            return ownerURL.setPath(resolveDots(ownerURL.getPath(), u), false);
        }
        if (u.startsWith("^/")) {
            if (rootURL == null) {
                error("Cannot resolve '" + u + "' without the repository root URL");
            }
            return rootURL.setPath(resolveDots(rootURL.getPath(), u.substring(2)), false);
        }
        if (u.startsWith("//")) {
            SVNURL base = ownerURL != null ? ownerURL : rootURL;
            if (base == null) {
                error("Cannot resolve '" + u + "' without a base URL");
            }
            return SVNURL.parseURIEncoded(base.getProtocol() + ":" + u);
        }
        if (u.startsWith("/")) {
            SVNURL base = ownerURL != null ? ownerURL : rootURL;
            if (base == null) {
                error("Cannot resolve '" + u + "' without a base URL");
            }
            return base.setPath(resolveDots("", u), false);
        }
        return SVNURL.parseURIEncoded(u);
    }

    private static String resolveDots(String basePath, String relative) throws SVNException {
        List<String> segments = new ArrayList<>();
        for (String s : basePath.split("/")) {
            if (!s.isEmpty()) {
                segments.add(s);
            }
        }
        for (String s : relative.split("/")) {
            if (s.isEmpty() || s.equals(".")) {
                continue;
            }
            if (s.equals("..")) {
                if (segments.isEmpty()) {
                    error("Relative URL '" + relative + "' goes above the root of '" + basePath + "'");
                }
                segments.remove(segments.size() - 1);
            } else {
                segments.add(s);
            }
        }
        return "/" + String.join("/", segments);
    }

    /** Reads an svn:externals value (one definition a line; blank lines and '#' comments skipped). */
    public static SVNExternal[] parseExternals(String owner, String description) throws SVNException {
        List<SVNExternal> result = new ArrayList<>();
        if (description == null) {
            return new SVNExternal[0];
        }
        for (String rawLine : description.split("\r\n|\n|\r")) {
            String line = rawLine.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            List<String> tokens = tokenize(line, owner);
            if (tokens.size() < 2 || tokens.size() > 4) {
                invalid(owner, line);
            }
            String revisionText = null;
            int revisionTokens = 0;
            int revisionIndex = -1;
            for (int i = 0; i < tokens.size(); i++) {
                String t = tokens.get(i);
                if (t.startsWith("-r")) {
                    revisionIndex = i;
                    if (t.length() > 2) {
                        revisionText = t.substring(2);
                        revisionTokens = 1;
                    } else {
                        if (i + 1 >= tokens.size()) {
                            invalid(owner, line);
                        }
                        revisionText = tokens.get(i + 1);
                        revisionTokens = 2;
                    }
                    break;
                }
            }
            if (tokens.size() - revisionTokens != 2) {
                invalid(owner, line);
            }
            List<String> rest = new ArrayList<>(tokens);
            if (revisionIndex >= 0) {
                rest.subList(revisionIndex, revisionIndex + revisionTokens).clear();
            }
            String first = rest.get(0);
            String second = rest.get(1);
            boolean newFormat = isURLLike(first) || revisionIndex == 0;
            if (!newFormat && !SVNPathUtil.isURL(second)) {
                invalid(owner, line);
            }
            String target = newFormat ? second : first;
            String urlText = newFormat ? first : second;

            SVNRevision pegRevision = SVNRevision.HEAD;
            boolean pegExplicit = false;
            if (newFormat) {
                int at = urlText.lastIndexOf('@');
                int slash = urlText.lastIndexOf('/');
                if (at > slash) {
                    String pegText = urlText.substring(at + 1);
                    urlText = urlText.substring(0, at);
                    if (!pegText.isEmpty()) {
                        pegRevision = SVNRevision.parse(pegText);
                        if (!pegRevision.isValid()) {
                            invalid(owner, line);
                        }
                        pegExplicit = true;
                    }
                }
            }
            SVNRevision revision = pegRevision;
            if (revisionText != null) {
                revision = SVNRevision.parse(revisionText);
                if (!revision.isValid()) {
                    invalid(owner, line);
                }
            }
            String canonicalTarget = target.replace('\\', '/');
            while (canonicalTarget.endsWith("/") && canonicalTarget.length() > 1) {
                canonicalTarget = canonicalTarget.substring(0, canonicalTarget.length() - 1);
            }
            if (canonicalTarget.isEmpty() || canonicalTarget.startsWith("/") || ("/" + canonicalTarget + "/").contains("/../")) {
                error("Invalid svn:externals property on '" + owner + "': target '" + target
                        + "' is an absolute path or involves '..'");
            }
            if (!newFormat || !(urlText.startsWith("../") || urlText.startsWith("^/") || urlText.startsWith("/"))) {
                if (!SVNPathUtil.isURL(urlText)) {
                    invalid(owner, line);
                }
            }
            result.add(new SVNExternal(canonicalTarget, urlText, pegRevision, revision,
                    revisionText != null, pegExplicit, newFormat, line));
        }
        return result.toArray(new SVNExternal[0]);
    }

    private static boolean isURLLike(String s) {
        return SVNPathUtil.isURL(s) || s.startsWith("../") || s.startsWith("^/") || s.startsWith("/");
    }

    /** Splits on whitespace; double or single quotes group, a backslash takes the next character as it is. */
    private static List<String> tokenize(String line, String owner) throws SVNException {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = null;
        char quote = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && i + 1 < line.length()) {
                if (current == null) {
                    current = new StringBuilder();
                }
                current.append(line.charAt(++i));
            } else if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    current.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                if (current == null) {
                    current = new StringBuilder();
                }
            } else if (Character.isWhitespace(c)) {
                if (current != null) {
                    tokens.add(current.toString());
                    current = null;
                }
            } else {
                if (current == null) {
                    current = new StringBuilder();
                }
                current.append(c);
            }
        }
        if (quote != 0) {
            invalid(owner, line);
        }
        if (current != null) {
            tokens.add(current.toString());
        }
        return tokens;
    }

    private static void invalid(String owner, String line) throws SVNException {
        error("Error parsing svn:externals property on '" + owner + "': '" + line + "'");
    }

    private static void error(String message) throws SVNException {
        throw new SVNException(SVNErrorMessage.create(SVNErrorCode.CLIENT_INVALID_EXTERNALS_DESCRIPTION, message));
    }

    private static String quote(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c) || c == '"' || c == '\'' || c == '\\') {
                return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            }
        }
        return s;
    }

    /** The definition as an svn:externals line, in its format. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (newFormat) {
            if (revisionExplicit) {
                sb.append("-r").append(revision).append(' ');
            }
            sb.append(quote(pegRevisionExplicit ? url + "@" + pegRevision : url));
            sb.append(' ').append(quote(path));
        } else {
            sb.append(quote(path));
            if (revisionExplicit) {
                sb.append(" -r").append(revision);
            }
            sb.append(' ').append(quote(url));
        }
        return sb.toString();
    }
}
