/*
 * Abstract entry point that creates command objects bound to itself and to a working directory.
 * Subclasses supply only how a command line starts and how an argument list is executed. Each
 * factory method returns a new, unconfigured command whose run() calls back into execute through
 * GitCommand. The svn() method gathers the git svn subcommands in a separate SvnCommandFactory.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.internal.RefTarget;

import java.io.File;
import java.util.List;

public abstract class Git {
  /**
   * Receives the complete argument list: whatever newCommandLine put first, then the subcommand
   * and its options. GitCommand decides what the returned exit code means.
   */
  public abstract ExecutionResult
      execute(File workingDirectory, List arguments);

  /**
   * Called once per run to start a new argument list; GitCommand appends the subcommand name right
   * after whatever this method adds.
   */
  public abstract CommandLine newCommandLine();

  /**
   * Returns a new factory on every call; it holds no state besides this instance.
   */
  public final SvnCommandFactory svn() {
    return new SvnCommandFactory(this);
  }

  /**
   * status has no class of its own, so it runs as a plain named command with no options.
   */
  public final NamedGitCommand status(File workingDirectory) {
    return new NamedGitCommand(this, workingDirectory, "status");
  }

  public final Rebase rebase(File workingDirectory) {
    return new Rebase(this, workingDirectory);
  }

  public final Reset reset(File workingDirectory, RefTarget target) {
    return new Reset(this, workingDirectory, target);
  }

  public final GsGitReadTree readTree(File workingDirectory, RefTarget target) {
    return new GsGitReadTree(this, workingDirectory, target);
  }

  public final DiffFiles diffFiles(File workingDirectory) {
    return new DiffFiles(this, workingDirectory);
  }

  public final DiffIndex diffIndex(File workingDirectory, RefTarget target) {
    return new DiffIndex(this, workingDirectory, target);
  }

  public final Merge merge(File workingDirectory) {
    return new Merge(this, workingDirectory);
  }

  public final ConfigCommand config(File workingDirectory) {
    return new ConfigCommand(this, workingDirectory);
  }

  /**
   * The two checkout overloads differ only in whether they preset the target or the branch; if
   * both are set later, Checkout uses the target.
   */
  public final Checkout checkout(File workingDirectory, RefTarget target) {
    return new Checkout(this, workingDirectory).setTarget(target);
  }

  public final Checkout checkout(File workingDirectory, String branch) {
    return new Checkout(this, workingDirectory).setBranch(branch);
  }

  public final Commit commit(File workingDirectory) {
    return new Commit(this, workingDirectory);
  }

  public final Mv mv(File workingDirectory) {
    return new Mv(this, workingDirectory);
  }

  public final Add add(File workingDirectory) {
    return new Add(this, workingDirectory);
  }

  public final UpdateRef updateRef(File workingDirectory) {
    return new UpdateRef(this, workingDirectory);
  }

  public final Fetch fetch(File workingDirectory) {
    return new Fetch(this, workingDirectory);
  }

  public final Repack repack(File workingDirectory) {
    return new Repack(this, workingDirectory);
  }

  public final PackRefs packRefs(File workingDirectory) {
    return new PackRefs(this, workingDirectory);
  }

  public final UpdateIndex updateIndex(File workingDirectory) {
    return new UpdateIndex(this, workingDirectory);
  }

  public final Clone clone(File workingDirectory) {
    return new Clone(this, workingDirectory);
  }

  public final Push push(File workingDirectory) {
    return new Push(this, workingDirectory);
  }

  public final Pull pull(File workingDirectory) {
    return new Pull(this, workingDirectory);
  }
}
