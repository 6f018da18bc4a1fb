/*
 * Receives create, update and delete events for refs and tags, and add and remove events for
 * notes. Each event carries the DeltaEditor in use and the affected path. shouldProcess lets an
 * implementation answer per editor. NOOP ignores every event and answers true for every editor.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.internal.filter.DeltaEditor;

public interface RefChangeListener {
  RefChangeListener NOOP = new RefChangeListener() {
    @Override
    public void onRefCreated(DeltaEditor editor, String pathAfter) {
    }

    @Override
    public void onRefUpdated(DeltaEditor editor, String pathAfter) {
    }

    @Override
    public void onRefDeleted(DeltaEditor editor, String pathBefore) {
    }

    @Override
    public void onTagCreated(DeltaEditor editor, String pathAfter) {
    }

    @Override
    public void onTagUpdated(DeltaEditor editor, String pathAfter) {
    }

    @Override
    public void onTagDeleted(DeltaEditor editor, String pathBefore) {
    }

    @Override
    public void onNoteRemoved(DeltaEditor editor, String pathBefore) {
    }

    @Override
    public void onNoteAdded(DeltaEditor editor, String pathAfter) {
    }

    @Override
    public boolean shouldProcess(DeltaEditor editor) {
      return true;
    }
  };

  void onRefCreated(DeltaEditor editor, String updatedPath);

  void onRefUpdated(DeltaEditor editor, String updatedPath);

  void onRefDeleted(DeltaEditor editor, String removedPath);

  void onTagCreated(DeltaEditor editor, String updatedPath);

  void onTagUpdated(DeltaEditor editor, String updatedPath);

  void onTagDeleted(DeltaEditor editor, String removedPath);

  void onNoteAdded(DeltaEditor editor, String updatedPath);

  void onNoteRemoved(DeltaEditor editor, String updatedPath);

  boolean shouldProcess(DeltaEditor editor);
}
