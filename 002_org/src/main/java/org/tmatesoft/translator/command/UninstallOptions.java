/*
 * Parses the uninstall command line into exactly one repository path and an optional purge flag.
 * validatePaths rejects an empty or multi-path list, which lets getFile read the single path
 * whenever help is not requested. getName reports the goal's name, and createOption resolves
 * options against that goal's option set.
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

public class UninstallOptions extends CommandOptions implements RepositoryFileSource {

    static final CommandOption PURGE_OPTION = CommandOption.create("purge", null, false, true);

    public UninstallOptions(CommandLine commandLine) throws TranslatorException {
        super(commandLine);
    }

    @Override
    protected CommandOption createOption(String optionName, boolean allowsArguments) {
        // Only options declared in UNINSTALL_GOAL's option set are recognised.
        return createOption(optionName, allowsArguments, UninstallCommand.UNINSTALL_GOAL.getOptionSet());
    }

    @Override
    protected void validatePaths() throws FormattedMessageException {
        if (getPaths().isEmpty()) {
            throw FormattedMessageException.create("Subversion repository path is not specified.");
        } else if (getPaths().size() != 1) {
            throw FormattedMessageException.create("Too many paths specified.");
        }
    }

    @Override
    public String getName() {
        // Taken from the goal definition, so the option set and the reported name stay the same.
        return UninstallCommand.UNINSTALL_GOAL.getName();
    }

    @Override
    public File getFile() {
        // With help requested no repository is needed, and null is returned;
        // UninstallCommand.isActive also returns false in that case.
        if (isHelpRequested()) return null;

        final List paths = getPaths();
        // Holds because validatePaths accepts a single path only.
        Log.assertTrue(paths.size() == 1);
        return new File((String) paths.get(0));
    }

    public boolean isPurge() {
        return isSet(PURGE_OPTION);
    }
}
