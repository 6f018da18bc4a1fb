/*
 * Checks that each visited node is of the expected kind, then calls the matching editor method
 * directly with the node's path and the given copy source, revision or checksum. Every add and
 * open visit returns false. Apart from that return value it matches NeverDescendVisitor, and
 * unlike DefaultVisitor it never hands control to the node.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.internal.Log;

final class AlwaysDescendVisitor implements NodeVisitor {

    /**
     * Copy source path and revision go to the editor as given, so a plain add and a copy reach it
     * by the same call.
     */
    @Override
    public boolean visitAddDir(SvnEditor editor, EditNode node, String copyFromPath, long copyFromRevision) {
        Log.check(node.isDirectory(), node.getPath() + " is not a directory");
        editor.addDir(node.getPath(), copyFromPath, copyFromRevision);
        return false;
    }

    @Override
    public boolean visitOpenDir(SvnEditor editor, EditNode node, long revision) {
        Log.check(node.isDirectory(), node.getPath() + " is not a directory");
        editor.openDir(node.getPath(), revision);
        return false;
    }

    @Override
    public void visitCloseDir(SvnEditor editor, EditNode node) {
        Log.check(node.isDirectory(), node.getPath() + " is not a directory");
        editor.closeDir();
    }

    /**
     * Files are checked with isFile rather than with the negation of isDirectory, so a node that
     * reports neither kind fails here too.
     */
    @Override
    public boolean visitAddFile(SvnEditor editor, EditNode node, String copyFromPath, long copyFromRevision) {
        Log.check(node.isFile(), node.getPath() + " is not a file");
        editor.addFile(node.getPath(), copyFromPath, copyFromRevision);
        return false;
    }

    @Override
    public boolean visitOpenFile(SvnEditor editor, EditNode node, long revision) {
        Log.check(node.isFile(), node.getPath() + " is not a file");
        editor.openFile(node.getPath(), revision);
        return false;
    }

    @Override
    public void visitCloseFile(SvnEditor editor, EditNode node, String textChecksum) {
        Log.check(node.isFile(), node.getPath() + " is not a file");
        editor.closeFile(node.getPath(), textChecksum);
    }

}
