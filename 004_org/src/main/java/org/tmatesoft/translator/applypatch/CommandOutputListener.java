/*
 * Prints lines to the owning command's console and, when pending is set, prints an empty line
 * before the first one. needsFlush stays true until a non-null line has been printed, and
 * isPending returns that flag.
 */
package org.tmatesoft.translator.applypatch;

import org.tmatesoft.translator.daemon.OutputHandler;

public class CommandOutputListener implements OutputHandler {

    private boolean pending;
    private boolean needsFlush;
    final AbstractTranslatorCommand owner;

    public CommandOutputListener(AbstractTranslatorCommand owner, boolean pending) {
        this.owner = owner;
        this.pending = pending;
        this.needsFlush = true;
    }

    public boolean isPending() {
        return needsFlush;
    }

    @Override
    public void print(String s) {
        // an empty line goes before the first printed line when requested
        if (needsFlush && pending) {
            owner.getOutput().println();
        }
        // A null argument prints no line, so needsFlush stays true.
        if (s != null) {
            owner.getOutput().println(s);
            needsFlush = false;
        }
    }
}
