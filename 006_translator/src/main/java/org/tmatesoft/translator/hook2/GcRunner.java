package org.tmatesoft.translator.hook2;

import com.miratra.svngitkit.core.a.o;
import com.miratra.svngitkit.core.b.i;
import com.miratra.svngitkit.core.c.V;
import com.miratra.svngitkit.core.c.aH;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.OptionName;
import org.tmatesoft.translator.logging.Logger2;

/**
 * Runs Git garbage collection through the given strategy when the condition allows it.
 */
public class GcRunner implements aH {
    @NotNull
    private final GcStrategy strategy;
    @NotNull private final GcCondition gcCondition;

    public GcRunner(@NotNull GcStrategy gcStrategy, @NotNull GcCondition gcCondition) {
        this.strategy = gcStrategy;
        this.gcCondition = gcCondition;
    }

    @Override
    public void a(@Nullable o gitCommand, long gitSizeLimit, long extraValue, @NotNull V artifactsTracker) {
        // The condition is checked first, so the missing-command warning is logged only when a
        // collection was actually due.
        if (!gcCondition.shouldRun(gitCommand, gitSizeLimit, extraValue, artifactsTracker)) {
            return;
        }

        // A null command is allowed here; it is reported and skipped rather than thrown.
        if (gitCommand == null) {
            Logger2.getLogger().warn("No usable Git command configured neither in '%s' option nor in PATH, not running Git garbage collector.", OptionName.GIT_PATH);
            return;
        }

        Logger2.getLogger().info("Running periodical Git garbage collector.");
        strategy.run(gitCommand);
    }

    /**
     * Strategies log Git failures through this method instead of propagating them.
     */
    static void logGcError(@NotNull i e) {
        Logger2.getLogger().error(e, "An error occurred while running Git garbage collector: %s.", e.getMessage());
    }
}
