/*
 * Receives walked repository paths through addPath; LayoutCollector implements it.
 */
package org.tmatesoft.translator.chook;

import org.jetbrains.annotations.NotNull;

interface PathVisitor {
    void addPath(@NotNull String path);

    void finish();
}
