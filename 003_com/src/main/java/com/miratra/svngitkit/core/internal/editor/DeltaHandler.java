package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.error.CancelledException;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.io.OutputStream;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.wc.SVNErrorManager;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;
import org.tmatesoft.svn.util.SVNLogType;

/**
 * Hands the calls of an svn editor drive on to an SvnEditor. Whatever the delegate throws comes
 * back as an svn error: a cancellation as CANCELLED, anything else as UNKNOWN with the cause.
 */
public class DeltaHandler implements ISVNEditor {
	private final SvnEditor delegate;

	public DeltaHandler(SvnEditor delegate) {
		this.delegate = delegate;
	}

	@Override
	public void targetRevision(long revision) {
		try {
			delegate.targetRevision(revision);
		} catch (Exception e) {
			// handleError always throws, so no call returns normally after an error from the
			// delegate.
			handleError(e);
		}
	}

	@Override
	public void openRoot(long revision) {
		try {
			delegate.openRoot(revision);
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
	public void deleteEntry(String path, long revision) {
		try {
			delegate.deleteEntry(path, revision);
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
	public void absentDir(String path) {
		try {
			delegate.absentDir(path);
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
	public void absentFile(String path) {
		try {
			delegate.absentFile(path);
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
	public void addDir(String path, String copyFromPath, long copyFromRevision) {
		// Only the copy source loses its leading slash, in addFile too.
		if (copyFromPath != null) copyFromPath = PathUtils.stripLeadingSlash(copyFromPath);
		try {
			delegate.addDir(path, copyFromPath, copyFromRevision);
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
	public void openDir(String path, long revision) {
		try {
			delegate.openDir(path, revision);
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
	public void changeDirProperty(String name, SVNPropertyValue value) {
		try {
			delegate.changeDirProperty(name, value);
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
	public void addFile(String path, String copyFromPath, long copyFromRevision) {
		if (copyFromPath != null) copyFromPath = PathUtils.stripLeadingSlash(copyFromPath);
		try {
			delegate.addFile(path, copyFromPath, copyFromRevision);
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
	public void openFile(String path, long revision) {
		try {
			delegate.openFile(path, revision);
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
	public void changeFileProperty(String path, String name, SVNPropertyValue value) {
		try {
			delegate.changeFileProperty(path, name, value);
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
	public void closeFile(String path, String textChecksum) {
		try {
			delegate.closeFile(path, textChecksum);
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
	public SVNCommitInfo closeEdit() {
		try {
			return delegate.closeEdit();
		} catch (Exception e) {
			handleError(e);
		}
		// This is reached only to satisfy the compiler, because handleError throws.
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
	public void applyTextDelta(String path, String baseChecksum) {
		try {
			delegate.applyTextDelta(path, baseChecksum);
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
	public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
		try {
			return delegate.textDeltaChunk(path, diffWindow);
		} catch (Exception e) {
			handleError(e);
		}
		return null;
	}

	@Override
	public void textDeltaEnd(String path) {
		try {
			delegate.textDeltaEnd(path);
		} catch (Exception e) {
			handleError(e);
		}
	}

	@SneakyThrows
	protected void handleError(Exception e) {
		if (e instanceof CancelledException) {
			// A cancellation is not wrapped as UNKNOWN, so callers can tell it apart by its type.
			throw new SVNCancelException(SVNErrorMessage.create(SVNErrorCode.CANCELLED, e));
		}
		// The cause is passed along, which keeps the delegate's stack trace.
		SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, e), e, SVNLogType.DEFAULT);
	}
}
