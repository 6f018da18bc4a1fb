package org.tmatesoft.translator.graph;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Thrown by PushProcessor in REJECT mode when some refs would be updated in a non-fast-forward way;
 * it carries the modification of each such ref.
 */
public class NonFastForwardException extends RuntimeException {

  private final Map<RefKey, ReferenceModification> rejectedUpdates;

  public NonFastForwardException(Set<RefKey> refs, ReferenceDiff diff) {
    super("Non-fast-forward updates of " + refs);
    // LinkedHashMap keeps the refs in the order the given set iterates them.
    rejectedUpdates = new LinkedHashMap<RefKey, ReferenceModification>();
    for (Iterator<RefKey> it = refs.iterator(); it.hasNext(); ) {
      final RefKey key = it.next();
      // The cast relies on every listed ref having a ReferenceModification in the diff.
      rejectedUpdates.put(key, (ReferenceModification) diff.getModifications().get(key));
    }
  }

  public Map<RefKey, ReferenceModification> getRejectedUpdates() {
    // Returns the map itself, so changes made by callers show in later calls.
    return rejectedUpdates;
  }
}
