/*
 * Mutable holder of seven boolean sync switches with getters and setters. Two sets of defaults
 * exist: DEFAULT has strict on, while the no-argument constructor and resetDefaults leave it off;
 * the other six switches agree.
 */
package org.tmatesoft.translator.chook;

public class SyncOptions2 {
    /**
     * One shared instance with public setters, so a change made through it is seen by every holder
     * of DEFAULT.
     */
    public static final SyncOptions2 DEFAULT = new SyncOptions2(true, true, true, true, true, false, false);

    private boolean verbose;
    private boolean strict;
    private boolean sortByDate;
    private boolean enableCache;
    private boolean trustCache;
    private boolean followCopies;
    private boolean dryRun;

    /**
     * The flags are positional booleans in the order verbose, strict, sortByDate, enableCache,
     * trustCache, followCopies, dryRun; swapping two arguments still compiles and changes
     * behaviour.
     */
    public SyncOptions2(boolean verbose,
            boolean strict,
            boolean sortByDate,
            boolean enableCache, boolean trustCache,
            boolean followCopies,
            boolean dryRun) {
        this.verbose = verbose;
        this.strict = strict;
        this.sortByDate = sortByDate;
        this.enableCache = enableCache;
        this.trustCache = trustCache;
        this.followCopies = followCopies;
        this.dryRun = dryRun;
    }

    public SyncOptions2() {
        resetDefaults();
    }

    /**
     * Every field is reset, so earlier setter calls on this instance are lost. Cache, verbose,
     * date sorting and cache trust end up on; strict, dry run and copy following end up off.
     */
    public void resetDefaults() {
        setEnableCache(true);
        setVerbose(true);
        setStrict(false);
        setSortByDate(true);
        setDryRun(false);
        setTrustCache(true);
        setFollowCopies(false);
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public boolean isStrict() {
        return strict;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public boolean isSortByDate() {
        return sortByDate;
    }

    public void setSortByDate(boolean sortByDate) {
        this.sortByDate = sortByDate;
    }

    public boolean isEnableCache() {
        return enableCache;
    }

    public void setEnableCache(boolean enableCache) {
        this.enableCache = enableCache;
    }

    public boolean isTrustCache() {
        return trustCache;
    }

    public void setTrustCache(boolean trustCache) {
        this.trustCache = trustCache;
    }

    public boolean isFollowCopies() {
        return followCopies;
    }

    public void setFollowCopies(boolean followCopies) {
        this.followCopies = followCopies;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }
}
