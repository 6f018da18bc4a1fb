/*
 * Callback taking the target location, the ref, the resulting commit id, the SVN revision, a
 * latest-revision flag, the branch binding, a count and two further flags; NOOP discards every
 * call.
 */
package com.miratra.svngitkit.core.fetch;

public interface RevisionImportListener {
  RevisionImportListener NOOP = new RevisionImportListener() {
    @Override
    public void onRevisionImported(
        Location toLocation, Ref2 ref,
        CommitId toCommitId, long revision, boolean isLatestRevision,
        BranchBinding binding, long count, boolean isNew, boolean ignoreNonReference) {
    }
  };

  /**
   * Reports that revision has been imported into git.
   */
  void onRevisionImported(Location toLocation, Ref2 ref, CommitId toCommitId, long svnRev,
                          boolean isLatestRevision,
                          BranchBinding binding, long count, boolean isDeletedAndRecreated, boolean isMultipleDeletedAndRecreated);
}
