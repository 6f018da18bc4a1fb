/*
 * Holds one held-back editor call with the arguments needed to repeat it, and replays that call
 * onto a given SvnEditor.
 */
package com.miratra.svngitkit.core.internal.editor;

import org.tmatesoft.svn.core.SVNPropertyValue;

class PendingOperation {

    private final boolean isFile;
    /**
     * Package-visible, like kind, so DeferredEditor can read them.
     */
    final String path;
    /**
     * Base revision for OPEN, copy-from revision for ADD, and unused for CHANGE_PROPERTY, where
     * DeferredEditor stores -1.
     */
    private final long revision;
    final EditOperation kind;
    private final String copyFromPath;
    private final String propertyName;
    private final SVNPropertyValue propertyValue;

    public PendingOperation(boolean isFile, String path, long revision, EditOperation kind, String copyFromPath, String propertyName, SVNPropertyValue propertyValue) {
        this.isFile = isFile;
        this.path = path;
        this.revision = revision;
        this.kind = kind;
        this.copyFromPath = copyFromPath;
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
    }

    /**
     * A directory property change replays without a path, so it lands on whatever directory the
     * editor has open and must follow its open or add; DeferredEditor creates such entries with
     * isFile false only.
     */
    public void replayTo(SvnEditor editor) {
        switch (kind) {
            case OPEN:
                if (isFile) {
                    editor.openFile(path, revision);
                } else {
                    editor.openDir(path, revision);
                }
                break;
            case ADD:
                if (isFile) {
                    editor.addFile(path, copyFromPath, revision);
                } else {
                    editor.addDir(path, copyFromPath, revision);
                }
                break;
            case CHANGE_PROPERTY:
                if (isFile) {
                    editor.changeFileProperty(path, propertyName, propertyValue);
                } else {
                    editor.changeDirProperty(propertyName, propertyValue);
                }
                break;
        }
    }
}
