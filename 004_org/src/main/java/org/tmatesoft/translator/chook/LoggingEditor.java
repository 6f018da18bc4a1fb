/*
 * Wraps an SVNKit ISVNEditor, logs each editor callback with its arguments through Log2, then
 * forwards the same call, so a sequence of edit operations can be traced in the log. The delegate
 * may be null. In that case each call is only logged: the void methods do nothing more, and
 * textDeltaChunk and closeEdit return null. Each method writes its log line before delegating, so
 * a delegate that throws still leaves a record of the failing call. Calls are forwarded in the
 * order received, and the wrapper does no checking of the editor protocol's nesting.
 */
package org.tmatesoft.translator.chook;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;
import org.tmatesoft.translator.logging.Log2;

public class LoggingEditor implements ISVNEditor {

    /**
     * May be null; every method checks it before forwarding.
     */
    private ISVNEditor delegate;

    public LoggingEditor(ISVNEditor delegate) {
        this.delegate = delegate;
    }

    @Override
    public void applyTextDelta(String path, String baseChecksum) {
        // Only the path and the base checksum are logged, not any delta content.
        Log2.getInstance().logFormatted("applyTextDelta(%s, %s)", path, baseChecksum);
        if (delegate != null) {
            delegate.applyTextDelta(path, baseChecksum);
        }
    }

    @Override
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
        // Only the path is logged; the contents of the diff window do not appear in the log.
        Log2.getInstance().logFormatted("textDeltaChunk(%s)", path);
        if (delegate != null) {
            return delegate.textDeltaChunk(path, diffWindow);
        }
        // With no delegate there is no stream to receive the delta, so null is returned and
        // callers must handle it.
        return null;
    }

    @Override
    public void textDeltaEnd(String path) {
        Log2.getInstance().logFormatted("textDeltaEnd(%s)", path);
        if (delegate != null) {
            delegate.textDeltaEnd(path);
        }
    }

    @Override
    public void targetRevision(long revision) {
        // The long revision is formatted in decimal, so revision 42 logs as targetRevision(42).
        Log2.getInstance().logFormatted("targetRevision(%s)", revision);
        if (delegate != null) {
            delegate.targetRevision(revision);
        }
    }

    @Override
    public void openRoot(long revision) {
        Log2.getInstance().logFormatted("openRoot(%s)", revision);
        if (delegate != null) {
            delegate.openRoot(revision);
        }
    }

    @Override
    public void deleteEntry(String path, long revision) {
        Log2.getInstance().logFormatted("deleteEntry(%s, %s)", path, revision);
        if (delegate != null) {
            delegate.deleteEntry(path, revision);
        }
    }

    @Override
    public void absentDir(String path) {
        Log2.getInstance().logFormatted("absentDir(%s)", path);
        if (delegate != null) {
            delegate.absentDir(path);
        }
    }

    @Override
    public void absentFile(String path) {
        Log2.getInstance().logFormatted("absentFile(%s)", path);
        if (delegate != null) {
            delegate.absentFile(path);
        }
    }

    @Override
    public void addDir(String path, String copyFromPath, long copyFromRevision) {
        // A null copyFromPath is printed by %s as the word null next to the copy revision.
        Log2.getInstance().logFormatted("addDir(%s, %s, %s)", path, copyFromPath, copyFromRevision);
        if (delegate != null) {
            delegate.addDir(path, copyFromPath, copyFromRevision);
        }
    }

    @Override
    public void openDir(String path, long revision) {
        Log2.getInstance().logFormatted("openDir(%s, %s)", path, revision);
        if (delegate != null) {
            delegate.openDir(path, revision);
        }
    }

    @Override
    public void changeDirProperty(String name, SVNPropertyValue value) {
        // The property value is logged through its toString, so how readable it is depends on
        // SVNPropertyValue.
        Log2.getInstance().logFormatted("changeDirProperty(%s, %s)", name, value);
        if (delegate != null) {
            delegate.changeDirProperty(name, value);
        }
    }

    @Override
    public void closeDir() {
        // closeDir takes no path, so this line does not say which directory closed; match it
        // against the preceding openDir or addDir lines.
        Log2.getInstance().info("closeDir()");
        if (delegate != null) {
            delegate.closeDir();
        }
    }

    @Override
    public void addFile(String path, String copyFromPath, long copyFromRevision) {
        Log2.getInstance().logFormatted("addFile(%s, %s, %s)", path, copyFromPath, copyFromRevision);
        if (delegate != null) {
            delegate.addFile(path, copyFromPath, copyFromRevision);
        }
    }

    @Override
    public void openFile(String path, long revision) {
        Log2.getInstance().logFormatted("openFile(%s, %s)", path, revision);
        if (delegate != null) {
            delegate.openFile(path, revision);
        }
    }

    @Override
    public void changeFileProperty(String path, String name, SVNPropertyValue value) {
        Log2.getInstance().logFormatted("changeFileProperty(%s, %s, %s)", path, name, value);
        if (delegate != null) {
            delegate.changeFileProperty(path, name, value);
        }
    }

    @Override
    public void closeFile(String path, String textChecksum) {
        Log2.getInstance().logFormatted("closeFile(%s, %s)", path, textChecksum);
        if (delegate != null) {
            delegate.closeFile(path, textChecksum);
        }
    }

    @Override
    public SVNCommitInfo closeEdit() {
        Log2.getInstance().info("closeEdit");
        if (delegate != null) {
            return delegate.closeEdit();
        }
        // Nothing was forwarded, so there is no commit info to return.
        return null;
    }

    @Override
    public void abortEdit() {
        // Logged before delegating, so an abort appears in the log even if the delegate's
        // abortEdit throws.
        Log2.getInstance().info("abortEdit()");
        if (delegate != null) {
            delegate.abortEdit();
        }
    }
}
