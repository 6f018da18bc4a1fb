/*
 * Value naming a path on a branch at a revision. Equality and hashing use all three fields, while
 * ordering uses only the path through SVNKit's path comparator.
 */
package org.tmatesoft.translator.history;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

public class PathRevision implements Comparable {

    private final String path;
    private final String branch;
    private final long revision;

    public PathRevision(String path, String branch, long revision) {
        this.path = path;
        this.branch = branch;
        this.revision = revision;
    }

    public String getPath() {
        return path;
    }

    public String getBranch() {
        return branch;
    }

    public long getRevision() {
        return revision;
    }

    public int compareByPath(PathRevision pathRevision) {
        // A null argument sorts before this one.
        if (pathRevision == null) {
            return 1;
        }
        return SVNPathUtil.PATH_COMPARATOR.compare(getPath(), pathRevision.getPath());
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Path alone when branch is null; otherwise path a/b, branch trunk and revision 7 give
        // "a/b trunk:7".
        builder.append(path);
        if (branch != null) {
            builder.append(' ');
            builder.append(branch);
            builder.append(':');
            builder.append(revision);
        }
        return builder.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((branch == null) ? 0 : branch.hashCode());
        // Folds the high and low 32 bits of the revision together, so revisions that differ only
        // above bit 31 still change the hash.
        result = prime * result + (int) (revision ^ (revision >>> 32));
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact class, so a subclass instance never equals a PathRevision.
        if (getClass() != obj.getClass()) {
            return false;
        }
        PathRevision other = (PathRevision) obj;
        if (branch == null) {
            if (other.branch != null) {
                return false;
            }
        } else if (!branch.equals(other.branch)) {
            return false;
        }
        if (revision != other.revision) {
            return false;
        }
        if (path == null) {
            if (other.path != null) {
                return false;
            }
        } else if (!path.equals(other.path)) {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(Object obj) {
        PathRevision pathRevision = (PathRevision) obj;
        return compareByPath(pathRevision);
    }
}
