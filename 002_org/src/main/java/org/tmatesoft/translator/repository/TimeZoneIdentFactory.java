/*
 * Wraps another identity resolver, passing author-name mapping straight through and rebuilding
 * each mapped identity so that it carries the configured time zone.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.internal.authors.IdentityResolver;

import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.lib.PersonIdent;

public class TimeZoneIdentFactory implements IdentityResolver {
    private final IdentityResolver delegate;
    private final String timeZone;

    public TimeZoneIdentFactory(IdentityResolver delegate, String timeZone) {
        this.delegate = delegate;
        this.timeZone = timeZone;
    }

    @Override
    public String mapAuthorName(PersonIdent ident) {
        return delegate.mapAuthorName(ident);
    }

    @Override
    public PersonIdent mapIdent(String name, String email, Date date) {
        PersonIdent personIdent = delegate.mapIdent(name, email, date);
        if (personIdent == null) {
            return null;
        }
        // Keeps the delegate's name and email but uses the caller's date, not the delegate's, and
        // looks the zone up with TimeZone.getTimeZone, which falls back to GMT for an unknown ID.
        return new PersonIdent(personIdent.getName(),
                personIdent.getEmailAddress(),
                date,
                TimeZone.getTimeZone(timeZone));
    }
}
