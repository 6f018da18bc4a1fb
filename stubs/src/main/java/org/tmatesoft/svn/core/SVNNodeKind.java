// Stands in for the org.tmatesoft.svn library: the kind of a versioned node.
package org.tmatesoft.svn.core;

public final class SVNNodeKind implements Comparable<SVNNodeKind> {

    public static final SVNNodeKind NONE = new SVNNodeKind(0, "none");
    public static final SVNNodeKind FILE = new SVNNodeKind(1, "file");
    public static final SVNNodeKind DIR = new SVNNodeKind(2, "dir");
    public static final SVNNodeKind UNKNOWN = new SVNNodeKind(3, "unknown");

    private final int id;
    private final String name;

    private SVNNodeKind(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int compareTo(SVNNodeKind o) {
        return Integer.compare(id, o.id);
    }

    @Override
    public String toString() {
        return name;
    }
}
