// Stands in for the org.tmatesoft.svn library: asked now and then whether an operation should stop.
package org.tmatesoft.svn.core;

public interface ISVNCanceller {

    /** Throws SVNCancelException when the operation should stop. */
    void checkCancelled() throws SVNCancelException;
}
