// Stands in for the org.tmatesoft.svn library: Subversion's revision property names.
package org.tmatesoft.svn.core;

public final class SVNRevisionProperty {

    public static final String AUTHOR = "svn:author";
    public static final String LOG = "svn:log";
    public static final String DATE = "svn:date";

    private SVNRevisionProperty() {
    }
}
