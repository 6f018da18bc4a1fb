/*
 * Cleanup listener that decides whether to run Git garbage collection and hands the work to a
 * GcCommand. The policy is consulted first, then the Git executor is checked, then the strategy
 * runs. The three GcCommand classes in this package report git errors through logGcError instead
 * of throwing, so with them runGarbageCollection returns normally after a failed collection.
 */
package org.tmatesoft.translator.hook2;

import com.miratra.svngitkit.core.cli.GitExecutor;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.CleanupListener;
import com.miratra.svngitkit.core.fetch.PositionTracker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.GcCommand;
import org.tmatesoft.translator.chook.GcPolicy;
import org.tmatesoft.translator.config.OptionName;
import org.tmatesoft.translator.logging.Logger2;

public class GcRunner implements CleanupListener {
    @NotNull
    private final GcCommand strategy;
    @NotNull private final GcPolicy gcCondition;

    public GcRunner(@NotNull GcCommand gcStrategy, @NotNull GcPolicy gcCondition) {
        this.strategy = gcStrategy;
        this.gcCondition = gcCondition;
    }

    @Override
    public void runGarbageCollection(@Nullable GitExecutor gitCommand, long gitSizeLimit, long extraValue, @NotNull PositionTracker artifactsTracker) {
        // The policy goes first, so a missing Git executor is warned about only when a collection
        // is actually due.
        if (!gcCondition.shouldRun(gitCommand, gitSizeLimit, extraValue, artifactsTracker)) {
            return;
        }

        if (gitCommand == null) {
            Logger2.getLogger().warn("No usable Git command configured neither in '%s' option nor in PATH, not running Git garbage collector.", OptionName.GIT_PATH);
            return;
        }

        Logger2.getLogger().info("Running periodical Git garbage collector.");
        strategy.run(gitCommand);
    }

    /**
     * Shared error report used by AggressiveGcCommand, AutoGcCommand and FullGcCommand; the
     * exception is passed to the logger along with its message.
     */
    static void logGcError(@NotNull GitKitException2 e) {
        Logger2.getLogger().error(e, "An error occurred while running Git garbage collector: %s.", e.getMessage());
    }
}
