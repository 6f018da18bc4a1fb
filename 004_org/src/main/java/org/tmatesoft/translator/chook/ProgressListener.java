package org.tmatesoft.translator.chook;

import org.jetbrains.annotations.NotNull;

public interface ProgressListener {

    /**
     * Shared listener that ignores progress. Pass it instead of null.
     */
    ProgressListener NONE = new NoOpProgressListener();

    void onProgress(long current, long total);

    void onStart(@NotNull ProgressEvent event);

    void onFinish(@NotNull StateEvent event);
}
