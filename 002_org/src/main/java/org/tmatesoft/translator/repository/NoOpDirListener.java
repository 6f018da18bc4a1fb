/*
 * Backs LayoutUpdateListener.NONE. Both layout callbacks do nothing.
 */
package org.tmatesoft.translator.repository;

import java.util.List;

final class NoOpDirListener implements LayoutUpdateListener {

    @Override
    public void gitLayoutUpdated(String path, List list) {
    }

    @Override
    public void svnLayoutUpdated(String path, List list) {
    }
}
