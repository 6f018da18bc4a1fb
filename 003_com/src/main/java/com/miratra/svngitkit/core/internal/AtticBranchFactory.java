/*
 * Builds an attic remote ref from a spec-mapped branch name plus a revision, and uses git-svn when
 * the mapped name is empty.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.RefSpec2;

final class AtticBranchFactory implements AtticRefNamer {

  @Override
  public RefSpec2 nameAtticRef(final BranchSpec spec, final Branch branch, final long revision) {
    return createRef(resolveName(spec, branch), revision);
  }

  private String resolveName(final BranchSpec spec, final Branch branch) {
    return spec.mapName(branch.getName());
  }

  private RefSpec2 createRef(String name, final long revision) {
    if (name.length() == 0) {
      name = "git-svn";
    }
    // For example, mapped name trunk at revision 42 gives refs/remotes/attic/trunk@42.
    return RefSpec2.of("refs/remotes/attic/" + name + "@" + revision);
  }
}
