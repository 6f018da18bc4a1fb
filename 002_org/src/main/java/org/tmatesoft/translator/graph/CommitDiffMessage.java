package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.b.ae;

/**
 * Message text for the commit diff progress event.
 */
final class CommitDiffMessage extends ae {
    CommitDiffMessage(String untranslatedMessage) {
        super(untranslatedMessage);
    }
}
