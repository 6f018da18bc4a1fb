package org.tmatesoft.translator.chook;

import java.util.List;

import org.jetbrains.annotations.NotNull;

class GitSessions$4 implements com.miratra.svngitkit.core.c.aJ {
   final List entries;
   final GitSessions owner;

   /**
    * Each reported copy becomes one CopyEntry appended to the shared list, in callback order.
    */
   public void a(@NotNull String pathInBranch, long fromRevision, @NotNull String pathInCopyBranch, long copyFromRevision) {
      this.entries.add(new CopyEntry(pathInBranch, fromRevision, pathInCopyBranch, copyFromRevision));
   }

   GitSessions$4(GitSessions owner, List entries) {
      this.owner = owner;
      this.entries = entries;
   }
}
