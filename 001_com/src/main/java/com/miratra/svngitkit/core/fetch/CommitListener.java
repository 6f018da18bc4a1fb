/*
 * Receives a notification for a submodule entry together with its repository info and an optional
 * source location. onEvent, onSubmodule and onEntry all end in the same callback, so an
 * implementation overrides onEvent or onSubmodule and every name reaches it.
 */
package com.miratra.svngitkit.core.fetch;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.miratra.svngitkit.core.internal.RepositoryInfo;

public interface CommitListener {

    /**
     * Overrides onEvent with an empty body, so all three names do nothing.
     */
    CommitListener NOOP = new CommitListener() {
        @Override
        public void onEvent(@NotNull SubmoduleEntry source, @NotNull RepositoryInfo m, @Nullable RepositoryLocation location) {
        }
    };

    default void onEvent(@NotNull SubmoduleEntry asTarget, @NotNull RepositoryInfo subsvnPath, @Nullable RepositoryLocation asSource) {
        onSubmodule(asTarget, subsvnPath, asSource);
    }

    /**
     * onEvent under the names the submodule editors use (an implementer gives one of the two).
     */
    default void onSubmodule(@NotNull SubmoduleEntry asTarget, @NotNull RepositoryInfo subsvnPath, @Nullable RepositoryLocation asSource) {
        onEvent(asTarget, subsvnPath, asSource);
    }

    default void onEntry(@NotNull SubmoduleEntry asTarget, @NotNull RepositoryInfo subsvnPath, @Nullable RepositoryLocation asSource) {
        onEvent(asTarget, subsvnPath, asSource);
    }

    CommitListener NO_OP = NOOP;

}
