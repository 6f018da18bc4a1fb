package org.tmatesoft.translator.chook;

import java.util.Comparator;

import org.tmatesoft.translator.push.Ref2;

class GitSessions$2 implements Comparator<Ref2> {
   final GitSessions owner;

   GitSessions$2(GitSessions owner) {
      this.owner = owner;
   }

   /**
    * Orders by kind first, then by the id's string form, so refs of equal kind get a stable,
    * deterministic order.
    */
   public int compareRefs(Ref2 first, Ref2 second) {
      int res = first.getKind().compareTo(second.getKind());
      if (res != 0) {
         return res;
      }
      return first.getId().toString().compareTo(second.getId().toString());
   }

   @Override
   public int compare(Ref2 first, Ref2 second) {
      return compareRefs(first, second);
   }
}
