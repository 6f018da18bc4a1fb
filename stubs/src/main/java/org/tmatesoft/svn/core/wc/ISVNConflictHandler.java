// Stands in for the org.tmatesoft.svn library: resolves conflicts of a working copy (only handed around by the parts).
package org.tmatesoft.svn.core.wc;

/**
 * Empty here; SVNKit's interface declares handleConflict.
 */
public interface ISVNConflictHandler {
}
