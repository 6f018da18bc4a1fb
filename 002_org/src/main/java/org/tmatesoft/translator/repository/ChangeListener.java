/*
 * Callback contract for progress percentages, single-file notices and whole batches. NONE is a
 * shared instance whose methods do nothing.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.fetch.Ref2;

import java.io.File;
import java.util.Collection;

/** Receives progress, per-file and batch notifications. */
public interface ChangeListener {

    ChangeListener NONE = new NoOpChangeListener();

    void onProgress(int percent) ;

    void onFile(int numberInBatch, Ref2 entry, File file);

    void onBatch(Collection files);

}
