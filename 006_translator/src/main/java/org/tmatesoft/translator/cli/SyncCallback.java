package org.tmatesoft.translator.cli;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.daemon.OutputHandler;

/**
 * Prints the raw output lines a daemon sends for a fetch or push to the console of the command,
 * optionally writing one blank line before the first printed line.
 */
public class SyncCallback implements OutputHandler {

    @NotNull
    private final ConfigureCommandBase<?> command;
    private final boolean newlineBefore;
    /**
     * Only a non-null line clears this; isSuccessful and isCompleted both read it.
     */
    private boolean first;

    public SyncCallback(@NotNull ConfigureCommandBase<?> command, boolean newlineBefore) {
        this.command = command;
        this.newlineBefore = newlineBefore;
        this.first = true;
    }

    /**
     * True until the daemon has sent a line: a scheduled sync answers with no output when it
     * succeeds.
     */
    public boolean isSuccessful() {
        return first;
    }

    public boolean isCompleted() {
        return isSuccessful();
    }

    @Override
    public void print(String line) {
        // The blank line is printed on every call while first is true, so each null line arriving
        // before the first real one adds another blank line.
        if (first && newlineBefore) {
            command.getConsole().printNewline();
        }
        // Null lines are not printed and do not clear first.
        if (line != null) {
            command.getConsole().printLine("%s", line);
            first = false;
        }
    }
}
