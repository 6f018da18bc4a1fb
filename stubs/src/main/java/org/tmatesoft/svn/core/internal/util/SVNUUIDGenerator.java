// Stands in for the org.tmatesoft.svn library: new UUIDs as text (java.util.UUID does the work).
package org.tmatesoft.svn.core.internal.util;

import java.util.UUID;

import org.tmatesoft.svn.core.SVNException;

public final class SVNUUIDGenerator {

    private SVNUUIDGenerator() {
    }

    /** A new random UUID, such as "0b9b5a0a-5c6b-4f0d-9a7e-1c2d3e4f5a6b". */
    public static String generateUUIDString() throws SVNException {
        return UUID.randomUUID().toString();
    }
}
