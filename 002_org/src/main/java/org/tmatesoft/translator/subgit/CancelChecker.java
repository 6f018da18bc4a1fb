/*
 * Adapts SVNKit's cancellation polling to the task's cleaner. Each checkCancelled call runs the
 * owning task's cleanup, and a FormattedException raised there becomes an SVNCancelException with
 * code CANCELLED, which stops the running SVNKit operation.
 */
package org.tmatesoft.translator.subgit;

import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.translator.util.FormattedException;

class CancelChecker implements ISVNCanceller {
  final SvnRepositoryProvider owner;

  CancelChecker(SvnRepositoryProvider owner) {
    this.owner = owner;
  }

  public void checkCancelled() throws SVNCancelException {
    try {
      // the check may throw FormattedException without declaring it
      if (false) {
        throw (FormattedException) null;
      }
      // owner is the provider and owner.owner is its DirectoryUtil task.
      owner.owner.getCleaner().cleanup();
    } catch (FormattedException fe) {
      throw new SVNCancelException(SVNErrorMessage.create(SVNErrorCode.CANCELLED, fe));
    }
  }
}
