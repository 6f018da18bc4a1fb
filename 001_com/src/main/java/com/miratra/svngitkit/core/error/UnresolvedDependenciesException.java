/*
 * Reports the refs a merge commit depends on that are not included, naming each one in the message
 * and keeping the collection for getBranches.
 */
package com.miratra.svngitkit.core.error;

import com.miratra.svngitkit.core.fetch.RefSkip;

import java.util.Collection;

public class UnresolvedDependenciesException extends GitKitException2
{
   private final Collection<RefSkip> branches;

   public UnresolvedDependenciesException(Collection<RefSkip> branches)
   {
      super(buildMessage(branches));
      // Stored as passed, so later changes to the collection show through getBranches but not in
      // the message, which was already built.
      this.branches = branches;
   }

   public Collection<RefSkip> getBranches()
   {
      return branches;
   }

   private static String buildMessage(Collection<RefSkip> branches)
   {
      final StringBuilder sb = new StringBuilder();
      sb.append("Merge commit depends on other branches which have not been included for this dcommit: ");
      // Each ref is followed by a space, so the message ends with one; an empty collection leaves
      // only the fixed text.
      for (RefSkip branch : branches)
      {
         sb.append(branch.getRef()).append(' ');
      }

      return sb.toString();
   }
}
