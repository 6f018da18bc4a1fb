package org.tmatesoft.translator.chook;

import java.util.Comparator;

class GitSessions$3 implements Comparator<com.miratra.svngitkit.core.c.k> {
   final GitSessions owner;

   GitSessions$3(GitSessions owner) {
      this.owner = owner;
   }

   public int compareValues(com.miratra.svngitkit.core.c.k first, com.miratra.svngitkit.core.c.k second) {
      // The difference of the two long values is narrowed to int, so the sign is only reliable
      // while the values stay within int range of each other.
      return (int)(first.b() - second.b());
   }

   @Override
   public int compare(com.miratra.svngitkit.core.c.k first, com.miratra.svngitkit.core.c.k second) {
      return compareValues(first, second);
   }
}
