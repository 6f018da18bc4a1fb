/*
 * Formats the console messages for each step of shutting down a named process, through the
 * ConflictOptions callbacks. A caller invokes the report methods as the shutdown proceeds; each
 * writes to the shared ReportMessages and none changes state. The process name goes into every
 * message and is capitalized where it starts a sentence. The two constructor flags decide whether
 * the version header is printed, whether a forced shutdown is announced on timeout, and whether a
 * trailing blank line follows a failure.
 */
package org.tmatesoft.translator.cli;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.ReportMessages;
import org.tmatesoft.translator.util.TranslatorException;

public class ShutdownReporter implements ConflictOptions {

  private final ReportMessages output;

  /**
   * forceOnTimeout only adds the "Will force shutdown" line in reportTimeout; stopOnExit prints
   * the version in reportAboutToShutdown and suppresses the final blank line in reportKillFailed.
   */
  private boolean forceOnTimeout;
  private boolean stopOnExit;

  private String processName;

  public ShutdownReporter(@NotNull ReportMessages output, boolean forceOnTimeout, boolean stopOnExit) {
    this(output, forceOnTimeout, stopOnExit, "background translation process"
    );
  }

  public ShutdownReporter(@NotNull ReportMessages output, boolean forceOnTimeout, boolean stopOnExit, @NotNull String processName) {
    this.output = output;
    this.stopOnExit = stopOnExit;
    this.forceOnTimeout = forceOnTimeout;
    setProcessName(processName);
  }

  public void setProcessName(@NotNull String processName) {
    this.processName = processName;
  }

  /**
   * With capitalized true, only the first character is upper-cased, e.g. "background translation
   * process" becomes "Background translation process". The length check keeps charAt(0) from
   * throwing on an empty name, which is returned as is.
   */
  private Object describeProcess(boolean capitalized) {
    if (capitalized && processName.length() > 0) {
      return Character.toUpperCase(processName.charAt(0)) + processName.substring(1);
    }
    else {
      return processName;
    }
  }

  @Override
  public void reportAboutToShutdown() {
    if (stopOnExit) {
      output.printVersion();
    }
    output.printNewline();
    output.printLine("About to shut down %s.", describeProcess(false));
  }

  @Override
  public void reportNotRunning(int pid) {
    // A pid above zero is shown; zero or a negative pid leaves the pid out of the message.
    if (pid > 0) {
      output.printLine("%s (pid %s) is not running.", describeProcess(true), pid);
    }
    else {
      output.printLine("%s is not running.", describeProcess(true), pid);
    }
  }

  @Override
  public void reportShutdownRequested(int pid) {
    output.printLine("Shutdown request sent to %s (pid %s).", describeProcess(false), pid);
  }

  @Override
  public void reportBusy(int pid, long timeout) {
    // The timeout is in milliseconds and is truncated to whole seconds: 1500 gives 1 and the
    // singular "second", 2500 gives 2 and "seconds", and under 1000 gives 0 and "seconds".
    final int seconds = (int) (timeout / 1000);
    output.printLine("%s (pid %s) is busy, will retry in %s second%s.", describeProcess(true), pid, seconds, seconds != 1 ? "s" : "");
  }

  @Override
  public void reportShutdownError(int pid, TranslatorException error) {
    // printFormatted leaves the line open so that the pid suffix or a lone period completes it.
    // The error text and then reportKillFailed follow, so this report ends with SHUTDOWN FAILED.
    output.printFormatted("Error shutting down %s", describeProcess(false));
    if (pid > 0) {
      output.printLine(" (pid %s).", pid);
    }
    else {
      output.printLine(".");
    }
    output.printLine(error.getMessage());
    reportKillFailed(pid);
  }

  @Override
  public void reportTimeout(int pid) {
    output.printLine("Timeout exceeded shutting down %s (pid %s).", describeProcess(false), pid);
    if (forceOnTimeout) {
      output.printLine("  Will force shutdown.");
    }
  }

  @Override
  public void reportKilled(int pid) {
    output.printLine("%s (pid %s) has been KILLED.", describeProcess(true), pid);
    output.printNewline();
    output.printLine("SHUTDOWN SUCCESSFUL");
  }

  @Override
  public void reportKillFailed(int pid) {
    if (pid > 0) {
      output.printLine("%s (pid %s) has NOT been killed.", describeProcess(true), pid);
    }
    else {
      output.printLine("%s has NOT been killed.", describeProcess(true));
    }
    output.printLine("Use OS command or Task Manager to kill %s (pid %s) if necessary.", describeProcess(false), pid);
    output.printNewline();
    output.printLine("SHUTDOWN FAILED");
    // Only when stopOnExit is false does a blank line close the report.
    if (!stopOnExit) {
      output.printNewline();
    }
  }

  @Override
  public void reportExiting(int pid) {
    output.printLine("%s (pid %s) has received shutdown request and will exit NOW.", describeProcess(true), pid);
    output.printNewline();
    output.printLine("SHUTDOWN SUCCESSFUL");
  }

  @Override
  public void reportNothing() {
  }

}
