package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.c.a;

import java.util.List;

/**
 * Callback that always answers false, whatever session, branch, mapping or commits it is given.
 */
final class GitSessions$1 implements com.miratra.svngitkit.core.internal.d.K {
   public boolean a(com.miratra.svngitkit.core.internal.ae session, com.miratra.svngitkit.core.internal.aB branch, a command, com.miratra.svngitkit.core.internal.M mapping, List<com.miratra.svngitkit.core.fetch.CommitId> commits, boolean firstFlag, boolean secondFlag) {
      return false;
   }
}
