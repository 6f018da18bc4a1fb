/*
 * Pairs the ref index before an operation with the one after it, plus the conflict groups found,
 * and compares the two indexes.
 */
package org.tmatesoft.translator.chook;

import java.util.List;

import org.tmatesoft.translator.push.RefChanges;
import org.tmatesoft.translator.push.RefIndex;

public class RefChange {
   private final RefIndex before;
   private final RefIndex after;
   private final List<ConflictGroup> changes;

   public RefChange(RefIndex before, RefIndex after, List<ConflictGroup> changes) {
      this.before = before;
      this.after = after;
      this.changes = changes;
   }

   public RefIndex getBefore() {
      return this.before;
   }

   public RefIndex getAfter() {
      return this.after;
   }

   public List<ConflictGroup> getChanges() {
      return this.changes;
   }

   public boolean isChanged() {
      // Relies on RefIndex.equals. When more than a yes or no is needed, diff gives the detailed
      // differences through RefChanges.compare.
      return !this.before.equals(this.after);
   }

   public RefChanges diff() {
      return RefChanges.compare(this.before, this.after);
   }
}
