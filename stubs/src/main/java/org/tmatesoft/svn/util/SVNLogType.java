// Stands in for the org.tmatesoft.svn library: the area a debug log message comes from.
package org.tmatesoft.svn.util;

public final class SVNLogType {

    public static final SVNLogType DEFAULT = new SVNLogType("default");
    public static final SVNLogType NETWORK = new SVNLogType("network");
    public static final SVNLogType WC = new SVNLogType("wc");
    public static final SVNLogType FSFS = new SVNLogType("fsfs");
    public static final SVNLogType CLIENT = new SVNLogType("client");

    private final String name;

    private SVNLogType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
