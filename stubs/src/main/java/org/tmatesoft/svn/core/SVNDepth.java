// Stands in for the org.tmatesoft.svn library: how deep an operation goes (Subversion's depth values).
package org.tmatesoft.svn.core;

public final class SVNDepth implements Comparable<SVNDepth> {

    public static final SVNDepth UNKNOWN = new SVNDepth(-2, "unknown");
    public static final SVNDepth EXCLUDE = new SVNDepth(-1, "exclude");
    public static final SVNDepth EMPTY = new SVNDepth(0, "empty");
    public static final SVNDepth FILES = new SVNDepth(1, "files");
    public static final SVNDepth IMMEDIATES = new SVNDepth(2, "immediates");
    public static final SVNDepth INFINITY = new SVNDepth(3, "infinity");

    private final int id;
    private final String name;

    private SVNDepth(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int compareTo(SVNDepth o) {
        return Integer.compare(id, o.id);
    }

    @Override
    public String toString() {
        return name;
    }
}
