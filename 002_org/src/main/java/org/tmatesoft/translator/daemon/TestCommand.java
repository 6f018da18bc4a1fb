/*
 * Defines a daemon command named "test" that does no work. execute is empty, no version checker is
 * supplied, and creating its project always fails with a TranslatorException. createCommand binds
 * the command definition, the descriptor class and the command class into a ProcessFactory.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.repository.RepositoryLocation;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.util.TranslatorException;

public class TestCommand extends DaemonCommand {

    private static final String TEST_COMMAND_NAME = "test";
    private static final Command COMMAND = new CommandDefinitionBuilder().name(TEST_COMMAND_NAME).build();

    public static ProcessFactory createCommand() {
        return ProcessFactory.create(COMMAND, TestCommandDescriptor.class, TestCommand.class);
    }

    public TestCommand(CommandContext context, TestCommandDescriptor descriptor) {
        super(context, descriptor);
    }

    @Override
    public VersionChecker getVersionChecker() {
        // This command supplies no version checker.
        return null;
    }

    @Override
    public void execute() {
    }

    /**
     * Always fails with a TranslatorException, thrown without declaring it.
     */
    protected RepositoryLocator getRepositoryLocator() {
        try {
            // Thrown inside the try only so the catch below can rethrow it through sneakyThrow
            // without a declaration.
            throw TranslatorException.of("Repository is not available for daemon test");
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    protected RepositoryLocation createProject() {
        // Never returns normally, because getRepositoryLocator always throws.
        return getRepositoryLocator();
    }

    //
    // Rethrows a checked exception without declaring it
    //

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
