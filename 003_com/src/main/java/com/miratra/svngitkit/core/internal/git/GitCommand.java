/*
 * Base class for all commands. run clears earlier results, builds the argument list through
 * getCommandName and addCommandOptions, executes it via the bound Git, and stores out, err and
 * exit code for the getters. Output is logged as it is stored, stdout at info and stderr at warn.
 * A nonzero exit with failOnError true throws GitCommandException carrying the last stderr line.
 * An instance can be run again, but it keeps results only from its latest run.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.error.GitCommandException;
import com.miratra.svngitkit.core.internal.Log;

import java.io.File;
import java.util.List;

public abstract class GitCommand {
  private final Git git;
  private final File workingDirectory;
  private String out;
  private String err;
  private int exitCode;

  protected abstract String getCommandName();

  protected abstract CommandLine addCommandOptions(
      CommandLine builder);

  public GitCommand(Git git, File workingDirectory) {
    this.git = git;
    this.workingDirectory = workingDirectory;
  }

  public File getWorkingDirectory() {
    return workingDirectory;
  }

  protected Git getGit() {
    return git;
  }

  public String getOut() {
    return out;
  }

  public String getErr() {
    return err;
  }

  public int getExitCode() {
    return exitCode;
  }

  public int run() {
    return run(true);
  }

  public int run(boolean failOnError) {
    // If building or executing then throws, the getters show empty output and exit code -1 rather
    // than a previous run's values.
    reset();
    CommandLine builder = createCommandBuilder();
    List arguments = builder.getArgs();
    return performCommand(workingDirectory, arguments, failOnError);
  }

  public void handleOut(String out) {
    if (out != null && out.length() > 0) {
      Log.getInstance().info(out);
    }
    this.out = out;
  }

  public void handleErr(String err) {
    if (err != null && err.length() > 0) {
      Log.getInstance().warn(err);
    }
    this.err = err;
  }

  public void handleExitCode(int exitCode) {
    this.exitCode = exitCode;
  }

  protected CommandLine createCommandBuilder() {
    CommandLine builder = git.newCommandLine();
    builder.add(getCommandName());
    return addCommandOptions(builder);
  }

  private void reset() {
    handleOut("");
    handleErr("");
    handleExitCode(-1);
  }

  private int performCommand(File workingDirectory, List arguments, boolean failOnError) {
    ExecutionResult result = git.execute(workingDirectory, arguments);
    int exitCode = result.getExitCode();
    String out = result.getOut();
    String err = result.getErr();
    handleOut(out);
    handleErr(err);
    handleExitCode(exitCode);
    if (exitCode != 0 && failOnError) {
      // Only the last line of the trimmed stderr goes into the message. For example, "warning:
      // x\nfatal: bad ref" with exit 128 gives "Exit code 128: fatal: bad ref".
      String trimmedErr = err.trim();
      int lastErrorLineIdx = trimmedErr.lastIndexOf('\n');
      String errorLine;
      if (lastErrorLineIdx == -1) {
        errorLine = trimmedErr;
      } else {
        errorLine = trimmedErr.substring(lastErrorLineIdx).trim();
      }
      // the exception is thrown without being declared by run()
      throw sneakyThrow(new GitCommandException(exitCode, "Exit code " + exitCode + ": " + errorLine));
    }
    return exitCode;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
