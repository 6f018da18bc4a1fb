/*
 * Builds a git push line in a fixed order: the remote, each ref spec converted to its ref name,
 * the extra options verbatim, then --all. The collections are stored untyped and cast element by
 * element while the line is built.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.commit.RefSpec2;

import java.io.File;
import java.util.Collection;

public class Push extends NamedGitCommand {
  private String remote;
  private Collection refs;
  private Collection extraOptions;
  private boolean all;

  public Push(Git git, File workingDirectory) {
    super(git, workingDirectory, "push");
  }

  @Override
  protected CommandLine addCommandOptions(CommandLine builder) {
    // A null remote is skipped, so git falls back on its default push destination.
    builder.add(getRemote());
    if (getRefs() != null) {
      // The unchecked cast fails with ClassCastException on the first element that is not a
      // RefSpec2.
      for (RefSpec2 localSpec : (Collection<RefSpec2>) getRefs()) {
        builder.add(localSpec.toRefName().getName());
      }
    }
    if (getExtraOptions() != null) {
      // The extra options use the same unchecked cast: a non-String element throws
      // ClassCastException, and a null element is dropped by CommandLine.
      for (String extraOption : (Collection<String>) getExtraOptions()) {
        builder.add(extraOption);
      }
    }
    if (isAll()) {
      builder.add("--all");
    }
    return builder;
  }

  public Push setExtraOptions(Collection extraOptions) {
    this.extraOptions = extraOptions;
    return this;
  }

  public Push setRefs(Collection refs) {
    this.refs = refs;
    return this;
  }

  public Push setRemote(String remote) {
    this.remote = remote;
    return this;
  }

  public Push setAll(boolean all) {
    this.all = all;
    return this;
  }

  private Collection getExtraOptions() {
    return extraOptions;
  }

  private Collection getRefs() {
    return refs;
  }

  private String getRemote() {
    return remote;
  }

  private boolean isAll() {
    return all;
  }
}
