/*
 * Exception for rejected registration keys that keeps the offending registration entries and lists
 * their messages after the main message.
 */
package org.tmatesoft.translator.util;

import java.util.List;

import org.tmatesoft.translator.license.RegistrationEntry;

public class InvalidRegistrationException extends AuthErrors {
    private final List<RegistrationEntry> registrations;

    public InvalidRegistrationException(String message, List<RegistrationEntry> registrations) {
        // A null message is replaced by a default heading, so getMessage never starts with "null".
        super(message == null ? "Invalid registration key provided:" : message);
        this.registrations = registrations;
    }

    public List<RegistrationEntry> getRegistrations() {
        return registrations;
    }

    @Override
    public String getMessage() {
        // Builds the heading, then each entry's message, with each one followed by a newline.
        StringBuilder result = new StringBuilder();
        result.append(super.getMessage()).append('\n');
        for (RegistrationEntry entry : registrations) {
            result.append(entry.getMessage()).append('\n');
        }
        return result.toString();
    }
}
