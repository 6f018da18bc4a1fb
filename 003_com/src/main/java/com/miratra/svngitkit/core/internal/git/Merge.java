/*
 * Builds a quiet git merge line with an optional --squash, followed by the names of all added
 * heads in the order addHead was called.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.internal.RefTarget;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Merge extends NamedGitCommand {
  private List heads;
  private boolean squash;

  public Merge(Git git, File workingDirectory) {
    super(git, workingDirectory, "merge");
  }

  public Merge setSquash(boolean squash) {
    this.squash = squash;
    return this;
  }

  public Merge addHead(RefTarget target) {
    getHeads().add(target);
    return this;
  }

  public boolean isSquash() {
    return squash;
  }

  /**
   * Creates the list on first access, so addHead and addCommandOptions never see null. Callers may
   * also add to the returned list directly, but it must then hold only RefTarget elements.
   */
  public List getHeads() {
    if (heads == null) {
      heads = new LinkedList();
    }
    return heads;
  }

  @Override
  protected CommandLine addCommandOptions(CommandLine builder) {
    CommandLine options = super.addCommandOptions(builder);
    options.add("-q");
    if (isSquash()) {
      options.add("--squash");
    }
    for (Iterator iterator = getHeads().iterator(); iterator.hasNext();) {
      RefTarget head = (RefTarget) iterator.next();
      options.add(head.getName());
    }
    return options;
  }
}
