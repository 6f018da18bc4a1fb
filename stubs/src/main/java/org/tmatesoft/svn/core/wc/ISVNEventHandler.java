// Stands in for the org.tmatesoft.svn library: hears of the steps of a working-copy operation (only handed around by the parts).
package org.tmatesoft.svn.core.wc;

/**
 * Empty here; SVNKit's interface declares handleEvent.
 */
public interface ISVNEventHandler {
}
