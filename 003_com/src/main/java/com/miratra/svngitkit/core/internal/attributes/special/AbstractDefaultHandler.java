package com.miratra.svngitkit.core.internal.attributes.special;

import com.miratra.svngitkit.core.internal.attributes2.NodeEntry;
import com.miratra.svngitkit.core.internal.editor.FileHandler;

/**
 * Base for handlers that are only interested in a few of the callbacks;
 * the other callbacks do nothing.
 */
public abstract class AbstractDefaultHandler extends TreeHandler {
    @Override
    public final void visitDirectory(NodeEntry dir, String path) {
    }

    @Override
    public final void deleteEntry(NodeEntry parent, String path) {
    }

    @Override
    public final void openFile(NodeEntry file_node, String path) {
    }

    @Override
    public final void setFetchContent(boolean fetch_content) {
    }

    @Override
    public void closeFile(NodeEntry file_node, String path) {
    }

    /**
     * Returns the handler unchanged, so file content passes through untouched.
     */
    @Override
    public final FileHandler wrapFileHandler(NodeEntry parent, String path, FileHandler handler) {
        return handler;
    }

    @Override
    public void openDirectory(NodeEntry result, String path, boolean is_add) {
    }
}
