/*
 * Builds a git fetch line in a fixed order: the remote, each ref spec as its ref name, the
 * caller's extra options verbatim, then --append and --force. The collections are untyped, so
 * element types are checked only by casts while the line is built.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.commit.RefSpec2;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

public class Fetch extends NamedGitCommand {
  private String remote;
  /**
   * Held by reference as given, so changes to the caller's collection before run show up in the
   * command.
   */
  private Collection refSpecs;
  private Collection extraOptions;
  private boolean append;
  private boolean force;

  public Fetch(Git git, File workingDirectory) {
    super(git, workingDirectory, "fetch");
  }

  @Override
  protected CommandLine addCommandOptions(CommandLine builder) {
    // A null remote is dropped by CommandLine, which leaves git to fall back on its configured
    // default remote.
    builder.add(getRemote());
    if (getRefSpecs() != null) {
      Iterator i = getRefSpecs().iterator();
      while (i.hasNext()) {
        RefSpec2 spec = (RefSpec2) i.next();
        // Each spec goes out as its ref name only; every element must be a RefSpec2.
        builder.add(spec.toRefName().getName());
      }
    }
    if (getExtraOptions() != null) {
      Iterator i = getExtraOptions().iterator();
      while (i.hasNext()) {
        // A non-String element fails here with ClassCastException, and null elements are skipped
        // by CommandLine.
        String extraOption = (String) i.next();
        builder.add(extraOption);
      }
    }
    if (isAppend()) {
      builder.add("--append");
    }
    if (force) {
      builder.add("--force");
    }
    return builder;
  }

  public Fetch setRemote(String remote) {
    this.remote = remote;
    return this;
  }

  public Fetch setRefSpecs(Collection refSpecs) {
    this.refSpecs = refSpecs;
    return this;
  }

  public Fetch setForce(boolean force) {
    this.force = force;
    return this;
  }

  public Fetch setAppend(boolean append) {
    this.append = append;
    return this;
  }

  public Fetch setExtraOptions(Collection extraOptions) {
    this.extraOptions = extraOptions;
    return this;
  }

  private String getRemote() {
    return remote;
  }

  private Collection getRefSpecs() {
    return refSpecs;
  }

  private boolean isAppend() {
    return append;
  }

  private Collection getExtraOptions() {
    return extraOptions;
  }
}
