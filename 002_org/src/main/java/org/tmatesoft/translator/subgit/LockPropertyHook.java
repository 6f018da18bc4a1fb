package org.tmatesoft.translator.subgit;

import com.miratra.svngitkit.core.api.EditorHook;
import com.miratra.svngitkit.core.internal.svn.CommitEditor;

import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.translator.util.Version;

/**
 * Sets the lock property to a null value on each added or copied directory in a commit; all other
 * editor callbacks do nothing.
 */
class LockPropertyHook implements EditorHook {

    /**
     * The property name is built from the application's property namespace with a ":lock" suffix.
     */
    public static final LockPropertyHook LOCK_HOOK = new LockPropertyHook(
        Version.getInstance().getName() + ":lock",
        null
    );

    private final String propertyName;
    private final SVNPropertyValue propertyValue;

    private LockPropertyHook(String propertyName, SVNPropertyValue propertyValue) {
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
    }

    public void onOpenRoot(CommitEditor editor, String path) {
    }

    public void onAddDirectory(CommitEditor editor, String path) {
        editor.changeDirProperty(propertyName, propertyValue);
    }

    public void onOpenDirectory(CommitEditor editor, String path) {
    }

    public void onCopyDirectory(CommitEditor editor, String path) {
        editor.changeDirProperty(propertyName, propertyValue);
    }

    public void onDeleteEntry(CommitEditor editor, String path) {
    }

    public void onAddFile(CommitEditor editor, String path) {
    }

    public void onOpenFile(CommitEditor editor, String path) {
    }

    public void onCloseDirectory(CommitEditor editor, String path) {
    }
}
