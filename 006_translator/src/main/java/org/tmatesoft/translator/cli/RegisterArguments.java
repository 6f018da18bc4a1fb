/*
 * Parses the register command line: one repository path plus options for the key file, committers
 * limit, committer printing, and GitLab token and port. configure checks the path count and both
 * numeric options up front, so the getters the register command uses later do not fail on bad
 * input.
 */
package org.tmatesoft.translator.cli;

import java.io.File;
import java.util.List;

import com.miratra.svngitkit.core.internal.Log;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook2.LicenseSource;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.CommandParser;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.process.CommandOption;

public class RegisterArguments extends CommandParser implements ArgumentSource, LicenseSource {

    public RegisterArguments(@NotNull CommandLine process) throws TranslatorException {
        super(process);
    }

    /**
     * Returns null when --key is absent; the path is not checked here.
     */
    @Nullable
    final File getKeyFile() {
        final String fileStr = getValue(ProductTexts.keyOption);

        if (fileStr == null) {
            return null;
        }

        return new File(fileStr);
    }

    /**
     * Returns -1 when the option is absent, and a non-numeric value such as abc raises a usage
     * error. Any parsed integer, negative ones included, is returned unchanged.
     */
    final int getCommittersLimit() throws UsageException {
        final String limitStr = getValue(ProductTexts.committersLimitOption);

        if (limitStr == null) {
            return -1;
        }

        try {
            return Integer.parseInt(limitStr);
        } catch (NumberFormatException e) {
            throw UsageException.create("Invalid --committers-limit value provided");
        }
    }

    final boolean isPrintCommitters() {
        return hasOption(ProductTexts.printCommittersOption);
    }

    @Nullable
    @Override
    public String getGitlabToken() {
        return getValue(ProductTexts.gitlabTokenOption);
    }

    /**
     * Lenient form: a missing or non-numeric value yields -1 instead of an error, so abc gives -1.
     */
    @Override
    public int getGitlabPort() {
        final String portString = getValue(ProductTexts.gitlabPortOption);
        if (portString == null) {
            return -1;
        }
        try {
            return Integer.parseInt(portString);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Strict form, run from configure: it parses the same way as getGitlabPort, but a non-numeric
     * value throws.
     */
    public int requireGitlabPort() throws UsageException {
        final String portString = getValue(ProductTexts.gitlabPortOption);
        if (portString == null) {
            return -1;
        }
        try {
            return Integer.parseInt(portString);
        } catch (NumberFormatException e) {
            throw UsageException.create("Invalid --gitlab-port value provided");
        }
    }

    @NotNull
    @Override
    protected CommandOption lookupOption(@NotNull String str, boolean prefix) {
        return findOption(str, prefix, ProductTexts.registerDescriptor.getOptions());
    }

    @Override
    public File getRepositoryPath() {
        if (hasHelp()) {
            return null;
        }

        final List<String> list = getArgumentList();

        // configure has already ensured a single argument, so this check holds for any parsed line
        // that gets here.
        Log.check(list.size() == 1);
        return new File(list.get(0));
    }

    @Override
    protected void configure() throws UsageException {
        if (getArgumentList().isEmpty()) {
            throw UsageException.create("Subversion repository path is not specified.");
        }

        if (getArgumentList().size() != 1) {
            throw UsageException.create("More than one path specified.");
        }

        getCommittersLimit();
        requireGitlabPort();
    }
}
