package org.tmatesoft.translator.chook;

import org.jetbrains.annotations.NotNull;

/**
 * A repository identified by its ID rather than by a local path.
 */
public class IdKey extends RepositoryKey {

    @NotNull
    private final String id;

    /**
     * The id is held here, while key goes to RepositoryKey, whose value toString prints.
     */
    IdKey(@NotNull String id, @NotNull String key) {
        super(key);
        this.id = id;
    }

    @NotNull
    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return getValue();
    }
}
