/*
 * Lets each visited node drive the editor itself after the same kind checks as the other visitors:
 * add and open visits call the node's replay and return true, and close visits call the node's
 * close.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.internal.Log;

final class DefaultVisitor implements NodeVisitor {

    /**
     * Adds replay with revision -1 while opens pass on their revision; copyFromPath and
     * copyFromRevision are not used.
     */
    @Override
    public boolean visitAddDir(SvnEditor editor, EditNode node, String copyFromPath, long copyFromRevision) {
        Log.check(node.isDirectory(), node.getPath() + " is not a directory");
        node.replay(editor, -1);
        return true;
    }

    @Override
    public boolean visitOpenDir(SvnEditor editor, EditNode node, long revision) {
        Log.check(node.isDirectory(), node.getPath() + " is not a directory");
        node.replay(editor, revision);
        return true;
    }

    /**
     * Directories close with a null checksum; only file closes pass a real checksum to the node.
     */
    @Override
    public void visitCloseDir(SvnEditor editor, EditNode node) {
        Log.check(node.isDirectory(), node.getPath() + " is not a directory");
        node.close(editor, null);
    }

    @Override
    public boolean visitAddFile(SvnEditor editor, EditNode node, String copyFromPath, long copyFromRevision) {
        Log.check(node.isFile(), node.getPath() + " is not a file");
        node.replay(editor, -1);
        return true;
    }

    @Override
    public boolean visitOpenFile(SvnEditor editor, EditNode node, long revision) {
        Log.check(node.isFile(), node.getPath() + " is not a file");
        node.replay(editor, revision);
        return true;
    }

    @Override
    public void visitCloseFile(SvnEditor editor, EditNode node, String textChecksum) {
        Log.check(node.isFile(), node.getPath() + " is not a file");
        node.close(editor, textChecksum);
    }

}
