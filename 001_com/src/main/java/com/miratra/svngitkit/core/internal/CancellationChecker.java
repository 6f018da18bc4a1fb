/*
 * Adapts the program's CommitOption canceller to SVNKit's ISVNCanceller. Each checkCancelled call
 * polls it and turns a CancelledException into an SVNCancelException with error code CANCELLED,
 * keeping the original exception inside the error message.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.CancelledException;
import com.miratra.svngitkit.core.fetch.CommitOption;

import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;

public class CancellationChecker implements ISVNCanceller {
  private final CommitOption canceller;

  public CancellationChecker(CommitOption canceller) {
    this.canceller = canceller;
  }

  @Override
  public void checkCancelled() throws SVNCancelException {
    try {
      canceller.checkCancelled();
    } catch (CancelledException e) {
      SVNErrorMessage errorMessage = SVNErrorMessage.create(
          SVNErrorCode.CANCELLED,
          e
      );

      throw new SVNCancelException(errorMessage);
    }
  }
}
