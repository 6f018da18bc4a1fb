/*
 * FileProcessor whose processFile reports that the lock on the target's base directory could not
 * be obtained, as shutdown error -1 to the error listener, then signals completion; process does
 * nothing.
 */
package org.tmatesoft.translator.repository;

import java.io.File;

import org.tmatesoft.translator.command.ErrorListener;
import org.tmatesoft.translator.daemon.RepoDir;
import org.tmatesoft.translator.process.DaemonFile;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.util.PlatformSupport;
import org.tmatesoft.translator.util.TranslatorException;

class RepositoryLockListener implements FileProcessor {
  final ErrorListener reporter;
  final RepoDir target;
  final AbstractRepository owner;
  
  RepositoryLockListener(AbstractRepository sink, ErrorListener listener, RepoDir file) {
    owner = sink;
    reporter = listener;
    target = file;
  }

  public void process(File file, DaemonInfo process, DaemonFile message, PlatformSupport util) {
    
  }

  public void processFile(File file, PlatformSupport util) {
    // With no reporter, the call has no effect.
    if (reporter != null) {
      reporter.onShutdownError(-1, TranslatorException.of("Failed to obtain lock on '%s' file.", target.getBaseDirectory()));
      reporter.onComplete();
    }
  }
}
