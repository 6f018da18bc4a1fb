package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.fetch.BranchBinding;

public class GitSvnModulesFilter extends PathFilter {
  public GitSvnModulesFilter() {
  }

  @Override
  public boolean matchesName(BranchBinding branchBinding, String name, boolean isDirectory) {
    // Rejects only entries named ".gitsvnextmodules", whether files or directories, on every
    // branch.
    return !".gitsvnextmodules".equals(name);
  }
}
