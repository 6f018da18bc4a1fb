/*
 * Identity resolver that delegates to another resolver and then rebuilds the returned identity in
 * a fixed time zone.
 */
package org.tmatesoft.translator.chook;

import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ZonedIdentResolver implements com.miratra.svngitkit.core.internal.authors.IdentityResolver {
   private final com.miratra.svngitkit.core.internal.authors.IdentityResolver delegate;
   private final String timeZoneId;

   ZonedIdentResolver(com.miratra.svngitkit.core.internal.authors.IdentityResolver delegate, String timeZoneId) {
      this.delegate = delegate;
      this.timeZoneId = timeZoneId;
   }

   @Override
   @Nullable
   public String mapAuthorName(@NotNull PersonIdent personIdent) {
      // Name mapping passes straight through; only mapIdent applies the zone.
      return this.delegate.mapAuthorName(personIdent);
   }

   @Override
   @Nullable
   public PersonIdent mapIdent(@Nullable String name, @NotNull String email, @NotNull Date time) {
      PersonIdent author = this.delegate.mapIdent(name, email, time);
      // The rebuilt ident keeps the delegate's name and email but takes the time argument and the
      // configured zone. TimeZone.getTimeZone gives GMT for an id it does not recognise. A null
      // result from the delegate stays null.
      return author == null ? null : new PersonIdent(author.getName(), author.getEmailAddress(), time, TimeZone.getTimeZone(this.timeZoneId));
   }
}
