/*
 * Identifies a Subversion location by repository root URL, repository UUID and the path below the
 * root; equality and the hash combine all three fields. fromUrl asks the server for these three
 * values, wrapping any SVNException in a TranslatorException, and getFullUrl joins the root and
 * the path again.
 */
package org.tmatesoft.translator.history;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.util.TranslatorException;

public class SvnLocation {

    private final SVNURL url;
    private final String path;
    private final String uuid;

    public static SvnLocation fromUrl(SVNURL url, RepositoryProvider repositoryProvider) {
        // The root, the UUID and the path are all taken from one session opened at the given URL.
        // The path comes from getRepositoryPath(""), so it describes that URL relative to the
        // root.
        SVNRepository remoteRepository = repositoryProvider.openRepository(url);
        try
        {
            SVNURL reposRoot = remoteRepository.getRepositoryRoot(true);
            String uuid = remoteRepository.getRepositoryUUID(true);
            String reposPath = remoteRepository.getRepositoryPath("");
            return new SvnLocation(reposRoot, uuid, reposPath);
        } catch (SVNException e)
        {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * The constructor takes the UUID before the path, while the fields and equals list them in a
     * different order.
     */
    public SvnLocation(SVNURL url, String uuid, String path) {
        this.url = url;
        this.path = path;
        this.uuid = uuid;
    }

    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass())
        {
            return false;
        }
        SvnLocation that = (SvnLocation) o;
        return url.equals(that.url) && uuid.equals(that.uuid) && path.equals(that.path);
    }

    public int hashCode() {
        return url.hashCode() + 17 * uuid.hashCode() + 31 * path.hashCode();
    }

    public SVNURL getUrl() {
        return url;
    }

    public String getUuid() {
        return uuid;
    }

    public String getPath() {
        return path;
    }

    /**
     * Appends the path to the root URL without encoding it; for example, a root at "/repo" with
     * path "/trunk" gives "/repo/trunk".
     */
    public SVNURL getFullUrl() {
        try {
            return getUrl().appendPath(getPath(), false);
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        }
    }

    public String getRootPath() {
        return getPath();
    }
}
