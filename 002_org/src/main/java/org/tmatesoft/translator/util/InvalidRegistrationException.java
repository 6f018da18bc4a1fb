/*
 * Registration failure that lists every licence violation found. getMessage puts the base message
 * first, then one line per entry; for a message "Bad key:" with entries whose messages are A and B
 * it gives "Bad key:\nA\nB\n".
 */
package org.tmatesoft.translator.util;

import java.util.Iterator;
import java.util.List;

import org.tmatesoft.translator.license.LicenseViolation;

public class InvalidRegistrationException extends FormattedException {

    private final List entries;
    
    public InvalidRegistrationException(String message, List entries) {
        // A null message is replaced by a default heading so getMessage always has a first line.
        super(message == null ? "Invalid registration key provided:" : message);
        this.entries = entries;
    }
    
    public List getEntries() {
        return entries;
    }
    
    /**
     * Every element of entries must be a LicenseViolation or the cast throws ClassCastException,
     * and a null list throws NullPointerException here.
     */
    @Override
    public String getMessage() {
        final StringBuilder builder = new StringBuilder();
        builder.append(super.getMessage());
        builder.append('\n');
        
        for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
            final LicenseViolation entry = (LicenseViolation) iterator.next();
            builder.append(entry.getMessage());
            builder.append('\n');
        }
        
        return builder.toString();
    }

    public List getDetails() {
        return getEntries();
    }
}
