package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.model.GitRef;

import java.io.File;
import java.util.Collection;

/** Receives progress, per-file and batch notifications. */
public interface ChangeListener {

    /**
     * Shared instance for callers that need no notifications.
     */
    ChangeListener NONE = new NoOpChangeListener();

    void onProgress(int percent) ;

    void onFile(int numberInBatch, GitRef entry, File file);

    void onBatch(Collection files);

}
