/*
 * Names a remote ref together with its revision and commit id; no setters are provided.
 */
package com.miratra.svngitkit.core.commit;

public class RemoteRef {
    /**
     * A placeholder with a null name, a null commit and revision -1; its toString gives
     * null@-1=null.
     */
    public static final RemoteRef EMPTY = new RemoteRef(null, -1, null);
    private String name;
    private long revision;
    private CommitId commit;
    public RemoteRef(String name, long revision, CommitId commit) {
        this.name = name;
        this.revision = revision;
        this.commit = commit;
    }
    public String getName() {
        return name;
    }
    public long getRevision() {
        return revision;
    }
    public CommitId getCommit() {
        return commit;
    }
    @Override
    public String toString() {
        return getName() + "@" + getRevision() + "=" + getCommit();
    }
}
