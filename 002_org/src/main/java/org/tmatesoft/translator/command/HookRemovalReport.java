package org.tmatesoft.translator.command;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.shareddaemon.SharedDaemonRepository;
import org.tmatesoft.translator.util.Version;

/**
 * Prints what uninstall removed: Subversion outcomes as soon as they are reported, the Git
 * repositories grouped at the end.
 */
public class HookRemovalReport implements HookReportListener {

    private final ConsolePrinter output;
    private final UninstallOptions options;

    /**
     * Kept in report order; a directory reported twice is listed once.
     */
    private final Set<File> removedRepositories = new LinkedHashSet<File>();
    /**
     * Same rule as removedRepositories. The sets are separate, so a directory reported both ways
     * is listed under both headings.
     */
    private final Set<File> alreadyRemovedRepositories = new LinkedHashSet<File>();

    public HookRemovalReport(ConsolePrinter output, UninstallOptions options) {
        this.output = output;
        this.options = options;
    }

    /**
     * The version line comes before every other line of the report.
     */
    public void begin() {
        output.printVersion();
    }

    /**
     * Prints each non-empty group of Git repositories; the wording follows the purge option.
     */
    public void end() {
        // Removed repositories print first, then already-removed ones. Empty groups print nothing,
        // so an uninstall that reported no Git repository adds nothing here.
        printGroup(removedRepositories, "have been removed from");
        printGroup(alreadyRemovedRepositories, "have been already removed from");
    }

    private void printGroup(Set<File> repositories, String verb) {
        if (repositories.isEmpty()) {
            return;
        }
        final String product = Version.getInstance().getReadableName();
        // One directory gives "Git repository:", and two or more give "Git repositories:".
        final String plural = repositories.size() == 1 ? "repository" : "repositories";
        output.printBlankLine();
        // With purge, the heading names files and configuration options rather than hooks.
        if (options.isPurge()) {
            output.printLine("%s files and configuration options %s Git %s:", product, verb, plural);
        } else {
            output.printLine("%s hooks %s Git %s:", product, verb, plural);
        }
        for (File repository : repositories) {
            output.printOutIndented("%s", repository.getPath());
        }
        output.printBlankLine();
    }

    public void repositoryRemoved(File gitDirectory) {
        removedRepositories.add(gitDirectory);
    }

    public void repositoryAlreadyRemoved(File gitDirectory) {
        alreadyRemovedRepositories.add(gitDirectory);
    }

    /**
     * Subversion outcomes print at once, unlike Git repositories, which wait for end(). So they
     * appear above the Git groups.
     */
    public void subversionRemoved() {
        printSubversion("have been removed from");
    }

    public void subversionAlreadyRemoved() {
        printSubversion("have been already removed from");
    }

    private void printSubversion(String verb) {
        final String product = Version.getInstance().getReadableName();
        output.printBlankLine();
        if (options.isPurge()) {
            output.printLine("%s files and configuration options %s Subversion repository:", product, verb);
        } else {
            output.printLine("%s hooks %s Subversion repository:", product, verb);
        }
        // String.valueOf prints "null" rather than throwing when the options hold no file.
        output.printOutIndented("%s", String.valueOf(options.getFile()));
        output.printBlankLine();
    }

    public void onRepository(SharedDaemonRepository repository) {
        output.printBlankLine();
        output.printLine("Repository unregistered from shared daemon at '%s'", repository.getDirectory());
    }
}
