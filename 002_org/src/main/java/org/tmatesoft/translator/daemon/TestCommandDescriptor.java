/*
 * Describes the "test" daemon command: it ignores the given arguments and only reports the command
 * name.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.process.CommandArguments;
import org.tmatesoft.translator.process.CommandDescriptor;

public class TestCommandDescriptor implements CommandDescriptor {

    public TestCommandDescriptor(CommandArguments arguments) {
    }

    @Override
    public String commandName() {
        return "test";
    }
}
