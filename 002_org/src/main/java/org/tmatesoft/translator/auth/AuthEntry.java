/*
 * One parsed credentials line: key is user name, value password.
 */
package org.tmatesoft.translator.auth;

class AuthEntry {

    final String key;
    final String value;

    public AuthEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
