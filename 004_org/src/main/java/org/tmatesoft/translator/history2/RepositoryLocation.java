/*
 * Immutable value holding a repository path, UUID and revision.
 */
package org.tmatesoft.translator.history2;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

public class RepositoryLocation implements Comparable {

    private final String path;

    private final String uuid;

    private final long revision;

    public RepositoryLocation(String path, String uuid, long revision) {
        this.path = path;
        this.uuid = uuid;
        this.revision = revision;
    }

    public String getPath() {
        return path;
    }

    public String getUuid() {
        return uuid;
    }

    public long getRevision() {
        return revision;
    }

    /**
     * Orders by path alone with SVNKit's path comparator, ignoring UUID and revision; any location
     * sorts after null.
     */
    public int compareLocations(RepositoryLocation other) {
        if (other == null) {
            return 1;
        }

        return SVNPathUtil.PATH_COMPARATOR.compare(getPath(), other.getPath());
    }

    /**
     * Example: path /trunk, UUID u1 and revision 5 print "/trunk u1:5"; with a null UUID only the
     * path is printed and the revision is left out.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append(path);
        if (uuid != null) {
            builder.append(' ');
            builder.append(uuid);
            builder.append(':');
            builder.append(revision);
        }

        return builder.toString();
    }

    /**
     * Combines the same three fields that equals compares, folding the revision's two 32-bit
     * halves together by XOR.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
        result = prime * result + (int) (revision ^ (revision >>> 32));
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        return result;
    }

    /**
     * Equal only for the exact same class with equal UUID, revision and path, where two nulls
     * count as equal.
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RepositoryLocation other = (RepositoryLocation) obj;
        if (uuid == null) {
            if (other.uuid != null)
                return false;
        } else if (!uuid.equals(other.uuid))
            return false;
        if (revision != other.revision)
            return false;
        if (path == null) {
            if (other.path != null)
                return false;
        } else if (!path.equals(other.path))
            return false;
        return true;
    }

    /**
     * Throws ClassCastException for anything that is not a RepositoryLocation; two locations that
     * compare as 0 can still differ under equals when their UUID or revision differ.
     */
    public int compareTo(Object o) {
        return compareLocations((RepositoryLocation) o);
    }
}
