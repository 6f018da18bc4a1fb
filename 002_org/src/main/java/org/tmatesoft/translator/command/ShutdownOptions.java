/*
 * Parses the shutdown command line into exactly one repository path and an optional force flag.
 * validatePaths rejects zero or several paths, so getFile can read the single path whenever help
 * is not requested.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.List;

import com.miratra.svngitkit.core.internal.Log;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.CommandOptions;
import org.tmatesoft.translator.util.FormattedMessageException;
import org.tmatesoft.translator.util.TranslatorException;

public class ShutdownOptions extends CommandOptions implements RepositoryFileSource {

    static final CommandOption FORCE_OPTION = CommandOption.create("force", null, false);

    public ShutdownOptions(CommandLine commandLine) throws TranslatorException {
        super(commandLine);
    }

    @Override
    protected CommandOption createOption(String optionName, boolean allowsArguments) {
        // Options are resolved against SHUTDOWN_GOAL's option set, so only options declared for
        // that goal are recognised.
        return createOption(optionName, allowsArguments, ShutdownTask.SHUTDOWN_GOAL.getOptionSet());
    }

    @Override
    protected void validatePaths() throws FormattedMessageException {
        if (getPaths().isEmpty()) {
            throw FormattedMessageException.create("Subversion repository path is not specified.");
        } else if (getPaths().size() != 1) {
            throw FormattedMessageException.create("More than one path specified.");
        }
    }

    @Override
    public File getFile() {
        // With help requested there is no repository to act on, so null is returned instead of
        // reading the paths.
        if (isHelpRequested()) return null;

        final List paths = getPaths();
        // Holds because validatePaths accepts a single path only; the error messages separate the
        // empty case from the case of several paths.
        Log.assertTrue(paths.size() == 1);
        return new File((String) paths.get(0));
    }

    public boolean isForce() {
        return isSet(FORCE_OPTION);
    }
}
