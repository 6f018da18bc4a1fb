package org.tmatesoft.translator.graph;

import java.util.Date;

import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.command2.CommandFormatter;
import org.tmatesoft.translator.push.CommitHeader;

/**
 * Message, svn author and date of a commit the push planner sends to svn. It is the commit header
 * of the 004 push code, formatted through the command formatter names the 002 commit tasks use.
 */
public class CommitStamp extends CommitHeader implements CommandFormatter {

  public CommitStamp(String message, String author, Date date) {
    super(message, author, date);
  }

  @Override
  public String formatMessage(RepositoryLayout layout) {
    return super.formatMessage(layout);
  }

  @Override
  public String formatAuthor(com.miratra.svngitkit.core.internal.authors.IdentityResolver author) {
    return super.formatAuthor(author);
  }
}
