/*
 * Holds one author's name, email and commit info under a lookup key; equality and hashing use the
 * exact key, while ordering compares keys ignoring case.
 */
package org.tmatesoft.translator.repository;

public class AuthorEntry implements Comparable {
    private final String key;
    private final String name;
    private final String email;
    final CommitInfo info;

    public AuthorEntry(String key, String name, String email, CommitInfo info) {
        this.key = key;
        this.name = name;
        this.email = email;
        this.info = info;
    }

    public String getName() {
        return this.name;
    }

    public String getEmail() {
        return this.email;
    }

    public CommitInfo getInfo() {
        return this.info;
    }

    /**
     * Keys that differ only in case compare as 0 here yet are unequal under equals, so ordering
     * and equality can disagree for such keys.
     */
    public int compareKey(AuthorEntry anotherEntry) {
        return String.CASE_INSENSITIVE_ORDER.compare(this.key, anotherEntry.key);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        else if (o != null && this.getClass() == o.getClass()) {
            AuthorEntry that = (AuthorEntry)o;
            return this.key.equals(that.key);
        } else return false;
    }

    public int hashCode() {
        return this.key.hashCode();
    }

    public String toString() {
        return this.name + " <" + this.email + "> commit: " + this.info;
    }

    /**
     * The cast means any argument that is not an AuthorEntry throws ClassCastException.
     */
    public int compareTo(Object o) {
        return this.compareKey((AuthorEntry)o);
    }
}
