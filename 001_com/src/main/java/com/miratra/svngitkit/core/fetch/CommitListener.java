package com.miratra.svngitkit.core.fetch;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.miratra.svngitkit.core.internal.RepositoryInfo;

public interface CommitListener {

    /**
     * Ignores every event. The last argument of onEvent may be null.
     */
    CommitListener NOOP = new CommitListener() {
        @Override
        public void onEvent(@NotNull SubmoduleEntry source, @NotNull RepositoryInfo m, @Nullable RepositoryLocation location) {
        }
    };

    void onEvent(@NotNull SubmoduleEntry asTarget, @NotNull RepositoryInfo subsvnPath, @Nullable RepositoryLocation asSource);

}
