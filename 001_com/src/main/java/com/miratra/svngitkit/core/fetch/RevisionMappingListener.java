/*
 * Callback pairing a Git commit id with the BranchBinding and SVN revision it maps to; NOOP
 * ignores every call.
 */
package com.miratra.svngitkit.core.fetch;

public interface RevisionMappingListener {
  RevisionMappingListener NOOP = new RevisionMappingListener() {
    @Override
    public void onRevisionMapped(CommitId gitHead, BranchBinding remote, long svnRev) {
    }
  };

  void onRevisionMapped(CommitId gitHead, BranchBinding remote, long svnRev);
}
