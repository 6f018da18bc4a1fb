/*
 * Notification message type holding the single DIFF_MESSAGE template, which carries a {0}
 * placeholder.
 */
package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.fetch.NotificationMessage;

final class CommitDiffMessage extends NotificationMessage {
    static final CommitDiffMessage DIFF_MESSAGE = new CommitDiffMessage("Built commit diff for {0}");

    CommitDiffMessage(String untranslatedMessage) {
        super(untranslatedMessage);
    }
}
