package org.tmatesoft.translator.hook2;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.chook.RegistrationDates;

/**
 * The licence check of a repository (its callers: RegistrationTask, InstallReporter,
 * CommitterLimitCheck, CommitterReportUpdater, CommitterCheck). So far it holds the date rules
 * those callers share; the check itself (RegistrationTask's setForced/setLicense/.../getViolations)
 * is not written yet (see reports/p006e-plan.md).
 */
public class LicenseChecker {

    /**
     * The moment all dates of one check are compared with.
     */
    @NotNull
    public static Date getNow() {
        return new Date();
    }

    /**
     * Start of the committer counting period: commits made since then count against the limits.
     */
    @NotNull
    public static Date getOneYearAgo() {
        return RegistrationDates.getCountingStartDate();
    }

    /**
     * True once the date has passed.
     */
    public static boolean isExpired(@NotNull Date date) {
        return !date.after(getNow());
    }

    /**
     * Whole days left until the date, counting a started day as one; 0 once it has passed.
     */
    public static int daysUntil(@NotNull Date date) {
        final long millis = date.getTime() - getNow().getTime();
        if (millis <= 0) {
            return 0;
        }
        final long day = TimeUnit.DAYS.toMillis(1);
        return (int) ((millis + day - 1) / day);
    }
}
