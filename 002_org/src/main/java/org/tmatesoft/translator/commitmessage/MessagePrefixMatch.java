/*
 * Keys a commit by the branch-name prefix of its message. It yields at most one branch candidate,
 * rated CAP_512, and compares by prefix text, so equal prefixes act as one key.
 */
package org.tmatesoft.translator.commitmessage;

import java.util.Collections;
import java.util.List;

import org.tmatesoft.translator.commitsync.BranchCandidate;
import org.tmatesoft.translator.commitsync.Rating;
import org.tmatesoft.translator.graph.ShelfKind;
import org.tmatesoft.translator.chook.RepositoryLayout;

class MessagePrefixMatch
        implements Signature {
    private final String prefix;

    MessagePrefixMatch(String prefix) {
        this.prefix = prefix;
    }

    public ShelfKind provideOperation() {
        return ShelfKind.MESSAGE_PREFIX;
    }

    public List linksFor(RepositoryLayout mapper) {
        BranchCandidate candidate = BranchCandidate.fromName(prefix, Rating.CAP_512, mapper);
        // fromName may return null, which gives an empty list.
        return candidate == null ? Collections.emptyList() : Collections.singletonList(candidate);
    }

    /**
     * Equality and hash both depend only on prefix, which buildSignature sets only when it is
     * non-null.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass())
            return false;
        MessagePrefixMatch msgPrefix = (MessagePrefixMatch) obj;
        return prefix.equals(msgPrefix.prefix);
    }

    public int hashCode() {
        return prefix.hashCode();
    }
}
