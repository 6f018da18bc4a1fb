/*
 * Adapts a DeltaEditor to SVNKit's ISVNEditor by forwarding every callback to the delegate inside
 * a try block. Any exception is routed to handleError, which rethrows it as an SVNException. A
 * CancelledException becomes an SVNCancelException with the CANCELLED code, so callers can tell a
 * cancel from a failure; everything else is reported with the UNKNOWN code. addDir and addFile
 * also normalize a non-null copy-from path before forwarding it.
 */
package com.miratra.svngitkit.core.internal.filter;

import lombok.SneakyThrows;
import com.miratra.svngitkit.core.error.CancelledException;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.io.IOException;
import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.wc.SVNErrorManager;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;
import org.tmatesoft.svn.util.SVNLogType;

public class ErrorTrappingEditor implements ISVNEditor {
  /**
   * Receives each call unchanged apart from the copy-from normalization in addDir and addFile.
   */
  private final DeltaEditor delegate;

  public ErrorTrappingEditor(DeltaEditor delegate) {
    this.delegate = delegate;
  }

  @Override
  public void targetRevision(long l) {
    try {
      delegate.targetRevision(l);
    } catch (Exception e) {
      handleError(e);
    }
  }

  @Override
  public void openRoot(long l) {
    try {
      delegate.openRoot(l);
    } catch (Exception e) {
      handleError(e);
    }
  }

  @Override
  public void deleteEntry(String s, long l) {
    try {
      delegate.deleteEntry(s, l);
    } catch (Exception e) {
      handleError(e);
    }
  }

  @Override
  public void absentDir(String s) {
    try {
      delegate.absentDir(s);
    } catch (Exception e) {
      handleError(e);
    }
  }

  @Override
  public void absentFile(String s) {
    try {
      delegate.absentFile(s);
    } catch (Exception e) {
      handleError(e);
    }
  }

  @Override
  public void addDir(String s, String copyFrom, long l) {
    // Only a real copy source is normalized; null means an add without history and is forwarded as
    // null.
    if (copyFrom != null) copyFrom = PathUtils.stripLeadingSlash(copyFrom);
    try {
      delegate.addDir(s, copyFrom, l);
    } catch (Exception e) {
      handleError(e);
    }
  }

  @Override
  public void openDir(String s, long l) {
    try {
      delegate.openDir(s, l);
    } catch (Exception e) {
      handleError(e);
    }
  }

  @Override
  public void changeDirProperty(String s, SVNPropertyValue value) {
    try {
      delegate.changeDirProperty(s, value);
    } catch (Exception e) {
      handleError(e);
    }
  }

  @Override
  public void closeDir() {
    try {
      delegate.closeDir();
    } catch (Exception e) {
      handleError(e);
    }
  }

  @Override
  public void addFile(String s, String copyFrom, long l) {
    // Same copy-source handling as addDir, so files and directories reach the delegate in one path
    // form.
    if (copyFrom != null) copyFrom = PathUtils.stripLeadingSlash(copyFrom);
    try {
      delegate.addFile(s, copyFrom, l);
    } catch (Exception e) {
      handleError(e);
    }
  }

  @Override
  public void openFile(String s, long l) {
    try {
      delegate.openFile(s, l);
    } catch (Exception e) {
      handleError(e);
    }
  }

  @Override
  public void changeFileProperty(String s, String s1, SVNPropertyValue svnPropertyValue) {
    try {
      delegate.changeFileProperty(s, s1, svnPropertyValue);
    } catch (Exception e) {
      handleError(e);
    }
  }

  @Override
  public void closeFile(String s, String s1) {
    try {
      delegate.closeFile(s, s1);
    } catch (Exception e) {
      handleError(e);
    }
  }

  @Override
  public SVNCommitInfo closeEdit() {
    try {
      // On success the delegate's commit info is returned as is.
      return delegate.closeEdit();
    } catch (Exception e) {
      handleError(e);
    }
    // Required only by the compiler, which cannot see that handleError always throws, so this
    // return is never reached.
    return null;
  }

  @Override
  public void abortEdit() {
    try {
      delegate.abortEdit();
    } catch (Exception e) {
      handleError(e);
    }
  }

  @Override
  public void applyTextDelta(String s, String s1) {
    try {
      delegate.applyTextDelta(s, s1);
    } catch (Exception e) {
      handleError(e);
    }
  }

  @Override
  public OutputStream textDeltaChunk(String s, SVNDiffWindow svnDiffWindow) {
    try {
      // On success the delegate's stream is returned unchanged.
      return delegate.textDeltaChunk(s, svnDiffWindow);
    } catch (Exception e) {
      handleError(e);
    }
    // Never reached for the same reason as in closeEdit: handleError always throws.
    return null;
  }

  @Override
  public void textDeltaEnd(String s) {
    try {
      delegate.textDeltaEnd(s);
    } catch (Exception e) {
      handleError(e);
    }
  }

  @SneakyThrows
  protected void handleError(Exception e) {
    if (e instanceof CancelledException) {
      // The cancellation is checked first so it keeps the CANCELLED code instead of falling
      // through to the generic UNKNOWN error below.
      throw new SVNCancelException(SVNErrorMessage.create(SVNErrorCode.CANCELLED, e));
    }
    // SVNErrorManager.error always throws. The exception is passed both inside the message and as
    // the cause, so its stack trace is kept.
    SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, e), e, SVNLogType.DEFAULT);
  }
}
