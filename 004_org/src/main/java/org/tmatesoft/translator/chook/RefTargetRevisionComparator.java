/*
 * Orders ref targets by revision number, lowest first.
 */
package org.tmatesoft.translator.chook;

import java.util.Comparator;

class RefTargetRevisionComparator implements Comparator<com.miratra.svngitkit.core.fetch.RefTarget> {
   final org.tmatesoft.translator.hook2.TranslationLocation owner;

   RefTargetRevisionComparator(org.tmatesoft.translator.hook2.TranslationLocation owner) {
      this.owner = owner;
   }

   public int compareValues(com.miratra.svngitkit.core.fetch.RefTarget first, com.miratra.svngitkit.core.fetch.RefTarget second) {
      // The sign of the difference decides the order. Revisions 12 and 5 give 7, so the target at
      // 12 sorts after the one at 5. Equal revisions give 0.
      return (int)(first.getRevision() - second.getRevision());
   }

   @Override
   public int compare(com.miratra.svngitkit.core.fetch.RefTarget first, com.miratra.svngitkit.core.fetch.RefTarget second) {
      return compareValues(first, second);
   }
}
