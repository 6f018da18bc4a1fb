package org.tmatesoft.translator.chook;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.CommitMessageTemplate;
import org.tmatesoft.translator.push.ChangeContext;

/**
 * Each call builds a fresh map, so calls share no state beyond the template.
 */
class TemplateMessageRewriter implements com.miratra.svngitkit.core.fetch.CommitMessageRewriter {
   final CommitMessageTemplate template;
   final org.tmatesoft.translator.hook2.TranslationLocation owner;

   /**
    * Builds the placeholder map for the commit message template; message and authorName may be
    * null and are put into the map as null. The map is keyed by the template's placeholder keys,
    * which is how CommitMessageTemplate.format looks the values up.
    */
   public String rewriteCommitMessage(@NotNull PersonIdent author, @NotNull PersonIdent committer, @Nullable String authorName, @NotNull String branch, long svnRevision, @Nullable String message) {
      // A HashMap accepts the null values that message and authorName may carry.
      Map map = new HashMap<>();
      // The date is taken from the author's ident, not the committer's.
      map.put(CommitMessageTemplate.AUTHOR_KEY, ChangeContext.formatIdent(author));
      map.put(CommitMessageTemplate.COMMITTER_KEY, ChangeContext.formatIdent(committer));
      map.put(CommitMessageTemplate.DATE_KEY, ChangeContext.formatDate(author));
      map.put(CommitMessageTemplate.BRANCH_KEY, branch);
      map.put(CommitMessageTemplate.MESSAGE_KEY, message);
      map.put(CommitMessageTemplate.SVN_USER_KEY, authorName);
      // A negative svnRevision leaves the revision placeholder out of the map entirely rather than
      // giving it a negative number.
      if (svnRevision >= 0L) {
         // Example: revision 42 becomes "42"; 0 is kept, since only negative values are dropped.
         map.put(CommitMessageTemplate.REVISION_KEY, String.valueOf(svnRevision));
      }

      return this.template.format(map);
   }

   TemplateMessageRewriter(org.tmatesoft.translator.hook2.TranslationLocation owner, CommitMessageTemplate template) {
      this.owner = owner;
      this.template = template;
   }
}
