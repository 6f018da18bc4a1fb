/*
 * Writes each commit it receives into slot zero of the caller's array, so after a walk the slot
 * holds the last one delivered, or null if none.
 */
package org.tmatesoft.translator.history;

class SingleResultHandler implements RevisionHandler {
    final CommitInfo[] results;
    final HistoryFetcher owner;

    SingleResultHandler(HistoryFetcher owner, CommitInfo[] results) {
        this.owner = owner;
        this.results = results;
    }

    @Override
    public void handle(CommitInfo entry) {
        results[0] = entry;
    }
}
