/*
 * Gives PropertyHandler subclasses empty default callbacks. Most are final no-ops, but onFileAdded
 * and loadDirectory can be overridden, as SymlinkHandler does. transformNode hands back the
 * content stream it was given.
 */
package com.miratra.svngitkit.core.internal.attributes.special;

import com.miratra.svngitkit.core.internal.attributes2.NodeEntry;
import com.miratra.svngitkit.core.internal.editor.ContentStream;

/**
 * Base for handlers that are only interested in a few of the callbacks;
 * the other callbacks do nothing.
 */
public abstract class AbstractDefaultHandler extends PropertyHandler {
    @Override
    public final void leaveDirectory(NodeEntry dir, String path) {
    }

    @Override
    public final void resetDirectory(NodeEntry parent, String path) {
    }

    @Override
    public final void removePath(NodeEntry file_node, String path) {
    }

    @Override
    public final void setDirty(boolean fetch_content) {
    }

    @Override
    public void onFileAdded(NodeEntry file_node, String path) {
    }

    @Override
    public final ContentStream transformNode(NodeEntry parent, String path, ContentStream handler) {
        // Returns the same stream, so node content passes through unchanged.
        return handler;
    }

    @Override
    public void loadDirectory(NodeEntry result, String path, boolean is_add) {
    }
}
