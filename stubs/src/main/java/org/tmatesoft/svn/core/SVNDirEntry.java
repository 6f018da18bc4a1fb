// Stands in for the org.tmatesoft.svn library: an entry of a repository directory (as svn list shows it).
package org.tmatesoft.svn.core;

import java.util.Date;

public class SVNDirEntry implements Comparable<SVNDirEntry> {

    private final SVNURL url;
    private final SVNURL repositoryRoot;
    private final String name;
    private final SVNNodeKind kind;
    private final long size;
    private final boolean hasProperties;
    private final long revision;
    private final Date createdDate;
    private final String lastAuthor;
    private String relativePath;
    private String commitMessage;

    public SVNDirEntry(SVNURL url, SVNURL repositoryRoot, String name, SVNNodeKind kind, long size,
                       boolean hasProperties, long revision, Date createdDate, String lastAuthor) {
        this.url = url;
        this.repositoryRoot = repositoryRoot;
        this.name = name;
        this.kind = kind;
        this.size = size;
        this.hasProperties = hasProperties;
        this.revision = revision;
        this.createdDate = createdDate;
        this.lastAuthor = lastAuthor;
    }

    public SVNURL getURL() {
        return url;
    }

    public SVNURL getRepositoryRoot() {
        return repositoryRoot;
    }

    public String getName() {
        return name;
    }

    public SVNNodeKind getKind() {
        return kind;
    }

    public long getSize() {
        return size;
    }

    public boolean hasProperties() {
        return hasProperties;
    }

    /** The revision in which the entry last changed. */
    public long getRevision() {
        return revision;
    }

    public Date getDate() {
        return createdDate;
    }

    public String getAuthor() {
        return lastAuthor;
    }

    /** The path below the listed directory (the name, when it is not set). */
    public String getRelativePath() {
        return relativePath == null ? name : relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public String getCommitMessage() {
        return commitMessage;
    }

    public void setCommitMessage(String commitMessage) {
        this.commitMessage = commitMessage;
    }

    public int compareTo(SVNDirEntry o) {
        int c = kind.compareTo(o.kind);
        return c != 0 ? c : getRelativePath().compareTo(o.getRelativePath());
    }

    @Override
    public String toString() {
        return "name=" + name + ", kind=" + kind + ", size=" + size + ", revision=" + revision + ", author=" + lastAuthor;
    }
}
