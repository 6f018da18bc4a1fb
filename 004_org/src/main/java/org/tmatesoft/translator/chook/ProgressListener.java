/*
 * Receives progress as a current count out of a total, plus a start event and a finish event; NONE
 * ignores all three.
 */
package org.tmatesoft.translator.chook;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.hook2.MappingEvent;
import org.tmatesoft.translator.hook2.SkippedCommit;

public interface ProgressListener {

    ProgressListener NONE = new NoOpProgressListener();

    void onProgress(long current, long total);

    void onStart(@NotNull MappingEvent event);

    void onFinish(@NotNull SkippedCommit event);
}
