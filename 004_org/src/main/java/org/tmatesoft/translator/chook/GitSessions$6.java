package org.tmatesoft.translator.chook;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.CommitMessageTemplate;
import org.tmatesoft.translator.push.ChangeContext;

class GitSessions$6 implements com.miratra.svngitkit.core.c.aE {
   final CommitMessageTemplate template;
   final GitSessions owner;

   /**
    * Builds the placeholder map for the commit message template; uuid and authorName may be null
    * and are put into the map as null.
    */
   public String a(@NotNull PersonIdent author, @NotNull PersonIdent committer, @Nullable String authorName, @NotNull String message, long svnRevision, @Nullable String uuid) {
      Map map = new HashMap<>();
      map.put(CommitMessageTemplate.AUTHOR, ChangeContext.formatFull(author));
      map.put(CommitMessageTemplate.COMMITTER, ChangeContext.formatFull(committer));
      map.put(CommitMessageTemplate.AUTHOR_SHORT, ChangeContext.formatShort(author));
      map.put(CommitMessageTemplate.UUID, uuid);
      map.put(CommitMessageTemplate.MESSAGE, message);
      map.put(CommitMessageTemplate.AUTHOR_NAME, authorName);
      // A negative svnRevision leaves the revision placeholder out of the map entirely rather than
      // giving it a negative number.
      if (svnRevision >= 0L) {
         map.put(CommitMessageTemplate.REVISION, String.valueOf(svnRevision));
      }

      return this.template.format(map);
   }

   GitSessions$6(GitSessions owner, CommitMessageTemplate template) {
      this.owner = owner;
      this.template = template;
   }
}
