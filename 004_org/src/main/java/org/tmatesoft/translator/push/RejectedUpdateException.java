/*
 * Reports refused non-fast-forward ref updates in its message and keeps each refused ref's before
 * and after change for callers through getChanges.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.error.GitKitException2;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class RejectedUpdateException extends GitKitException2 {

  private final Map<Ref2, RefChange> changes;

  /**
   * The LinkedHashMap keeps the iteration order of rejectedRefs. Refs with no entry among the
   * modifications are dropped, so the map and message can list fewer refs than the set holds.
   */
  private static Map<Ref2, RefChange> collectChanges(Set<Ref2> rejectedRefs, RefChanges refChanges) {
    Map<Ref2,RefChange> changes = new LinkedHashMap<Ref2, RefChange>();
    for (Ref2 ref2 : rejectedRefs) {
      RefChange refChange = refChanges.getModifications().get(ref2);
      if (refChange != null) {
        changes.put(ref2, refChange);
      }
    }
    return changes;
  }

  public RejectedUpdateException(Set<Ref2> rejectedRefs, RefChanges refChanges) {
    this(collectChanges(rejectedRefs, refChanges));
  }

  public RejectedUpdateException(Map<Ref2, RefChange> changes) {
    super(buildMessage(changes));
    this.changes = changes;
  }

  private static String buildMessage(Map<Ref2, RefChange> changes) {
    StringBuilder sb = new StringBuilder();

    // Each line is the ref, then its before and after values separated by spaces; an empty map
    // yields only this header.
    sb.append("Rejected non-fast-forward update for the following refs:");
    for (Map.Entry<Ref2, RefChange> entry : changes.entrySet()) {
      final Ref2 ref2 = entry.getKey();
      final RefChange change = entry.getValue();

      sb.append("\n  ");
      sb.append(ref2.getRef());
      sb.append(" ").append(change.getBefore());
      sb.append(" ").append(change.getAfter());
    }

    return sb.toString();
  }

  public Map<Ref2, RefChange> getChanges() {
    return changes;
  }

}
