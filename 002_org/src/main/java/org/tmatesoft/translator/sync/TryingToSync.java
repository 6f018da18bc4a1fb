/*
 * Message announcing the start of a sync pass, carrying only its direction. toString writes one of
 * two fixed phrases, and parse maps them back: sending to GIT_TO_SVN and fetching to SVN_TO_GIT.
 */
package org.tmatesoft.translator.sync;

import org.tmatesoft.translator.message.SyncMessage;
import org.tmatesoft.translator.chook.SyncDirection;

public class TryingToSync implements SyncMessage {

    private static final long serialVersionUID = 1L;

    public static final String SEND_TEXT = "Trying to send commits";

    public static final String FETCH_TEXT = "Trying to fetch changes";

    public static TryingToSync parse(String text) {

        if (text == null) {
            return null;
        }

        // The text is trimmed and matched by prefix, so whitespace around the phrase and any text
        // after it are ignored.
        String trimmed = text.trim();
        if (trimmed.startsWith(SEND_TEXT)) {
            TryingToSync sending = new TryingToSync(SyncDirection.GIT_TO_SVN);
            return sending;
        }

        // Returns null when neither phrase starts the text, so SyncMessageParser can move on.
        if (trimmed.startsWith(FETCH_TEXT)) {
            TryingToSync fetching = new TryingToSync(SyncDirection.SVN_TO_GIT);
            return fetching;
        }

        return null;
    }


    private final SyncDirection direction;

    public TryingToSync(SyncDirection direction) {
        this.direction = direction;
    }

    public SyncDirection getDirection() {
        return direction;
    }

    @Override
    public boolean equals(Object other) {

        if (this == other) {
            return true;
        }

        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }

        TryingToSync that = (TryingToSync) other;

        if (this.direction != that.direction) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {

        int i = this.direction.hashCode();

        return i;
    }

    @Override
    public String toString() {
        // Every direction other than GIT_TO_SVN prints the fetch phrase.
        String text = direction == SyncDirection.GIT_TO_SVN ? SEND_TEXT : FETCH_TEXT;

        return text;
    }
}
