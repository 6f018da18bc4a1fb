// Stands in for the org.tmatesoft.svn library: hears about each patched target before it is installed.
package org.tmatesoft.svn.core.wc2;

import java.io.File;

import org.tmatesoft.svn.core.SVNException;

public interface ISvnPatchHandler {

    /** Returns true to leave the target out (filtered). patchPath holds the patched text, rejectPath the hunks that did not apply. */
    boolean singlePatch(File pathFromPatchfile, File patchPath, File rejectPath) throws SVNException;
}
