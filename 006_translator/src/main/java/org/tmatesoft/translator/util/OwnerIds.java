package org.tmatesoft.translator.util;

import org.jetbrains.annotations.NotNull;

/**
 * The owner of a file or process: user name and group name.
 */
public class OwnerIds {

    private final String user;
    private final String group;

    public OwnerIds(@NotNull String user, @NotNull String group) {
        this.user = user;
        this.group = group;
    }

    @NotNull
    public String getUser() {
        return user;
    }

    @NotNull
    public String getGroup() {
        return group;
    }

    @Override
    public boolean equals(Object o) {
        // The check uses instanceof, so a subclass instance with the same user and group compares
        // equal.
        if (!(o instanceof OwnerIds)) {
            return false;
        }
        OwnerIds other = (OwnerIds) o;
        return user.equals(other.user) && group.equals(other.group);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals(), so equal owners hash alike.
        return 31 * user.hashCode() + group.hashCode();
    }

    @Override
    public String toString() {
        // Printed as "user:group", for example "a:b".
        return user + ":" + group;
    }
}
