/*
 * Implementation behind ChangeListener.NONE. It ignores progress, file and batch notifications for
 * callers that need no reporting.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.fetch.Ref2;

import java.io.File;
import java.util.Collection;

final class NoOpChangeListener implements ChangeListener {

    @Override
    public void onProgress(int percent) {
    }

    @Override
    public void onFile(int numberInBatch, Ref2 entry, File file) {
    }

    @Override
    public void onBatch(Collection files) {
    }
}
