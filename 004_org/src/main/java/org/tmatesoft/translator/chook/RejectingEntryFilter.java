/*
 * Entry filter that rejects every entry: accept returns false whatever session, branch, binding,
 * mapping, commits or flags it receives.
 */
package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.fetch.BranchBinding;

import java.util.List;

final class RejectingEntryFilter implements com.miratra.svngitkit.core.internal.filter.EntryFilter {
   public boolean accept(com.miratra.svngitkit.core.internal.GitSvnRepository session, com.miratra.svngitkit.core.internal.FetchState branch, BranchBinding command, com.miratra.svngitkit.core.internal.RevisionEntry mapping, List<com.miratra.svngitkit.core.fetch.CommitId> commits, boolean firstFlag, boolean secondFlag) {
      return false;
   }
}
