package org.tmatesoft.translator.graph;

import java.util.Date;

import org.tmatesoft.translator.command2.CommandFormatter;
import org.tmatesoft.translator.push.CommitHeader;

/**
 * Message, svn author and date of a commit the push planner sends to svn. It is the commit header
 * of the 004 push code, which already has the formatter methods the 002 commit tasks call.
 */
public class CommitStamp extends CommitHeader implements CommandFormatter {

  /**
   * All three values go to CommitHeader unchanged. This class adds no state of its own.
   */
  public CommitStamp(String message, String author, Date date) {
    super(message, author, date);
  }
}
