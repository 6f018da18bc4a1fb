// Stands in for the org.tmatesoft.svn library: a path changed in a revision (as svn log -v shows it).
package org.tmatesoft.svn.core;

public class SVNLogEntryPath {

    public static final char TYPE_ADDED = 'A';
    public static final char TYPE_DELETED = 'D';
    public static final char TYPE_MODIFIED = 'M';
    public static final char TYPE_REPLACED = 'R';

    private final String path;
    private final char type;
    private final String copyPath;
    private final long copyRevision;
    private final SVNNodeKind kind;

    public SVNLogEntryPath(String path, char type, String copyPath, long copyRevision, SVNNodeKind kind) {
        this.path = path;
        this.type = type;
        this.copyPath = copyPath;
        this.copyRevision = copyRevision;
        this.kind = kind == null ? SVNNodeKind.UNKNOWN : kind;
    }

    public String getPath() {
        return path;
    }

    /** 'A', 'D', 'M' or 'R'. */
    public char getType() {
        return type;
    }

    /** The path this one was copied from, or null. */
    public String getCopyPath() {
        return copyPath;
    }

    /** The revision this path was copied from, or -1. */
    public long getCopyRevision() {
        return copyRevision;
    }

    public SVNNodeKind getKind() {
        return kind;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder().append(type).append(' ').append(path);
        if (copyPath != null) {
            sb.append(" (from ").append(copyPath).append(':').append(copyRevision).append(')');
        }
        return sb.toString();
    }
}
