/*
 * Orders refs by kind first and then, within the same kind, by the text of the ref.
 */
package org.tmatesoft.translator.chook;

import java.util.Comparator;

import org.tmatesoft.translator.push.Ref2;

class RefKindComparator implements Comparator<Ref2> {
   final org.tmatesoft.translator.hook2.TranslationLocation owner;

   RefKindComparator(org.tmatesoft.translator.hook2.TranslationLocation owner) {
      this.owner = owner;
   }

   public int compareRefs(Ref2 first, Ref2 second) {
      int res = first.getKind().compareTo(second.getKind());
      if (res != 0) {
         return res;
      }
      // Plain string order breaks ties: two refs of one kind named b and a sort as a, then b.
      return first.getRef().toString().compareTo(second.getRef().toString());
   }

   @Override
   public int compare(Ref2 first, Ref2 second) {
      return compareRefs(first, second);
   }
}
