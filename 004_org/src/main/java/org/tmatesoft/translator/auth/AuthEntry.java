/*
 * Holds one realm name and its raw value as a fixed pair.
 */
package org.tmatesoft.translator.auth;

class AuthEntry {
    final String realm;
    final String value;

    public AuthEntry(String realm, String value) {
        this.realm = realm;
        this.value = value;
    }
}
