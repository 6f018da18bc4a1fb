/*
 * Package-private holder tying one BranchBinding to one Location in two final fields.
 */
package com.miratra.svngitkit.core.fetch;

/* package */class EntryPair {
    final BranchBinding revision;
    final Location location;

    EntryPair(BranchBinding revision, Location location) {
        this.revision = revision;
        this.location = location;
    }
}
