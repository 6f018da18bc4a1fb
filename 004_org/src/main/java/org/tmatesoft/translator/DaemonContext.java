/*
 * Parses and checks the daemon's command line against the three options declared in SubGitDaemon,
 * then exposes the Subversion repository directory and the serving deadline taken from them.
 * execute checks the options early, so a missing --svn or a bad --limit shows up at parse time.
 * getDeadline computes its value again each time the daemon asks for it.
 */
package org.tmatesoft.translator;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.CommandLineParser;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.AbstractOptionParser;
import org.tmatesoft.translator.util.TranslatorException;

class DaemonContext extends AbstractOptionParser {

    protected DaemonContext(CommandLineParser cmdLine) throws TranslatorException {
        super(cmdLine);
    }

    @Override
    @NotNull
    protected CommandOption lookupOption(@NotNull String name, boolean shortForm) {
        return findOption(name, shortForm, SubGitDaemon.options);
    }

    @Override
    protected void execute() throws TranslatorException {
        if (!hasOption(SubGitDaemon.svnOption)) {
            reportMissingOption(SubGitDaemon.svnOption);
        }
        // The limit is read here only to reject a bad value early. The result is discarded, and
        // getDeadline computes it again later.
        getTimeLimit();
    }

    @NotNull
    protected File getRepositoryDir() {
        String svnDir = getOptionValue(SubGitDaemon.svnOption);
        // The --svn value is made absolute, so a relative path is resolved against the process's
        // working directory.
        return new File(svnDir).getAbsoluteFile();
    }

    protected long getDeadline() throws TranslatorException {
        return getTimeLimit();
    }

    /**
     * Without --limit the result is now plus 600000 ms, which is ten minutes. With it, the parsed
     * number is returned as is. Zero, negative numbers and non-numeric text such as "abc" all
     * raise the same invalid-limit error.
     */
    protected long getTimeLimit() throws TranslatorException {
        if (!hasOption(SubGitDaemon.limitOption)) {
            return System.currentTimeMillis() + 600000L;
        }
        String timeLimit = getOptionValue(SubGitDaemon.limitOption);
        try {
            long value = Long.parseLong(timeLimit);
            if (value <= 0) {
                throw invalidTimeLimit(timeLimit);
            }
            return value;
        } catch (NumberFormatException e) {
            throw invalidTimeLimit(timeLimit);
        }
    }

    private TranslatorException invalidTimeLimit(String arg) {
        return TranslatorException.of("Invalid launch time limit option: %s", arg);
    }
}
