/*
 * Console listener for registration. It prints progress while committers are detected, prompts for
 * GitLab credentials when asked, and prints either the registration summary or a failure banner.
 * All output goes through one ConsolePrinter; the verbose flag only decides whether individual
 * committers are printed. Valid GitLab answers are cached in fields, so a later call returns them
 * without prompting. onProgress is the success path and ends with the success banner, while
 * onRegistrationFailed prints only the failure banner.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import com.miratra.svngitkit.core.fetch.CommitId;
import org.tmatesoft.translator.license.LicenseException;
import org.tmatesoft.translator.license.License;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.repository.AuthorEntry;
import org.tmatesoft.translator.util.Version;

public class RegistrationReporter implements ProgressListener {

    /**
     * Pattern for a full month name, a two-digit day and a four-digit year; each use builds a new
     * SimpleDateFormat, so no formatter instance is shared.
     */
    private final static String DATE_PATTERN = "MMMM dd, yyyy";

    private final ConsolePrinter reporter;
    private final boolean verbose;

    /**
     * Cached answers: null and -1 mean no valid answer has been given yet, which makes the getters
     * prompt again.
     */
    private String gitLabToken;
    private int gitLabPort;

    public RegistrationReporter(ConsolePrinter reporter, boolean verbose) {
        this.reporter = reporter;
        this.verbose = verbose;
        this.gitLabToken = null;
        this.gitLabPort = -1;
    }

    @Override
    public void finishStep() {
        reporter.printVersion();
    }

    @Override
    public void startDetection(int repositoriesCount) {
        reporter.printBlankLine();
        // Example: a count of 1 prints "1 repository...", and a count of 3 prints "3
        // repositories...".
        reporter.printLine("Detecting committers in " + (repositoriesCount == 1 ? "1 repository..." : repositoriesCount + " repositories..."));
    }

    @Override
    public void onRepositoryProgress(int percentage, CommitId repository, File dir) {
        // The incoming value is already on a 0–100 scale, so it is passed as the done count over a
        // total of 100; the same percent drives both the number and the bar.
        final int percent = reporter.percent(percentage, 100);
        final String progressBar = reporter.progressBar(percent);
        reporter.updateProgress("%s  |  %s%%  %s", repository, Integer.valueOf(percent), progressBar);
    }

    @Override
    public void listCommitters(Collection committers) {
        // updateProgress(null) comes before any plain line is printed, as finishPhase in
        // TranslationProgressListener does after progress updates.
        reporter.updateProgress(null);
        if (verbose) {
            for (Object raw : committers) {
                AuthorEntry committer = (AuthorEntry) raw;
                reporter.printLine(committer.toString());
            }
        }
    }

    @Override
    public String getGitLabToken() {
        if (this.gitLabToken != null) {
            return this.gitLabToken;
        }

        Log.instance().debug("Prompting GitLab private token from console");

        reporter.printBlankLine();
        final String token = reporter.prompt("Specify GitLab private token; you can find it at Profile Settings | Account page: ");
        // Null or empty input is not cached, so the next call prompts again; callers must handle a
        // null result.
        if (token == null || token.length() == 0) {
            reporter.printLine("Invalid GitLab token specified");
            return null;
        }

        Log.instance().debug("Valid GitLab private token specified");

        this.gitLabToken = token;
        return token;
    }

    @Override
    public int getGitLabPort() {
        if (this.gitLabPort > 0) {
            return this.gitLabPort;
        }

        Log.instance().debug("Prompting GitLab port from console");

        reporter.printBlankLine();
        // At most five prompts. Empty input stops at once with -1. A non-numeric entry prints the
        // parse error and asks again. Example: "abc", then "0", then "8080" returns 8080 on the
        // third prompt and caches it.
        for (int i = 0; i < 5; i++) {
            final String sPort = reporter.prompt("Specify GitLab port: ");
            if (sPort == null || sPort.length() == 0) {
                reporter.printLine("No valid GitLab port specified");
                return -1;
            }

            try {
                final int port = Integer.parseInt(sPort);
                // Zero or negative numbers re-prompt without a message but still use up one of the
                // five attempts.
                if (port <= 0) {
                    continue;
                }

                Log.instance().debug("Valid GitLab port specified: %s", sPort);

                this.gitLabPort = port;
                return port;
            } catch (NumberFormatException e) {
                Log.instance().debug(e, "Invalid GitLab port input: %s", sPort);
                reporter.printLine("Invalid input '%s': %s", sPort, e.getMessage());
            }
        }
        // Reached only after five rejected numeric or non-numeric entries; nothing is cached, so a
        // later call starts a new round of prompts.
        reporter.printLine("No valid GitLab port specified");
        return -1;
    }

    @Override
    public void onProgress(License licenseInfo, int repositoriesLimit, int repositoriesCount, int repositoriesEverUsed) {
        reporter.printBlankLine();
        reporter.printLine("Registration information:");
        reporter.printBlankLine();
        final String registeredFor = licenseInfo.getRegisteredFor();
        if (registeredFor != null) {
            reporter.printLine("    Registered for:       %s", registeredFor);
        }
        final String purchaseId = licenseInfo.getPurchaseId();
        if (purchaseId != null) {
            reporter.printLine("    Purchase ID:          %s", purchaseId);
        }
        if (repositoriesLimit >= 0) {
            reporter.printLine("    Committers Limit:     %s", Integer.valueOf(repositoriesLimit));
        }
        // Each optional field is read in its own try, so a LicenseException from one getter is
        // logged and skips only that line. A limit of zero or less, or exactly Integer.MAX_VALUE,
        // prints nothing.
        try {
            final int svnCommittersLimit = licenseInfo.getCommittersLimit();
            if (svnCommittersLimit > 0 && svnCommittersLimit < Integer.MAX_VALUE) {
                reporter.printLine("    Committers Limit:     %s", Integer.valueOf(svnCommittersLimit));
            }
        } catch (LicenseException e) {
            Log.instance().debug(e);
        }
        try {
            final int gitLabLimit = licenseInfo.getGitLabUsersLimit();
            if (gitLabLimit > 0 && gitLabLimit < Integer.MAX_VALUE) {
                reporter.printLine("    GitLab Users Limit:   %s", Integer.valueOf(gitLabLimit));
            }
        } catch (LicenseException e) {
            Log.instance().debug(e);
        }
        try {
            final int gitCommittersLimit = licenseInfo.getGitCommittersLimit();
            if (gitCommittersLimit > 0 && gitCommittersLimit < Integer.MAX_VALUE) {
                reporter.printLine("    Git Committers Limit: %s", Integer.valueOf(gitCommittersLimit));
            }
        } catch (LicenseException e) {
            Log.instance().debug(e);
        }
        try {
            final int svnCommittersLimit = licenseInfo.getSvnCommittersLimit();
            if (svnCommittersLimit > 0 && svnCommittersLimit < Integer.MAX_VALUE) {
                reporter.printLine("    Subversion Committers Limit:     %s", Integer.valueOf(svnCommittersLimit));
            }
        } catch (LicenseException e) {
            Log.instance().debug(e);
        }
        try {
            final Date expirationDate = licenseInfo.getExpirationDate();
            if (expirationDate != null) {
                reporter.printLine("    Expiration date:      %s", new SimpleDateFormat(DATE_PATTERN).format(expirationDate));
            }
        } catch (LicenseException e) {
            Log.instance().debug(e);
        }
        try {
            final Date freeUpgradesUntil = licenseInfo.getFreeUpgradesUntil();
            if (freeUpgradesUntil != null) {
                reporter.printLine("    Free upgrades until:  %s", new SimpleDateFormat(DATE_PATTERN).format(freeUpgradesUntil));
            }
        } catch (LicenseException e) {
            Log.instance().debug(e);
        }
        try {
            if (licenseInfo.getScope().isEap()) {
                reporter.printLine("    Registration scope:   %s EAP builds.", Version.getInstance().getName());
            }
        } catch (LicenseException e) {
            Log.instance().debug(e);
        }
        if (repositoriesCount >= 0) {
            // Clamped at zero. Example: 5 allowed and 3 used gives "2 more repositories (out of
            // 5)". 5 allowed and 7 used gives 0, which selects the "may no longer be used" message
            // with "5 repositories".
            final int availableForRegistration = Math.max(repositoriesCount - repositoriesEverUsed, 0);
            reporter.printBlankLine();
            if (availableForRegistration == 0) {
                reporter.printLine("    This key has been used to register %s %s; it may no longer be used.",
                    Integer.valueOf(repositoriesCount),
                    repositoriesCount > 1 ? "repositories" : "repository");
            } else {
                reporter.printLine("    You may use this key to register %s more %s (out of %s).",
                    Integer.valueOf(availableForRegistration),
                    availableForRegistration > 1 ? "repositories" : "repository",
                    Integer.valueOf(repositoriesCount));
            }
        }

        reporter.printBlankLine();
        reporter.printLine("REGISTRATION SUCCESSFUL");
        reporter.printBlankLine();
        reporter.printLine("Thank you for registering %s!", Version.getInstance().getName());
        reporter.printLine("Visit http://www.%s/ in case you have any questions and for more information on %s.",
            Version.getInstance().getHost(),
            Version.getInstance().getName());
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onRegistrationFailed() {
        reporter.printBlankLine();
        reporter.printRed("REGISTRATION FAILED");
        reporter.printBlankLine();
    }
}
