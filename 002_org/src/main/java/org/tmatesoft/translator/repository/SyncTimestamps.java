package org.tmatesoft.translator.repository;

import java.util.Date;

import org.tmatesoft.translator.config.PathMapper;

/**
 * The two end dates an install reports with the registration: when the evaluation (trial) key the
 * repository is registered with expires, and when this early access build expires. Either is null
 * when it does not apply.
 */
public class SyncTimestamps {

    /**
     * The evaluation end is the expiry recorded for the repository's key when that key is a trial
     * key. No expiry date is known for an early access build (the licence check counts one as
     * expired), so none is reported.
     */
    public static SyncTimestamps of(PathMapper registration) {
        final String keyName = registration.getRepositoryLicense();
        // Both checks are needed. A repository with no key name gets no evaluation end, and the
        // expiry of a key that is not a trial key is never reported.
        final Date evaluationEnd = keyName != null && registration.getLicenseTrial(keyName) ? registration.getExpireTime(keyName) : null;
        // This factory always leaves the second date null.
        return new SyncTimestamps(evaluationEnd, null);
    }

    /**
     * Returned by getBranchingDate as the evaluation end and by getMappingDate as the build end;
     * either may be null.
     */
    private final Date branchingDate;
    private final Date mappingDate;

    public SyncTimestamps(Date branchingDate, Date mappingDate) {
        this.branchingDate = branchingDate;
        this.mappingDate = mappingDate;
    }

    /**
     * When the evaluation key expires; null when the repository has no trial key.
     */
    public Date getBranchingDate() {
        return branchingDate;
    }

    /**
     * When this early access build expires; null when unknown.
     */
    public Date getMappingDate() {
        return mappingDate;
    }
}
