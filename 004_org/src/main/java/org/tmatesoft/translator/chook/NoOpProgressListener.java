/*
 * Package-private listener behind ProgressListener.NONE. Progress counts, start events and finish
 * events are all ignored, so callers holding NONE need no null checks.
 */
package org.tmatesoft.translator.chook;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.hook2.MappingEvent;
import org.tmatesoft.translator.hook2.SkippedCommit;

/* package */
final class NoOpProgressListener implements ProgressListener {

    @Override
    public void onProgress(long current, long total) {

    }

    @Override
    public void onStart(@NotNull MappingEvent event) {

    }

    @Override
    public void onFinish(@NotNull SkippedCommit event) {

    }
}
