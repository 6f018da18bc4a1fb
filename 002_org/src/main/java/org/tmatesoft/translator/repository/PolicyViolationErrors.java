package org.tmatesoft.translator.repository;

import org.tmatesoft.translator.graph.DisallowedRefUpdateException;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Turns a refused ref update into the error shown to the user: its message, which already names
 * each ref and the setting that allows it.
 */
final class PolicyViolationErrors {

    private PolicyViolationErrors() {
    }

    static TranslatorException toException(DisallowedRefUpdateException e) {
        // The message goes in as an argument of "%s", not as the format. A percent sign in it is
        // not read as a directive.
        return new FormattedException(e, "%s", e.getMessage());
    }
}
