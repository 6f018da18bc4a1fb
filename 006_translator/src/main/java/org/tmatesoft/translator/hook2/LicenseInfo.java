package org.tmatesoft.translator.hook2;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * The expiry dates an install reports together with the registration of a repository: the end of
 * its evaluation period and the end of the early access build it runs; null when none is known.
 */
public class LicenseInfo {

    @Nullable
    private final Date trialEndDate;
    @Nullable
    private final Date eapEndDate;

    /**
     * Keeps both dates as passed; either may be null when that end date is unknown, and nothing
     * here changes them later.
     */
    public LicenseInfo(@Nullable Date trialEndDate, @Nullable Date eapEndDate) {
        this.trialEndDate = trialEndDate;
        this.eapEndDate = eapEndDate;
    }

    @Nullable
    public Date getTrialEndDate() {
        return trialEndDate;
    }

    @Nullable
    public Date getEapEndDate() {
        return eapEndDate;
    }
}
