/*
 * Minimal ISVNOptions whose only real behavior is creating tunnel connectors through the wrapped
 * ISVNTunnelProvider. MergeInfoFetcher uses it to give SVNDiffClient16 tunnel support when the
 * provider is not itself an ISVNOptions. Every other option returns false, an empty array or null.
 */
package org.tmatesoft.translator.commitsync;

import java.io.File;
import java.text.DateFormat;
import java.util.Map;

import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.svn.ISVNConnector;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.wc.ISVNConflictHandler;
import org.tmatesoft.svn.core.wc.ISVNMergerFactory;
import org.tmatesoft.svn.core.wc.ISVNOptions;

class TunnelOptions implements ISVNOptions {

    final ISVNTunnelProvider tunnelProvider;

    TunnelOptions(ISVNTunnelProvider tunnelProvider) {
      this.tunnelProvider = tunnelProvider;
    }

    @Override
    public boolean isUseCommitTimes() {
      return false;
    }

    @Override
    public String[] getIgnorePatterns() {
      return new String[0];
    }

    @Override
    public Map applyAutoProperties(File file, Map map) {
      //DO nothing
      return null;
    }

    @Override
    public ISVNMergerFactory getMergerFactory() {
      return null;
    }

    @Override
    public DateFormat getKeywordDateFormat() {
      return null;
    }

    @Override
    public String[] getPreservedConflictFileExtensions() {
      return new String[0];
    }

    @Override
    public boolean isAllowAllForwardMergesFromSelf() {
      return false;
    }

    @Override
    public byte[] getNativeEOL() {
      return new byte[0];
    }

    @Override
    public String getNativeCharset() {
      return null;
    }

    @Override
    public Map getFileExtensionsToMimeTypes() {
      return null;
    }

    @Override
    public ISVNConflictHandler getConflictResolver() {
      return null;
    }

    @Override
    public ISVNConnector createTunnelConnector(SVNURL svnurl) {
      return tunnelProvider.createTunnelConnector(svnurl);
    }
  }
