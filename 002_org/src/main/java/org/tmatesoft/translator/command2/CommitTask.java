/*
 * Bundles a formatter that renders a commit's message, author and date with commit options, a raw
 * list of reference commands and an optional skip commit id. Equality and hashing use the
 * formatter, the commands and the skip id, but not the options. The string forms show the skip id
 * when one is set and the command list otherwise. Only toString asks each command for author
 * detail.
 */
package org.tmatesoft.translator.command2;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;

import java.util.Date;
import java.util.List;

import org.tmatesoft.translator.graph.CommitInfo;
import org.tmatesoft.translator.chook.RepositoryLayout;

public class CommitTask {
  private final CommandFormatter info;
  private final CommitInfo options;
  private final List commands;
  private final CommitId skipRule;

  public CommitTask(
    CommandFormatter info,
    CommitInfo options,
    List commands,
    CommitId skipRule
  ) {
    this.info = info;
    this.options = options;
    this.commands = commands;
    this.skipRule = skipRule;
  }

  public String describeCommit(RepositoryLayout layout) {
    return info.formatMessage(layout);
  }

  public String describeEntry(IdentityResolver entry) {
    return info.formatAuthor(entry);
  }

  public Date getDate() {
    return info.getDate();
  }

  public CommitInfo getOptions() {
    return options;
  }

  public List getCommands() {
    return commands;
  }

  public CommitId getSkipRule() {
    return skipRule;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    CommitTask that = (CommitTask) o;

    // Options are not compared, so two tasks that differ only in options are equal, which matches
    // hashCode leaving them out.
    if (!commands.equals(that.commands)) {
      return false;
    }
    if (!info.equals(that.info)) {
      return false;
    }
    if (skipRule != null) {
      if (!skipRule.equals(that.skipRule)) {
        return false;
      }
    } else if (that.skipRule != null) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = info.hashCode();
    result = 31 * result + commands.hashCode();
    // A null skip id adds 0, the same as the null branch in equals, so equal tasks give equal
    // hashes.
    result = 31 * result + (skipRule != null ? skipRule.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return buildString(true);
  }

  public String toShortString() {
    return buildString(false);
  }

  private String buildString(boolean appendAuthor) {
    StringBuilder out = new StringBuilder();

    out.append("CommitTask[");
    out.append("info=").append(info);
    // A skip id takes the place of the commands in the output, so a skipping task never lists its
    // commands.
    if (skipRule != null) {
      out.append(", skip ").append(skipRule);
    } else {
      out.append(", commands=").append(commandsString(appendAuthor));
    }
    out.append(']');

    return out.toString();
  }

  private String commandsString(boolean appendAuthor) {
    StringBuilder out = new StringBuilder();

    for (Object commandObj : commands) {
      // Every element of the raw list must be a ReferenceCommand, or building the string throws
      // ClassCastException.
      ReferenceCommand command = (ReferenceCommand) commandObj;
      // The separator follows every entry, including the last, so two commands print as "a, b, "
      // and an empty list prints nothing.
      out.append(command.describe(appendAuthor)).append(", ");
    }

    return out.toString();
  }
}
