package org.tmatesoft.translator.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.RepositoryKey;

/**
 * A repository key of the other kind (path or ID) than the operation needs.
 */
public class KeyTypeException extends TranslatorException {

    private static final long serialVersionUID = 1L;

    @NotNull
    private final RepositoryKey key;

    /**
     * The key is kept for getKey, so a caller can report which key had the wrong kind.
     */
    public KeyTypeException(@NotNull RepositoryKey key, @Nullable String message, Object... params) {
        super(message, params);
        this.key = key;
    }

    @NotNull
    public RepositoryKey getKey() {
        return key;
    }
}
