/*
 * Console side of registration: it prints the version at the start, progress while committers are
 * detected, an optional numbered list of committers with their aliases, and either the
 * registration details or a failure banner. It also prompts the user for a GitLab token and port
 * when asked. A valid answer is cached in a field, so each value is not asked for again once it
 * has been given. All output goes through the ReportMessages object given to the constructor.
 */
package org.tmatesoft.translator.cli;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.miratra.svngitkit.core.fetch.CommitId;
import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.license.CommitterRegistry;
import org.tmatesoft.translator.license.CommitterInfo;
import org.tmatesoft.translator.license.CommitterSet;
import org.tmatesoft.translator.license.LicenseException;
import org.tmatesoft.translator.license.License;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.process.ReportMessages;

public class RegisterConsole implements SyncMode {

    private static final String DATE_FORMAT_PATTERN = "MMMM dd, yyyy";

    private final ReportMessages output;
    /**
     * When false, printCommitters only clears the progress line and lists nothing.
     */
    private final boolean listAliases;
    // GitLab token and port prompted from console, remembered for later calls
    private String gitlabToken;
    /**
     * Stays -1 until a positive port is entered; getGitlabPort treats any value above zero as
     * cached.
     */
    private int gitlabPort;

    public RegisterConsole(ReportMessages output, boolean listAliases) {
        this.output = output;
        this.listAliases = listAliases;
        gitlabToken = null;
        gitlabPort = -1;
    }

    @Override
    public void begin() {
        output.printVersion();
    }

    @Override
    public void detectingCommitters(int revisionCount) {
        // Chooses singular or plural text, so 1 gives '1 repository...' and 3 gives '3
        // repositories...'.
        output.printNewline();
        output.printLine("Detecting committers in " +
                (revisionCount == 1 ? "1 repository..." : revisionCount+" repositories..."));
    }

    @Override
    public void reportProgress(int remainingRevisionCount, CommitId atRevision, RepositoryKey directory) {
        // The percentage comes from output.percentOf with 100 as the second argument, and it
        // drives both the printed number and the bar.
        int fraction = output.percentOf(remainingRevisionCount, 100L);
        String barString = output.progressBar(fraction);
        output.printProgress("%s  |  %s%%  %s", atRevision, fraction, barString);
    }

    @Override
    public void printCommitters(@NotNull CommitterRegistry counter) {
        //noinspection NullableProblems
        output.printProgress(null);

        // The progress line above is cleared even when aliases are not listed.
        if (!listAliases) {
            return;
        }

        // Groups are numbered from 1 in list order; ignored groups print nothing but still use up
        // a number.
        for (int i = 0; i < counter.getGroups().size(); i++) {
            printCommitterAliases(counter.getGroups().get(i), i + 1);
        }
    }

    private void printCommitterAliases(@NotNull CommitterSet alias,
                                       int number) {
        if (alias.isIgnored()) {
            return;
        }

        final List<CommitterInfo> list = alias.getRecords();
        // The first record names the group, so each group must hold at least one record; any
        // further records are listed as aliases.
        final CommitterInfo record = list.get(0);
        final String prefix = number + ": ";

        output.printLine(prefix + record.getDisplayName());

        if (list.size() > 1) {
            final StringBuilder builder = new StringBuilder();

            // Indents alias lines by the prefix width, so number 12 gives the prefix '12: ' and
            // four spaces.
            for (int i = 0; i < prefix.length(); i++) {
                builder.append(" ");
            }

            final String spaces = builder.toString();

            output.printLine(spaces + "aliases:");

            for (int i = 1; i < list.size(); i++) {
                final CommitterInfo aliasRecord = list.get(i);

                output.printLine(spaces + aliasRecord.getDisplayName());
            }
        }
    }

    @Nullable
    @Override
    public String getGitlabToken() {
        // A token is cached only after a non-empty answer; an empty or null answer returns null,
        // and the next call prompts again.
        if (gitlabToken != null) {
            return gitlabToken;
        }
        Logger2.getInstance().logMessage("Prompting GitLab private token from console");
        output.printNewline();

        final String tokenStr = output.promptInput("Specify GitLab private token; you can find it at Profile Settings | Account page: ");
        if (tokenStr == null || tokenStr.length() == 0) {
            output.printLine("Invalid GitLab token specified");
            return null;
        }
        Logger2.getInstance().logMessage("Valid GitLab private token specified");
        gitlabToken = tokenStr;
        return tokenStr;
    }

    @Override
    public int getGitlabPort() {
        if (gitlabPort > 0) {
            return gitlabPort;
        }
        Logger2.getInstance().logMessage("Prompting GitLab port from console");
        output.printNewline();
        // Up to five prompts. Empty input stops at once with -1, non-numeric input prints an error
        // and asks again, and zero or a negative number is asked again without a message. For
        // example, the answers abc, 0 and 8080 return 8080 on the third try.
        for (int i = 0; i < 5; i++) {
            final String synchronizationPort = output.promptInput("Specify GitLab port: ");
            if (synchronizationPort == null || synchronizationPort.length() == 0) {
                output.printLine("No valid GitLab port specified");
                return -1;
            }
            try {
                final int parsedPort = Integer.parseInt(synchronizationPort);
                if (parsedPort > 0) {
                    Logger2.getInstance().logFormatted("Valid GitLab port specified: %s", synchronizationPort);
                    gitlabPort = parsedPort;
                    return parsedPort;
                }
            } catch (NumberFormatException e) {
                Logger2.getInstance().logExceptionFormatted(e, "Invalid GitLab port input: %s", synchronizationPort);
                output.printLine("Invalid input '%s': %s", synchronizationPort, e.getMessage());
            }
        }
        output.printLine("No valid GitLab port specified");
        return -1;
    }

