package org.tmatesoft.translator.chook;

import org.jetbrains.annotations.NotNull;

/* package */
final class NoOpProgressListener implements ProgressListener {

    /**
     * All three callbacks are empty. This class backs ProgressListener.NONE.
     */
    @Override
    public void onProgress(long current, long total) {

    }

    @Override
    public void onStart(@NotNull ProgressEvent event) {

    }

    @Override
    public void onFinish(@NotNull StateEvent event) {

    }
}
