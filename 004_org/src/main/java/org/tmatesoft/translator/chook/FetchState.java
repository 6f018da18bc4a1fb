/*
 * Snapshot of two revision numbers, the last one and the fetched one, plus the layout changes
 * gathered with them. It reports whether the last revision is ahead of the fetched one and by how
 * much.
 */
package org.tmatesoft.translator.chook;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.repository.SvnLayoutChange;

public class FetchState {
   final long lastRevision;
   final long fetchedRevision;
   private final List<SvnLayoutChange> entries;

   public FetchState(long lastRevision, long fetchedRevision, List<SvnLayoutChange> entries) {
      this.lastRevision = lastRevision;
      this.fetchedRevision = fetchedRevision;
      this.entries = entries;
   }

   public boolean isNewer() {
      // A last revision of 0 means there is nothing to compare, so the result is false. Otherwise
      // last=10, fetched=7 gives true, and equal values give false.
      if (this.lastRevision == 0L) {
         return false;
      } else {
         return this.lastRevision > this.fetchedRevision;
      }
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("<fetched=").append(this.fetchedRevision);
      sb.append("; last=").append(this.lastRevision);
      sb.append('>');
      return sb.toString();
   }

   @NotNull
   public List<SvnLayoutChange> getEntries() {
      return this.entries;
   }

   public long getLastRevision() {
      return this.lastRevision;
   }

   public long getFetchedRevision() {
      return this.fetchedRevision;
   }

   public long getLag() {
      // The distance is absolute, so order does not matter: last=5, fetched=8 gives 3, the same as
      // last=8, fetched=5.
      return Math.abs(this.lastRevision - this.fetchedRevision);
   }
}