    @Override
    public void printRegistration(@NotNull License key, int committersLimit, int totalRepositoryCount, int registeredRepositoryCount) {
        output.printNewline();
        output.printLine("Registration information:");
        output.printNewline();

        final String registeredFor = key.getRegisteredFor();

        if (registeredFor != null) {
            output.printLine("    Registered for:       %s", registeredFor);
        }

        final String key1 = key.getPurchaseId();

        if (key1 != null) {
            output.printLine("    Purchase ID:          %s", key1);
        }

        // The committersLimit argument is printed when it is zero or more; the license's own limit
        // below uses the same label.
        if (committersLimit >= 0) {
            output.printLine("    Committers Limit:     %s", committersLimit);
        }

        // Each license field is read in its own try, so one LicenseException is logged without
        // hiding the remaining fields.
        try {
            final int maximumCommitters = key.getCommittersLimit();

            // Values of zero or less, and Integer.MAX_VALUE, are not printed.
            if (maximumCommitters > 0 && maximumCommitters < Integer.MAX_VALUE) {
                output.printLine("    Committers Limit:     %s", maximumCommitters);
            }
        } catch (LicenseException e) {
            Logger2.getInstance().logException(e);
        }

        try {
            final int maximumUsers = key.getGitlabUsersLimit();

            if (maximumUsers > 0 && maximumUsers < Integer.MAX_VALUE) {
                output.printLine("    GitLab Users Limit:   %s", maximumUsers);
            }
        } catch (LicenseException e) {
            Logger2.getInstance().logException(e);
        }

        try {
            final int maximumGitCommitters = key.getGitCommittersLimit();

            if (maximumGitCommitters > 0 && maximumGitCommitters < Integer.MAX_VALUE) {
                output.printLine("    Git Committers Limit: %s", maximumGitCommitters);
            }
        } catch (LicenseException e) {
            Logger2.getInstance().logException(e);
        }

        try {
            final int maximumSvnCommitters = key.getSvnCommittersLimit();

            if (maximumSvnCommitters > 0 && maximumSvnCommitters < Integer.MAX_VALUE) {
                output.printLine("    Subversion Committers Limit:     %s", maximumSvnCommitters);
            }
        } catch (LicenseException e) {
            Logger2.getInstance().logException(e);
        }

        try {
            final Date date = key.getExpirationDate();

            if (date != null) {
                // Prints the full month name, a two-digit day and a four-digit year, in the
                // default locale.
                final SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_PATTERN);

                output.printLine("    Expiration date:      %s", format.format(date));
            }
        } catch (LicenseException e) {
            Logger2.getInstance().logException(e);
        }

        try {
            final Date date = key.getUpgradesUntil();

            if (date != null) {
                final SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_PATTERN);

                output.printLine("    Free upgrades until:  %s", format.format(date));
            }
        } catch (LicenseException e) {
            Logger2.getInstance().logException(e);
        }

        try {
            if (key.getScope().includesEapBuilds()) {
                output.printLine("    Registration scope:   %s EAP builds.", Version.getInstance().getReadableName());
            }
        } catch (LicenseException e) {
            Logger2.getInstance().logException(e);
        }

        // A negative total skips the usage summary. Remaining is floored at zero: total 5 with 3
        // registered prints '2 more repositories (out of 5)', while total 1 with 1 registered
        // prints that the key may no longer be used.
        if (totalRepositoryCount >= 0) {
            final int remainingRepositoryCount = Math.max(totalRepositoryCount - registeredRepositoryCount, 0);

            output.printNewline();

            if (remainingRepositoryCount == 0) {
                output.printLine("    This key has been used to register %s %s; it may no longer be used.",
                        totalRepositoryCount,
                        totalRepositoryCount > 1
                                ? "repositories"
                                : "repository");
            } else {
                output.printLine("    You may use this key to register %s more %s (out of %s).",
                        remainingRepositoryCount,
                        remainingRepositoryCount > 1
                                ? "repositories"
                                : "repository",
                        totalRepositoryCount);
            }
        }

        output.printNewline();
        output.printLine("REGISTRATION SUCCESSFUL");
        output.printNewline();
        output.printLine("Thank you for registering %s!", Version.getInstance().getReadableName());
        output.printLine("Visit http://www.%s/ in case you have any questions and for more information on %s.",
                Version.getInstance().getHost(),
                Version.getInstance().getReadableName());
    }

    /**
     * Nothing to finish after a successful registration; the details are printed by
     * printRegistration.
     */
    @Override
    public void end() {
    }

    /**
     * Called by the register command's failure path before the undo runs.
     */
    @Override
    public void registrationFailed() {
        output.printNewline();
        output.printErrorLine("REGISTRATION FAILED");
        output.printNewline();
    }
}
