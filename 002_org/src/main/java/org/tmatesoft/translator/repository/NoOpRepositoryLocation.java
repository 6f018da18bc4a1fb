/*
 * Backs RepositoryLocation2.NONE. It reports a null path and revision -1.
 */
package org.tmatesoft.translator.repository;

final class NoOpRepositoryLocation implements RepositoryLocation2 {

    @Override
    public String getPath() {
        return null;
    }

    @Override
    public int getRevision() {
        return -1;
    }

}
