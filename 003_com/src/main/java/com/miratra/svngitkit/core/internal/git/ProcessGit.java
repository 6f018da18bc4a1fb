/*
 * Runs git as an external process. newCommandLine starts each argument list with the configured
 * executable, and execute hands the list, environment, client name and directory to CommandRunner,
 * which collects stdout and stderr in memory.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.CommandRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ProcessGit extends Git {
  private final String executable;
  private Map environment;
  private String clientName;

  public ProcessGit(String executable) {
    this(executable, Collections.emptyMap(), "svngitkit");
  }

  public ProcessGit(String executable, Map environment, String clientName) {
    this.executable = executable;
    this.environment = environment;
    this.clientName = clientName;
  }

  @Override
  public ExecutionResult
      execute(File workingDirectory, List arguments) {
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int status = CommandRunner.runWithEnv(arguments, getEnvironment(), getClientName(), workingDirectory, out, err);
    // The bytes are decoded with the platform default charset and trimmed, so GitCommand never
    // receives leading or trailing whitespace or newlines.
    String outText = new String(out.toByteArray()).trim();
    String errText = new String(err.toByteArray()).trim();
    return new ExecutionResult(status, outText, errText);
  }

  @Override
  public CommandLine newCommandLine() {
    return CommandLine.of(executable);
  }

  public Map getEnvironment() {
    return environment;
  }

  public String getClientName() {
    return clientName;
  }
}
