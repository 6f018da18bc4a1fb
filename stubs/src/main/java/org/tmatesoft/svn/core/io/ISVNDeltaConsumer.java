// Stands in for the org.tmatesoft.svn library: receives the text delta of one file, window by window.
package org.tmatesoft.svn.core.io;

import java.io.OutputStream;

import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public interface ISVNDeltaConsumer {

    /**
     * Unlike SVNKit's, these methods declare no SVNException.
     */
    void applyTextDelta(String path, String baseChecksum);

    /** Takes one window (which carries its own data); the stream returned is not written to. */
    OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow);

    void textDeltaEnd(String path);
}
