package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.fetch.NotificationMessage;

/**
 * Message text for the commit diff progress event.
 */
final class CommitDiffMessage extends NotificationMessage {
    CommitDiffMessage(String untranslatedMessage) {
        super(untranslatedMessage);
    }
}
