/*
 * Builds a git update-ref line with the names of all added refs as positional arguments in
 * insertion order. The constructor creates the list empty, so getRefs never returns null.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.internal.RefTarget;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class UpdateRef extends NamedGitCommand {
  private List refs;

  public UpdateRef(Git git, File workingDirectory) {
    super(git, workingDirectory, "update-ref");
    refs = new LinkedList();
  }

  public UpdateRef addRef(RefTarget ref) {
    getRefs().add(ref);
    return this;
  }

  public List getRefs() {
    return refs;
  }

  @Override
  protected CommandLine addCommandOptions(CommandLine builder) {
    CommandLine options = super.addCommandOptions(builder);
    Iterator iterator = getRefs().iterator();
    while (iterator.hasNext()) {
      // Every element must be a RefTarget; any other object added through getRefs fails here with
      // ClassCastException.
      RefTarget ref = (RefTarget) iterator.next();
      options.add(ref.getName());
    }
    return options;
  }
}
