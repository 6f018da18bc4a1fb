// Stands in for the org.tmatesoft.svn library: the client settings of the Subversion configuration.
package org.tmatesoft.svn.core.wc;

import java.io.File;
import java.text.DateFormat;
import java.util.Map;

import org.tmatesoft.svn.core.io.ISVNTunnelProvider;

public interface ISVNOptions extends ISVNTunnelProvider {

    boolean isUseCommitTimes();

    String[] getIgnorePatterns();

    /** The auto-properties (name to value) that the configuration gives a file of this name, put into target (or a new map). */
    Map applyAutoProperties(File file, Map target);

    ISVNMergerFactory getMergerFactory();

    DateFormat getKeywordDateFormat();

    String[] getPreservedConflictFileExtensions();

    boolean isAllowAllForwardMergesFromSelf();

    byte[] getNativeEOL();

    String getNativeCharset();

    Map getFileExtensionsToMimeTypes();

    ISVNConflictHandler getConflictResolver();
}
