// Stands in for the org.tmatesoft.svn library: the kind of a versioned node.
package org.tmatesoft.svn.core;

import java.io.Serializable;

public final class SVNNodeKind implements Comparable<SVNNodeKind>, Serializable {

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

    /** The kind named as Subversion writes it ("file", "dir", "none"); UNKNOWN for anything else. */
    public static SVNNodeKind parseKind(String kind) {
        if ("file".equals(kind)) {
            return FILE;
        } else if ("dir".equals(kind)) {
            return DIR;
        } else if ("none".equals(kind) || kind == null) {
            return NONE;
        }
        return UNKNOWN;
    }

    public int compareTo(SVNNodeKind o) {
        return Integer.compare(id, o.id);
    }

    @Override
    public String toString() {
        return name;
    }

    private Object readResolve() {
        return parseKind(name);
    }
}
