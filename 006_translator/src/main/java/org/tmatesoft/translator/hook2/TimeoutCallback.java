/*
 * Handles both lock-callback cases by always throwing a TranslatorException whose message tells
 * the user how to proceed, so neither method returns normally. onProcessRunning names the running
 * process, its pid and the pid file to delete. onLockTimeout names the locked directory. Neither
 * method reads the options argument.
 */
package org.tmatesoft.translator.hook2;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;

final class TimeoutCallback implements ProcessLockCallback {
  @Override
  public void onProcessRunning(@NotNull File directory, @NotNull DaemonInfo info, @NotNull PidFile pidFile,
                               @NotNull Config2 options) throws TranslatorException {
    // The format arguments fill the three %s slots in order: the process name, the pid and the pid
    // file path.
    throw TranslatorException.create("Time out waiting for running '%s' process (pid = %s) to terminate.\n" +
        "\n" +
        "Please, terminate the process manually and then repeat the operation\n" +
        "or delete '%s' file to force operation to run.",
        Version.current().getProcessName(), info.getPid(), pidFile.getFile());
  }

  @Override
  public void onLockTimeout(@NotNull File directory, @NotNull Config2 options) throws TranslatorException {
    throw TranslatorException.create("Time out locking repository at '%s'.\n" +
        "\n" +
        "Please make sure that no other %s process is running now on this repository\n" +
        "and then repeat the operation.",
        directory, Version.current().getProcessName());
  }
}
