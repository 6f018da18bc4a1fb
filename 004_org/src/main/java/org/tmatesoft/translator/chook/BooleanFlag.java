/*
 * Immutable holder for one boolean value, with a shared instance that holds true.
 */
package org.tmatesoft.translator.chook;

public class BooleanFlag {
   public static final BooleanFlag TRUE = new BooleanFlag(true);
   private final boolean value;

   public BooleanFlag(boolean value) {
      this.value = value;
   }

   public boolean getValue() {
      return this.value;
   }
}
