/*
 * Parses a location string into one of three forms: a repository URL, a Git ref with an optional
 * path after a colon, or an SVN path relative to the SVN URL. The result holds only the fields of
 * the chosen form; the others stay null.
 */
package org.tmatesoft.translator.cli;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.Ref2;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.translator.util.UsageException;

public class RepositoryLocation {

    /**
     * SneakyThrows lets the checked UsageException leave without a throws clause. URL detection
     * runs first, so a URL is never read as a ref.
     */
    @SneakyThrows
    public static RepositoryLocation parse(String path) {
        com.miratra.svngitkit.core.fetch.RepositoryLocation url = null;
        Ref2 ref = null;
        String refPath = null;
        String svnPath = null;

        if (SVNPathUtil.isURL(path)) {
            try {
                url = com.miratra.svngitkit.core.fetch.RepositoryLocation.fromDecodedString(path);
            } catch (GitKitException2 e) {
                throw UsageException.wrap(e);
            }
        } else if (path.startsWith("refs/")) { // We will define that if this is starting from 'refs/' it is git ref
            // Splits at the first colon, so 'refs/heads/main:docs/api' gives the ref
            // refs/heads/main and the path docs/api; with no colon the path is empty.
            if (path.contains(":")) {
                // 'refs/heads/example_branch:directory'
                final int index = path.indexOf(':');
                assert index >= 0;

                ref = Ref2.fromName(path.substring(0, index));
                refPath = path.substring(index + 1);
            } else {
                // 'refs/heads/example_branch'
                ref = Ref2.fromName(path);
                refPath = "";
            }
        } else {
            // 'path/to/svn/part'
            if (path.startsWith("/")) {
                throw UsageException
                        .create("SVN path specified should be relative to SVN URL (so it can't start with '/')");
            }
            svnPath = path;
        }

        return new RepositoryLocation(ref, refPath, svnPath, url);
    }

    private final Ref2 ref;
    private final String refPath;
    private final String svnPath;
    private final com.miratra.svngitkit.core.fetch.RepositoryLocation url;

    public RepositoryLocation(Ref2 ref, String refPath, String svnPath, com.miratra.svngitkit.core.fetch.RepositoryLocation url) {
        this.ref = ref;
        this.refPath = refPath;
        this.svnPath = svnPath;
        this.url = url;
    }

    public Ref2 getRef() {
        return ref;
    }

    public String getRefPath() {
        return refPath;
    }

    public String getSvnPath() {
        return svnPath;
    }

    public com.miratra.svngitkit.core.fetch.RepositoryLocation getUrl() {
        return url;
    }
}
