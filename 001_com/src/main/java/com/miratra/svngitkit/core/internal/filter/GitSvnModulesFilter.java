package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.fetch.BranchBinding;

public class GitSvnModulesFilter extends PathFilter {
  public GitSvnModulesFilter() {
  }

  @Override
  public boolean matchesName(BranchBinding branchBinding, String name, boolean isDirectory) {
    // Matches only the root-level ".gitsvnextmodules", like the sibling filters.
    return ".gitsvnextmodules".equals(name);
  }
}
