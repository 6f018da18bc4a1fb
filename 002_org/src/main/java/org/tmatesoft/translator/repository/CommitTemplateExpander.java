/*
 * Rewrites a commit message by filling a CommitMessageTemplate with values taken from the commit:
 * the formatted author and committer, the author's date, the original message, the ref name, the
 * Subversion user and, when known, the revision number. The template alone decides how these
 * tokens appear in the result.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.fetch.CommitMessageRewriter;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.translator.config.CommitMessageTemplate;
import org.tmatesoft.translator.graph.CommitInfo;

class CommitTemplateExpander implements CommitMessageRewriter {

    final SyncLocation outer;
    final CommitMessageTemplate template;

    CommitTemplateExpander(SyncLocation outer, CommitMessageTemplate template) {
        this.outer = outer;
        this.template = template;
    }

    public String rewriteCommitMessage(PersonIdent author, PersonIdent committer, String svnAuthor, String refName, long revNum, String originalMsg) {
        Map tokens = new HashMap();

        tokens.put(CommitMessageTemplate.AUTHOR_KEY, CommitInfo.formatIdent(author));
        tokens.put(CommitMessageTemplate.COMMITTER_KEY, CommitInfo.formatIdent(committer));
        tokens.put(CommitMessageTemplate.DATE_KEY, CommitInfo.formatDate(author));
        tokens.put(CommitMessageTemplate.MESSAGE_KEY, originalMsg);

        tokens.put(CommitMessageTemplate.BRANCH_KEY, refName);
        tokens.put(CommitMessageTemplate.SVN_USER_KEY, svnAuthor);

        // A negative revNum leaves the revision token out of the map, so the template sees no
        // revision rather than a negative number.
        if (revNum >= 0) {
            tokens.put(CommitMessageTemplate.REVISION_KEY, String.valueOf(revNum));
        }

        return template.format(tokens);
    }
}
