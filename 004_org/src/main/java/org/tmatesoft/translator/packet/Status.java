/*
 * Packet statuses. Each text is the packet name sent on the wire, and UNKNOWN, whose text is null,
 * marks a name that matched none of them.
 */
package org.tmatesoft.translator.packet;

public enum Status {
    OK("ok"),
    WARNING("warning"),
    ERROR("error"),
    FORMATTED_ERROR("formatted-error"),
    MESSAGE("message"),
    SKIP("skip"),
    UNKNOWN(null);

    private String text;

    Status(String text) {
        this.text = text;
    }

    public String toString () {
        return text;
    }
}
