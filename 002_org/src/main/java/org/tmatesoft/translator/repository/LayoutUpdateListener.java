/*
 * Callback pair for Git-side and SVN-side layout updates of a path. NONE ignores both.
 */
package org.tmatesoft.translator.repository;

import java.util.List;

public interface LayoutUpdateListener {

    LayoutUpdateListener NONE = new NoOpDirListener();

    void gitLayoutUpdated(String path, List list);
    void svnLayoutUpdated(String path, List list);
}
