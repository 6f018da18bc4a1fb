package org.tmatesoft.translator.chook;

import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Dates of the committer counting that the limits of a registration key apply to.
 */
public final class RegistrationDates {

    private RegistrationDates() {
    }

    /**
     * Commits made at or after this date count against the committer limits: one year before the
     * moment of the call.
     */
    @NotNull
    public static Date getCountingStartDate() {
        // Uses the default time zone; from 29 February, one year back lands on 28 February.
        final Calendar start = Calendar.getInstance();
        start.add(Calendar.YEAR, -1);
        return start.getTime();
    }
}
