/*
 * Turns one line of sync output back into a message object by handing the text to each message
 * type's parse in turn and returning the first non-null result. A null result means no type
 * recognised the text. Each parse returns null for text it does not claim, and that is what lets
 * the chain continue.
 */
package org.tmatesoft.translator.sync;

import org.tmatesoft.translator.message.SyncMessage;

public class SyncMessageParser {

    public static SyncMessage parse(String text) {
        SyncMessage result;

        if (text == null) {
            return null;
        }

        // First match wins, so the order matters if two types could accept the same text. The
        // shown prefixes differ: "Trying to send commits", for example, does not start "Trying to
        // send unsynced commits:".
        TranslationRecord translationRecord = TranslationRecord.parse(text);
        if (translationRecord != null) {
            return translationRecord;
        }

        SkippedCommit skippedCommit = SkippedCommit.parse(text);
        if (skippedCommit != null) {
            result = skippedCommit;
            return result;
        }

        TryingToSync tryingToSync = TryingToSync.parse(text);
        if (tryingToSync != null) {
            result = tryingToSync;
            return result;
        }

        RevisionProgress revisionProgress = RevisionProgress.parse(text);
        if (revisionProgress != null) {
            result = revisionProgress;
            return result;
        }

        DoneSyncing doneSyncing = DoneSyncing.parse(text);
        if (doneSyncing != null) {
            result = doneSyncing;
            return result;
        }

        TryingUnsyncedCommits tryingUnsyncedCommits = TryingUnsyncedCommits.parse(text);
        if (tryingUnsyncedCommits != null) {
            result = tryingUnsyncedCommits;
            return result;
        }

        DoneUnsyncedCommits doneUnsyncedCommits = DoneUnsyncedCommits.parse(text);
        if (doneUnsyncedCommits != null) {
            result = doneUnsyncedCommits;
            return result;
        }

        SyncCompleted syncCompleted = SyncCompleted.parse(text);
        if (syncCompleted != null) {
            result = syncCompleted;
            return result;
        }

        // No type matched.
        result = null;
        return result;
    }
}
