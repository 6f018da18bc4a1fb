package com.miratra.svngitkit.core.internal.git;

/**
 * Outcome of one run of the git executable: its exit code and what it wrote to stdout and stderr.
 */
public class ExecutionResult {

  private final int exitCode;
  private final String out;
  private final String err;

  /**
   * Nothing is checked here: a null out or err is stored and returned as given.
   */
  public ExecutionResult(int exitCode, String out, String err) {
    this.exitCode = exitCode;
    this.out = out;
    this.err = err;
  }

  public int getExitCode() {
    return exitCode;
  }

  public String getOut() {
    return out;
  }

  public String getErr() {
    return err;
  }
}
