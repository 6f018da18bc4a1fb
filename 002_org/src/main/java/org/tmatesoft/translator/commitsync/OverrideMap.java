/*
 * Maps commit ids to metadata for CommitResolver to consult before its reader. get returns null
 * for any id that was not loaded.
 */
package org.tmatesoft.translator.commitsync;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.translator.graph.CommitMetadata;
import org.tmatesoft.translator.tailsearch.MutableTailNode;

class OverrideMap {

  private Map map;

  public OverrideMap() {
    this.map = Collections.emptyMap();
  }

  /**
   * Builds a fresh map from each MutableTailNode's revision to its repo and swaps it in whole. A
   * repeated revision keeps the last node seen.
   */
  public void load(Set additions) {
      final Map update = new HashMap(additions.size());
      for (Object addition : additions) {
        MutableTailNode repo = (MutableTailNode) addition;
        update.put(repo.getRevision(), repo.getRepo());
      }
      this.map = update;
  }

  public CommitMetadata get(CommitId commitId) {
    return (CommitMetadata) map.get(commitId);
  }
}
