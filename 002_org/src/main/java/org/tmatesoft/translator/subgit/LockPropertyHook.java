/*
 * Marks directories in a commit with one fixed property, whose name is the product name from
 * Version followed by ":lock" and whose value is the null given by LOCK_HOOK. Of the callbacks,
 * only onAddDirectory and onCopyDirectory act, each calling changeDirProperty on the editor it
 * receives. onRefUpdated reaches that same step by delegating to onAddDirectory, while
 * onTagCreated and onTagDeleted delegate to callbacks with empty bodies. shouldProcess returns
 * true for every editor, and the shared instance holds no state beyond its two final fields.
 */
package org.tmatesoft.translator.subgit;

import com.miratra.svngitkit.core.fetch.RefChangeListener;
import com.miratra.svngitkit.core.internal.filter.DeltaEditor;

import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.translator.util.Version;

class LockPropertyHook implements RefChangeListener {

    /**
     * The one instance, used by RepositorySync.createSyncOptions for both server and local
     * commits; the constructor is private, so no other name or value is ever built.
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

    public void onOpenRoot(DeltaEditor editor, String path) {
    }

    public void onAddDirectory(DeltaEditor editor, String path) {
        editor.changeDirProperty(propertyName, propertyValue);
    }

    public void onOpenDirectory(DeltaEditor editor, String path) {
    }

    public void onCopyDirectory(DeltaEditor editor, String path) {
        editor.changeDirProperty(propertyName, propertyValue);
    }

    public void onDeleteEntry(DeltaEditor editor, String path) {
    }

    public void onAddFile(DeltaEditor editor, String path) {
    }

    public void onOpenFile(DeltaEditor editor, String path) {
    }

    public void onCloseDirectory(DeltaEditor editor, String path) {
    }

    // The notifications of the core commit editor (fetch.SvnCommitter): a directory it adds, plain
    // or as a copy, is announced by onRefUpdated once added; an existing target directory by
    // onTagCreated once opened, a deleted one by onTagDeleted.

    @Override
    public void onRefCreated(DeltaEditor editor, String path) {
    }

    @Override
    public void onRefUpdated(DeltaEditor editor, String path) {
        // Routes an added directory, plain or copied, to the step that sets the property.
        onAddDirectory(editor, path);
    }

    @Override
    public void onRefDeleted(DeltaEditor editor, String path) {
    }

    @Override
    public void onTagCreated(DeltaEditor editor, String path) {
        onOpenDirectory(editor, path);
    }

    @Override
    public void onTagUpdated(DeltaEditor editor, String path) {
    }

    @Override
    public void onTagDeleted(DeltaEditor editor, String path) {
        onDeleteEntry(editor, path);
    }

    @Override
    public void onNoteAdded(DeltaEditor editor, String path) {
    }

    @Override
    public void onNoteRemoved(DeltaEditor editor, String path) {
    }

    @Override
    public boolean shouldProcess(DeltaEditor editor) {
        return true;
    }
}
