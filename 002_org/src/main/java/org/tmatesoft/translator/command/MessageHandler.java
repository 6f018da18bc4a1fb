/*
 * Forwards lines to the command's log, optionally with a blank line before the first output;
 * execute returns true until a non-null line has been printed.
 */
package org.tmatesoft.translator.command;

import org.tmatesoft.translator.daemon.MessageSink;

public class MessageHandler implements MessageSink {

    private boolean newlineBefore;
    private boolean first;
    final CommandBase command;

    public MessageHandler(CommandBase command, boolean newlineBefore) {
        this.command = command;
        this.newlineBefore = newlineBefore;
        first = true;
    }

    public boolean execute() {
        return first;
    }

    @Override
    public void write(String line) {
        // first stays true until a non-null line arrives, so each call before that, including null
        // ones, prints a blank line.
        if (first && newlineBefore) {
            command.getLog().printBlankLine();
        }
        if (line != null) {
            command.getLog().printLine(line, new Object[0]);
            first = false;
        }
    }

}
