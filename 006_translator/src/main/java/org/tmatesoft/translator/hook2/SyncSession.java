package org.tmatesoft.translator.hook2;

import com.miratra.svngitkit.core.internal.RevisionNoteStore;
import com.miratra.svngitkit.core.internal.fetch.RefStrategy;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What one fetch pass of a sync takes over from the sync around it: the commits Git already made
 * for Subversion revisions not fetched yet (so the fetch reuses them), the expected values of the
 * refs it moves, whether the fetch uses glue fetch, and how many attempts a request gets.
 */
public class SyncSession {
    @NotNull
    private final RevisionNoteStore cache;
    /**
     * Null is accepted here and handed out unchanged by getRefStrategy.
     */
    @Nullable
    private final RefStrategy refStrategy;
    private final boolean useGlueFetch;
    private final int attempts;

    /**
     * Stores every value as given. The attempt count is not checked, so zero or a negative number
     * reaches whoever calls getAttempts.
     */
    public SyncSession(@NotNull RevisionNoteStore cache, @Nullable RefStrategy refStrategy, boolean useGlueFetch, int attempts) {
        this.cache = cache;
        this.refStrategy = refStrategy;
        this.useGlueFetch = useGlueFetch;
        this.attempts = attempts;
    }

    @NotNull
    public RevisionNoteStore getCache() {
        return cache;
    }

    @Nullable
    public RefStrategy getRefStrategy() {
        return refStrategy;
    }

    public boolean isUseGlueFetch() {
        return useGlueFetch;
    }

    public int getAttempts() {
        return attempts;
    }
}
