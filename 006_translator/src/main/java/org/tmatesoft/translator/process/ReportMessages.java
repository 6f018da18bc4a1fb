/*
 * Formats and writes every user-facing message of the command line tool and its hooks: plain
 * lines, coloured lines, error lines with a prefix, a self-erasing progress line, usage and
 * version text, and multi-section error reports filled from positional templates. Printing methods
 * write to the output and error streams given to the constructor, or to the Jansi console streams
 * when those are null. Static build methods return strings without printing, so callers can pass
 * them on or print them later through an instance. The instance keeps two pieces of state between
 * calls: the last progress line, which the next progress call erases, and a line reader that is
 * kept for as long as the input stream stays the same.
 */
package org.tmatesoft.translator.process;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.Repository;
import org.fusesource.jansi.Ansi;
import org.fusesource.jansi.AnsiConsole;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.hook.CommitRecord;
import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.hook2.PathConflict;
import org.tmatesoft.translator.hook2.TranslationLocation;
import org.tmatesoft.translator.repository.RepositoryLayout;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.license.LicenseViolation;
import org.tmatesoft.translator.license.ViolationType;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;

/**
 * One object per console; the printing methods share its streams, the progress line and the input
 * reader, so calls on one instance are not independent of each other.
 */
public class ReportMessages {

    /**
     * Shared default whose output and error go to SVNFileUtil's dummy output and whose input is
     * its dummy input, so it is usable before any real console instance is assigned to this
     * mutable static field.
     */
    public static ReportMessages instance = new ReportMessages(new PrintStream(SVNFileUtil.DUMMY_OUT), new PrintStream(SVNFileUtil.DUMMY_OUT), SVNFileUtil.DUMMY_IN);

    /**
     * Number of character cells inside the brackets of progressBar; the percentage is scaled onto
     * this width.
     */
    private static final int BAR_WIDTH = 10;
    private static final String ERROR_PREFIX = "error: ";
    private static final String INDENT = "    ";

    /**
     * Text of the progress line currently on screen, including its indent, or null when none is
     * shown; printProgress uses its length to move the cursor back before erasing.
     */
    private String progressLine;
    private final PrintStream out;
    private final PrintStream err;
    private final InputStream in;
    /**
     * Reader kept across prompts, because a fresh BufferedReader on each read could lose input
     * that an earlier reader had already buffered from the same stream.
     */
    private BufferedReader inputReader;
    /**
     * Stream the cached reader wraps; comparing it with the current input stream decides whether
     * the reader must be rebuilt.
     */
    private InputStream inputReaderStream;

    /**
     * Any argument may be null; the stream accessors then fall back to the console streams or
     * System.in.
     */
    public ReportMessages(PrintStream out, PrintStream err, InputStream in) {
        this.out = out;
        this.err = err;
        this.in = in;
    }

    /**
     * Reads from System.in by default; colour is left at whatever Jansi setting is already in
     * effect.
     */
    public ReportMessages(PrintStream out, PrintStream err) {
        this(out, err, System.in);
    }

    /**
     * Uses the console streams and standard input, and turns on colour through a static Jansi
     * switch, which affects every instance, not just this one.
     */
    public ReportMessages() {
        this(null, null, null);
        setColorEnabled(true);
    }

    public void printVerbatim(@NotNull String format) {
        outStream().print(format);
    }

    /**
     * With no arguments the format is printed as is, so printFormatted("100%") prints "100%"
     * instead of making String.format fail on the lone percent sign.
     */
    public void printFormatted(@NotNull String format, Object... args) {
        String s = args == null || args.length <= 0 ? format : String.format(format, args);
        outStream().print(s);
    }

    public void printNewline() {
        printLine("");
    }

    /**
     * Writes to the output stream and adds a line separator; a null format is printed through
     * println and so shows up as the text "null".
     */
    public void printLine(@Nullable String format, Object... args) {
        printLineTo(0, format, args);
    }

    /**
     * Writes to the error stream, with the four-space indent and the line printed as two separate
     * calls.
     */
    public void printIndentedLine(@Nullable String format, Object... args) {
        printErr(INDENT);
        printErrLine(format, args);
    }

    /**
     * Same indent as printIndentedLine but on the output stream.
     */
    public void printIndentedLineText(@Nullable String format, Object... args) {
        printVerbatim(INDENT);
        printLine(format, args);
    }

    public void printErrorLines(@NotNull String format, Object... args) {
        printErrorMessageLines(0, format, args);
    }

    /**
     * Applies the same rule as printFormatted for an empty argument list; the indent argument does
     * not change what is printed.
     */
    public void printLineTo(int indent, @Nullable String format, Object... args) {
        String s = args == null || args.length <= 0 ? format : String.format(format, args);
        outStream().println(s);
    }

    /**
     * Takes the text as is, with no formatting, and writes it in red to the error stream.
     */
    public void printRedLine(@NotNull String format) {
        errStream().println(colorize(format, Ansi.Color.RED));
    }

    /**
     * Formats the message every time, even with no arguments, and writes it in red to the output
     * stream.
     */
    public void printErrorLine(@NotNull String format, Object... args) {
        String message = String.format(format, args);
        outStream().println(colorize(message, Ansi.Color.RED));
    }

    public void printYellowLine(@NotNull String format, Object... args) {
        String message = String.format(format, args);
        outStream().println(colorize(message, Ansi.Color.YELLOW));
    }

    /**
     * Splits the formatted text on newlines and prefixes each piece with "error: " on the error
     * stream. Since String.split drops trailing empty strings, a message ending in "\n" such as
     * "a\nb\n" gives two lines, not a third bare prefix. The indent argument does not change the
     * output.
     */
    public void printErrorMessageLines(int indent, @NotNull String format, Object... args) {
        String formattedMessage = args == null || args.length <= 0 ? format : String.format(format, args);
        String[] lines = formattedMessage.split("\n");
        for (String line : lines) {
            printErr(ERROR_PREFIX);
            printErrLine(line);
        }
    }

    public void printErr(@NotNull String format) {
        errStream().print(format);
    }

    public void printErrLine(@NotNull String format, Object... args) {
        errStream().println(args == null || args.length <= 0 ? format : String.format(format, args));
    }

    /**
     * Resolved on every call, so an instance built with null streams always writes to whatever
     * AnsiConsole returns at that moment.
     */
    @NotNull
    private PrintStream outStream() {
        return out == null ? AnsiConsole.out() : out;
    }

    @NotNull
    private PrintStream errStream() {
        return err == null ? AnsiConsole.err() : err;
    }

    /**
     * Never returns null: a null constructor argument falls back to System.in.
     */
    private InputStream inStream() {
        return in == null ? System.in : in;
    }

    /**
     * Shows one transient status line that each call replaces in place. If a line is on screen,
     * the cursor moves back its full length and the rest of the line is erased; for example the
     * previous "    copying" (11 characters) moves the cursor 11 columns left. A non-null format
     * then prints the new text in yellow, indented and without a newline. A null format only
     * erases and forgets the line. The streams are flushed at the end because, without a newline,
     * the text might otherwise stay buffered and not show up.
     */
    public void printProgress(@Nullable String format, Object... args) {
        Ansi ansi = Ansi.ansi();

        // erase the previously printed progress line before printing a new one
        if (progressLine != null) {
            // Assumes the cursor still sits at the end of the last progress line, so nothing else
            // should be printed on that line between progress calls.
            ansi = ansi.cursorLeft(progressLine.length()).eraseLine(Ansi.Erase.FORWARD);
        }

        if (format != null) {
            String newLine = String.format(format, args);
            progressLine = INDENT + newLine;
            // The colour is reset to default after the text so that output printed later is not
            // yellow.
            outStream().print(ansi.fg(Ansi.Color.YELLOW).render(progressLine).fg(Ansi.Color.DEFAULT));
        } else if (progressLine != null) {
            outStream().print(ansi);
            progressLine = null;
        }

        flushStreams();
    }

    /**
     * Replaces the line above the cursor: moves up one line and up to 128 columns left, erases to
     * the end of the line, writes the formatted text, and printLine then ends the line. The format
     * is always run through String.format, even with no arguments.
     */
    public void rewriteProgressLine(@NotNull String format, Object... dirLabel) {
        printLine(Ansi.ansi().cursorUp(1).cursorLeft(128).eraseLine(Ansi.Erase.FORWARD).render(String.format(format, dirLabel)).toString());
    }

    /**
     * Lists only commands that have a name and are enabled. Each name is preceded by a newline and
     * a tab, so the built text begins with a newline and leaves a blank line under the heading.
     */
    public void printUsage(@NotNull List<Command> commands) throws UsageException {
        Version version = Version.getInstance();
        printLine("usage: %s <command> [options] [args]", version.getScriptName());
        printNewline();
        printLine("Available commands:");
        StringBuilder sb = new StringBuilder();
        for (Command c : commands) {
            if (c.getName() != null && c.isEnabled()) {
                sb.append("\n");
                sb.append("\t");
                c.appendName(sb);
            }
        }
        printLine(sb.toString());
        printNewline();
        printLine("Type '%s help <command>' for more information on a specific command.", version.getScriptName());
        printLine("Type '%s --version' to see the program version.", version.getScriptName());
        printNewline();
        printLine("%s is a tool for a safe and smooth migration from Subversion to Git.", version.getReadableName());
        printLine("For additional information see http://%s/", version.getHost());
    }

    /**
     * The command writes its own help text into the builder, which is then printed as a single
     * line.
     */
    public void printCommandHelp(@NotNull Command command) throws TranslatorException {
        StringBuilder output = new StringBuilder();
        command.appendHelp(output);
        printLine(output.toString());
    }

    /**
     * The EAP notice follows the version text only for EAP builds.
     */
    public void printVersion() {
        printLine(Version.getInstance().describe());
        printEapWarning();
    }

    private void printEapWarning() {
        if (Version.getInstance().isEap()) {
            printLine("This is an EAP build, which you may not like to use in production environment.");
        }
    }

    public void printAbout() {
        Version v = Version.getInstance();
        printLine("%s", v.describe());
        printEapWarning();
        printLine("  (c) Example Corp 2012-2021 (http://%s/)", v.getHost());
    }

    /**
     * Prints the whole cause chain with one "error: " prefix per line, and falls back to "Unknown
     * error" when no throwable in the chain has a non-empty message.
     */
    public void printError(@NotNull TranslatorException e) {
        String message = messagesOf(e);
        printErrorLines(message.length() == 0 ? "Unknown error" : message);
    }

    /**
     * When the chain has no messages the cause lines are left out and only the request to report
     * is printed. The logs location is mentioned only when storage is known; otherwise the text
     * says that no logs could be written.
     */
    public void reportUnexpectedError(@NotNull Throwable throwable, @Nullable File storage) {
        String message = messagesOf(throwable);
        if (message.length() != 0) {
            printErrorLines(message);
        }

        if (storage != null) {
            printErrorLines("Unexpected error has occurred; please report along with the logs ('%s')", storage.getAbsoluteFile());
            printErrorLines("  to %s, thank you!", Version.getInstance().getIssuesTrackerUrl());
        } else {
            printErrorLines("Unexpected error has occurred; please report to %s, thank you!", Version.getInstance().getIssuesTrackerUrl());
            printErrorLines("It was not possible to write logs.");
        }
    }

    /**
     * Collects the messages of a throwable and its causes as lines, each ending with "\n", or
     * returns an empty string when there are none. A message equal to the previous throwable's
     * message is skipped, which drops the usual copy made when an exception wraps its cause.
     * Multi-line messages are split and each line loses trailing whitespace, and adjacent equal
     * lines are then merged. For example, a wrapper "x" around a cause "x" gives "x\n".
     */
    @NotNull
    public static String messagesOf(@Nullable Throwable e) {
        List<String> messages = new ArrayList<>();
        Set<Throwable> visitees = new HashSet<>();

        String prev = null;
        while (e != null) {
            String message = e.getMessage();
            // Compares with the previous throwable's message only, so the same text further up the
            // chain, with a different message in between, is kept again.
            if (message != null && message.length() != 0 && (prev == null || !prev.equals(message))) {
                for (String line : message.split("\n")) {
                    messages.add(line.replaceAll("\\s+$", ""));
                }
            }

            prev = message;

            // stop on cyclic cause chains
            Throwable t = e.getCause();
            // Only causes are recorded, so the walk stops once a cause already visited comes round
            // again; a null cause ends the loop through the while test instead.
            if (visitees.contains(t)) {
                break;
            }

            visitees.add(t);
            e = t;
        }

        List<String> uniqueMessages = removeConsecutiveDuplicates(messages);

        StringBuilder messageBuilder = new StringBuilder();
        for (String message : uniqueMessages) {
            messageBuilder.append(message).append('\n');
        }

        return messageBuilder.toString();
    }

    /**
     * Report heading; its positional arguments are 1 product name, 2 site URL and 3 version
     * description, and every report printed to the error stream starts with it.
     */
    private static final String ERROR_REPORT_HEADER =
            new StringBuilder()
                    .append("\n%1$s ERROR REPORT (%3$s):\n\n")
                    .append("You've received this message because %1$s (%2$s) is installed in your repository\n")
                    .append("and an error that needs to be dealt with has occurred in %1$s translation engine.\n")
                    .toString();
    /**
     * The repository report templates share one argument order: 1 message, 2 script name, 3
     * repository path, 4 product name, 5 log location, 6 issue tracker, 7 Subversion access, 8 Git
     * access and 9 recovery URL. Each template uses only the positions it needs, and String.format
     * ignores the extra arguments.
     */
    private static final String UNRECOVERABLE_REPORT =
            new StringBuilder()
                    .append("UNRECOVERABLE ERROR:\n\t%1$s\n\n")
                    .append("CURRENT STATE:\n")
                    .append(" \tSubversion: %7$s\n")
                    .append("\tGit       : %8$s\n\n")
                    .append("TO RECOVER:\n")
                    .append("\tFollow Error Recovery procedure described at\n")
                    .append("\t   %9$s\n\n")
                    .append("TO REPORT:\n")
                    .append("\t1) Get error log from the server at\n")
                    .append("\t   '%5$s'\n\n")
                    .append("\t2) Report an issue at %6$s\n\n")
                    .append("THANK YOU!")
                    .toString();

    /**
     * Same text and argument positions as UNRECOVERABLE_REPORT except for the heading;
     * buildWarningMessage returns it instead of printing it.
     */
    private static final String WARNING_REPORT =
            new StringBuilder()
                    .append("WARNING:\n\t%1$s\n\n")
                    .append("CURRENT STATE:\n")
                    .append(" \tSubversion: %7$s\n")
                    .append("\tGit       : %8$s\n\n")
                    .append("TO RECOVER:\n")
                    .append("\tFollow Error Recovery procedure described at\n")
                    .append("\t   %9$s\n\n")
                    .append("TO REPORT:\n")
                    .append("\t1) Get error log from the server at\n")
                    .append("\t   '%5$s'\n\n")
                    .append("\t2) Report an issue at %6$s\n\n")
                    .append("THANK YOU!")
                    .toString();

    /**
     * Compact warning with its own order: 1 message, 2 Subversion access and 3 Git access.
     */
    private static final String WARNING_SHORT =
            new StringBuilder()
                    .append("WARNING:\n \t%1$s\n\n")
                    .append("CURRENT STATE:\n")
                    .append(" \tSubversion: %2$s\n")
                    .append("\tGit       : %3$s\n")
                    .toString();

    /**
     * Uses positions 1 to 6 of the shared order; the uninstall command is built from the script
     * name (2) and repository path (3).
     */
    private static final String TEMPORARY_ERROR_REPORT =
            new StringBuilder()
                    .append("TEMPORARY ERROR:\n\t%1$s\n\n")
                    .append("CURRENT STATE:\n")
                    .append("\tBoth Git and Subversion repository are open for pushes or commits.\n")
                    .append("\tYour commit was not committed, but you may retry it.\n\n")
                    .append("TO RECOVER:\n")
                    .append("\t  A) Address the problem if possible and then retry commit\n\tOR\n")
                    .append("\t  B) Run on the server\n")
                    .append("\t     $ %2$s uninstall %3$s\n\n")
                    .append("\tIMPORTANT: As soon as %4$s is uninstalled, both Git and Subversion repositories\n")
                    .append("\t           will become open, but no synchronization will take place.\n\n")
                    .append("TO REPORT:\n")
                    .append("\tReport an issue at %6$s\n\tYou may find logs on the server at '%5$s'\n\n")
                    .append("THANK YOU!")
                    .toString();

    /**
     * Uses the shared order; the install command is built from positions 2 and 3, and position 5
     * is the mirror storage.
     */
    private static final String INVALID_SVN_CONFIG_REPORT =
            new StringBuilder()
                    .append("UNRECOVERABLE ERROR:\n\t%1$s\n\n")
                    .append("CURRENT STATE:\n")
                    .append("\tInvalid Subversion repository configuration.\n\n")
                    .append("TO RECOVER:\n")
                    .append("\tFix Subversion repository configuration,\n")
                    .append("\tRun on the server:\n")
                    .append("\t   $ %2$s install %3$s\n\n")
                    .append("TO REPORT:\n")
                    .append("\t1) Get error log from the server at\n")
                    .append("\t   '%5$s'\n\n")
                    .append("\t2) Report an issue at %6$s\n\n")
                    .append("THANK YOU!")
                    .toString();

    /**
     * Position 3 goes unused here, because the Subversion repository has to be found by hand and
     * the command shows a placeholder instead.
     */
    private static final String INVALID_GIT_CONFIG_REPORT =
            new StringBuilder()
                    .append("UNRECOVERABLE ERROR:\n\t%1$s\n\n")
                    .append("CURRENT STATE:\n")
                    .append("\tInvalid git repository configuration.\n\n")
                    .append("TO RECOVER:\n")
                    .append("\tFind Subversion repository linked to this Git repository on the server,\n")
                    .append("\tRun on that Subversion repository\n")
                    .append("\t  A) $ %2$s install --rebuild <subversion repository>\n\tOR\n")
                    .append("\t  B) $ %2$s uninstall <subversion repository>\n\n")
                    .append("\tIMPORTANT: as soon as %4$s is uninstalled, both Git and Subversion repositories\n")
                    .append("\t           will become open, but no synchronization will take place.\n\n")
                    .append("TO REPORT:\n")
                    .append("\t1) Get error log from the server at\n")
                    .append("\t   '%5$s'\n\n")
                    .append("\t2) Report an issue at %6$s\n\n")
                    .append("THANK YOU!")
                    .toString();

    /**
     * Has its own order: 1 message, 2 commit, 3 Git repository path, 4 product name, 5 repository
     * path, 6 log location, 7 issue tracker, 8 script name and 9 documentation URL;
     * buildGitObjectError passes its arguments in exactly this order.
     */
    private static final String UNREADABLE_OBJECT_REPORT =
            "UNRECOVERABLE ERROR:\n\t%1$s\n\n" +
                    "CURRENT STATE:\n" +
                    "\tGit object %2$s can't be accessed in the Git repository %3$s.\n\n" +
                    "POSSIBLE REASONS:\n" +
                    "\t1) Git server is out of memory, available disk space,\n" +
                    "\t   processes count, or open files limits;\n" +
                    "\t2) When pushing through SSH, the system user on behalf of which.\n" +
                    "\t   %4$s daemon is running is not allowed to read files created by SSH user.\n" +
                    "TO RECOVER:\n" +
                    "\t1) Make sure Git server has enough memory, disk resources AND high enough\n" +
                    "\t   open handler and processes count limits.\n" +
                    "\t2) When pushing through SSH, either\n" +
                    "\t   A) make sure the SSH user is the same user on behalf of which the %4$s is running\n" +
                    "\t        AND\n" +
                    "\t      is the same as the system user which is the owner of the Git repository; OR\n" +
                    "\t   B) set 'core.shared' option to 'true' in %4$s configuration file, run\n" +
                    "\t        $ %8$s install %5$s\n" +
                    "\t      to apply changes and make sure the owner of the Git repository and SSH user\n" +
                    "\t      belong to the same system group.\n" +
                    "\t      For details regarding sharing Git repository for a system group see:\n" +
                    "\t        %9$s\n\n" +
                    "\tOnce you have (1) and (2) fixed, retry push.\n\n" +
                    "TO REPORT:\n" +
                    "\t1) Get error log from the server at\n" +
                    "\t   '%6$s'\n\n" +
                    "\t2) Report an issue at %7$s\n\n" +
                    "THANK YOU!";

    /**
     * Logs point to the mirror storage when given, otherwise to the logs directory of the layout
     * for the repository file. Without a repository file the install command shows the literal
     * placeholder REPOS_PATH. A path with spaces such as "/srv/svn/my repo" is put in double
     * quotes so the printed command can be pasted into a shell.
     */
    @NotNull
    public static String buildGitObjectError(@NotNull String message, @NotNull CommitId commit, @NotNull RepositoryKey directory, @Nullable File repositoryFile, @Nullable File mirrorStorage) {
        Version version = Version.getInstance();
        String name = version.getReadableName();
        String cmdname = version.getScriptName();
        String issuesUrl = version.getIssuesTrackerUrl();
        String logs = mirrorStorage == null ? RepositoryLayout.forDirectory(repositoryFile).getLogsDir().getAbsolutePath() : mirrorStorage.getAbsolutePath();
        String recoveryUrl = "https://git-scm.com/docs/git-config#Documentation/git-config.txt-coresharedRepository";
        return String.format(UNREADABLE_OBJECT_REPORT, message, commit, directory.getPath(), name,
                repositoryFile == null ? "REPOS_PATH" : quoteArgument(repositoryFile.getAbsolutePath()), logs, issuesUrl, cmdname, recoveryUrl);
    }

    /**
     * A warning report prints only the short template with the message and access modes. An error
     * report prints the heading, then the full template with the report's own file, or with the
     * layout's logs directory when the report names no file. Each access flag turns into "READ AND
     * WRITE" when enabled and "READ ONLY" otherwise.
     */
    public void reportRepositoryError(@NotNull File repositoryFile, @NotNull ErrorReport errorReport) {
        Version version = Version.getInstance();
        String realName = version.getReadableName();
        String url = String.format("http://%s/", version.getHost());
        String versionText = version.describe();
        String scriptPath = version.getScriptName();
        String reportMessage = errorReport.getDescription();
        String repositoryPath = repositoryFile.getAbsolutePath();
        String trackerUrl = version.getIssuesTrackerUrl();
        String gitAccess = errorReport.isGitEnabled() ? "READ AND WRITE" : "READ ONLY";
        String svnAccess = errorReport.isSvnEnabled() ? "READ AND WRITE" : "READ ONLY";

        if(errorReport.isWarning()){
            printErrLine(WARNING_SHORT, reportMessage, svnAccess, gitAccess);
        } else {
            printErrLine(ERROR_REPORT_HEADER, realName, url, versionText);
            File file = errorReport.getFile();
            if (file == null) {
                RepositoryLayout repositoryLayout = RepositoryLayout.forDirectory(repositoryFile);
                file = repositoryLayout.getLogsDir();
            }
            String errorFile = file.getAbsolutePath();
            String recoveryUrl = recoveryUrl();
            printErrLine(UNRECOVERABLE_REPORT, reportMessage, scriptPath, repositoryPath, realName, errorFile, trackerUrl, svnAccess, gitAccess, recoveryUrl);
        }
    }

    /**
     * Fills the full warning template with the same values and log-location fallback as the error
     * branch of reportRepositoryError, but returns the text instead of printing it and prints no
     * heading.
     */
    public static String buildWarningMessage(@NotNull File repositoryFile, @NotNull ErrorReport errorReport){
        Version version = Version.getInstance();
        String name = version.getReadableName();
        String scriptPath = version.getScriptName();
        String reportMessage = errorReport.getDescription();
        String repositoryPath = repositoryFile.getAbsolutePath();
        String trackerUrl = version.getIssuesTrackerUrl();
        String gitAccess = errorReport.isGitEnabled() ? "READ AND WRITE" : "READ ONLY";
        String svnAccess = errorReport.isSvnEnabled() ? "READ AND WRITE" : "READ ONLY";
        File file = errorReport.getFile();
        if (file == null) {
            RepositoryLayout repositoryLayout = RepositoryLayout.forDirectory(repositoryFile);
            file = repositoryLayout.getLogsDir();
        }
        String errorFile = file.getAbsolutePath();
        String recoveryUrl = recoveryUrl();
        return String.format(WARNING_REPORT, reportMessage, scriptPath, repositoryPath, name, errorFile, trackerUrl, svnAccess, gitAccess, recoveryUrl);
    }

    /**
     * Built from the host reported by Version, so it follows the same site as the rest of the
     * report.
     */
    private static String recoveryUrl() {
        Version version = Version.getInstance();
        return "http://" + version.getHost() + "/book/#recovery";
    }

    /**
     * Prints the heading and then the message on its own, with no recovery or report sections; a
     * null message leaves only the heading.
     */
    public void reportFatalError(@Nullable String errorMessage) {
        Version version = Version.getInstance();
        String realName = version.getReadableName();
        String url = String.format("http://%s", version.getHost());
        String versionText = version.describe();
        printErrLine(ERROR_REPORT_HEADER, realName, url, versionText);
        if (errorMessage != null) {
            printErrLine(errorMessage);
        }
    }

    /**
     * Without settings the log location is derived from the repository path: a slash is added when
     * missing, then the product name and "/logs/". For example "/srv/svn/repo" becomes
     * "/srv/svn/repo/<name>/logs/". Without a repository file the placeholder SVN_REPOS_PATH
     * stands in both in that path and in the uninstall command.
     */
    public void reportTemporaryError(@Nullable File repositoryFile, @Nullable SvnGitSettings settings, @NotNull String temporaryMessage) {
        Version version = Version.getInstance();
        String realName = version.getReadableName();
        String url = String.format("http://%s", version.getHost());
        String versionText = version.describe();
        printErrLine(ERROR_REPORT_HEADER, realName, url, versionText);

        String scriptPath = version.getScriptName();
        String repositoryPath = repositoryFile == null ? "SVN_REPOS_PATH" : repositoryFile.getAbsolutePath();
        String errorFile;
        if (settings == null) {
            String mirrorPath = repositoryPath;
            if (!repositoryPath.endsWith("/")) {
                mirrorPath = mirrorPath + "/";
            }
            mirrorPath = mirrorPath + Version.getInstance().getName();
            errorFile = mirrorPath + "/logs/";
        } else {
            errorFile = settings.getLogsDirectory().getPath();
        }
        String trackerUrl = version.getIssuesTrackerUrl();
        printErrLine(TEMPORARY_ERROR_REPORT, temporaryMessage, scriptPath, repositoryPath, realName, errorFile, trackerUrl);
    }

    /**
     * The mirror storage is passed as a File, so position 5 prints its toString form rather than
     * an absolute path.
     */
    public void reportInvalidSvnConfig(@NotNull File repositoryFile, @NotNull File mirrorStorage, @NotNull String errorMessage) {
        Version version = Version.getInstance();
        String realName = version.getReadableName();
        String url = String.format("http://%s", version.getHost());
        String versionText = version.describe();
        printErrLine(ERROR_REPORT_HEADER, realName, url, versionText);

        String scriptPath = version.getScriptName();
        String repositoryPath = repositoryFile.getAbsolutePath();
        String trackerUrl = version.getIssuesTrackerUrl();
        printErrLine(INVALID_SVN_CONFIG_REPORT, errorMessage, scriptPath, repositoryPath, realName, mirrorStorage, trackerUrl);
    }
    /**
     * An unknown repository file prints as the literal "<unknown>" in the log location.
     */
    public void reportInvalidGitConfig(@NotNull RepositoryKey gitDirectory, @Nullable File repositoryFile, @NotNull String errorMessage) {
        Version version = Version.getInstance();
        String realName = version.getReadableName();
        String url = String.format("http://%s", version.getHost());
        String versionText = version.describe();
        printErrLine(ERROR_REPORT_HEADER, realName, url, versionText);

        String scriptPath = version.getScriptName();
        String gitDirectoryPath = gitDirectory.getPath();
        String issuesTrackerUrl = version.getIssuesTrackerUrl();
        printErrLine(INVALID_GIT_CONFIG_REPORT, errorMessage, scriptPath, gitDirectoryPath, realName, repositoryFile == null ? "<unknown>" : repositoryFile, issuesTrackerUrl);
    }

    /**
     * Prints a blank line before the message, all on the output stream.
     */
    public void printUnsyncedCommits(List<PathConflict> files){
        printNewline();
        printLine(buildUnsyncedCommitsMessage(files));
    }

    /**
     * Writes the rollback notice and three recovery steps, with singular or plural wording chosen
     * by whether exactly one conflict is given, so an empty list gets plural wording and no
     * entries. Steps 2 and 3 each list the first three entries and the last one. With six entries,
     * for example, indexes 0, 1, 2, then "...", then 5 are listed.
     */
    public static String buildUnsyncedCommitsMessage(List<PathConflict> files) {
        StringBuilder builder = new StringBuilder();
        if(files.size() == 1){
            builder.append("The following commit could not be synchronized with Subversion repository\n")
                    .append("and has been rolled back:\n");
        } else {
            builder.append("The following commits could not be synchronized with Subversion repository\n")
                    .append("and have been rolled back:\n");

        }
        for (PathConflict f: files) {
            builder.append("  ");
            // Shortens the commit id to its first seven characters, so its string form must be at
            // least that long.
            builder.append(f.getCommitId().toString().substring(0, 7));
            builder.append(": ");
            builder.append(f.getRefName());
            builder.append(" moved to ");
            builder.append(f.getUnsyncedRef());
            builder.append("\n");
        }
        builder.append("\nTo recover from the out of sync state:\n");
        builder.append("\n1. Fetch commit notes by running the following command in your working tree:\n");
        builder.append("  $ git fetch origin +").append(TranslationLocation.UNSYNCED_REF).append(":").append(TranslationLocation.UNSYNCED_REF).append("\n");
        if(files.size() == 1){
            builder.append("\n2. Fetch unsynced commit:\n");
        } else {
            builder.append("\n2. Fetch unsynced commits:\n");
        }
        // list the first three entries and the last one, eliding the rest
        for(int i = 0; i < files.size(); i++)
        {
            if(i < 3 || i == files.size() - 1){
                PathConflict f = files.get(i);
                builder.append("  $ git fetch origin +").append(f.getUnsyncedRef()).append(":").append(f.getUnsyncedRef()).append("\n");
                // The ellipsis goes after the third entry only when at least one entry is hidden;
                // with exactly four entries all four are listed and nothing is skipped.
                if(i == 2 && files.size() > 4){
                    builder.append("  ...\n");
                }
            }
        }
        if(files.size() == 1){
            builder.append("\n3. Follow recovery instructions:\n");
        } else {
            builder.append("\n3. Follow recovery instructions for each unsynced commit:\n");
        }
        for(int i = 0; i < files.size(); i++)
        {
            if(i < 3 || i == files.size() - 1){
                PathConflict f = files.get(i);
                builder.append("  $ git show --notes=subgit/unsynced ").append(f.getUnsyncedRef()).append("\n");
                // Same selection as the fetch list above, so both steps name the same commits.
                if(i == 2 && files.size() > 4){
                    builder.append("  ...\n");
                }
            }
        }
        return builder.toString();
    }

    /**
     * A list holding one expired-EAP violation prints only that message; any other list, including
     * an empty one, gets the registration heading followed by every message on its own line.
     * get(0) is only reached when the size is one, because the first test short-circuits.
     */
    @NotNull
    public static String buildRegistrationNotice(List<LicenseViolation> violations) {
        StringBuilder sb = new StringBuilder();
        if (violations.size() != 1 || violations.get(0).getType() != ViolationType.EAP_BUILD_EXPIRED) {
            sb.append(String.format("Please read important information on %s registration:\n\n", Version.getInstance().getReadableName()));
            for (LicenseViolation violation : violations) {
                sb.append(violation.getMessage());
                sb.append("\n");
            }
        } else {
            sb.append(violations.get(0).getMessage());
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Lists each searched location on its own indented line, then points to the --key option.
     */
    @NotNull
    public String buildMissingKeyMessage(List<File> locations) {
        StringBuilder sb = new StringBuilder();
        sb.append("Registration key file has not been found at the following locations:\n\n");
        for (File location : locations) {
            sb.append("  ");
            sb.append(location);
            sb.append('\n');
        }
        sb.append('\n');
        sb.append("You may specify registration key file location with the --key option.");
        return sb.toString();
    }

    /**
     * The word used depends on whether the left-over report is a warning or an error; the report
     * text and the file to delete follow.
     */
    public static String buildPreviousErrorMessage(File reportFile, ErrorReport errorReport) {
        String version = Version.getInstance().getReadableName();
        String whatHappened = errorReport.isWarning() ? "a warning" : " error report";
        String report = errorReport.getDescription();
        String reportFilePath = reportFile.getAbsolutePath();
        StringBuilder builder = new StringBuilder();
        builder.append("Previously installed version of ").append(version)
                .append(" has left ").append(whatHappened).append(":\n\n")
                .append(report)
                .append("\n\nManually remove the following file in order to proceed:\n  ").append(reportFilePath);
        return builder.toString();
    }

    /**
     * Shown when the pre-receive hook receives no ref updates on its standard input.
     */
    @NotNull
    public static String buildNoRefsMessage() {
        return String.format("No changed refs detected:\n" +
                "Please make sure STDIN is redirected into %s pre-receive hook", Version.getInstance().getName());
    }

    /**
     * Builds up to two sections, each repeating the rejection heading, with a blank line between
     * them only when both are present; two empty lists give an empty string. JGit's shortenRefName
     * drops prefixes such as "refs/heads/", so "refs/heads/a b" is shown as "a b".
     */
    @NotNull
    public static String buildRejectedRefsMessage(List<CommitRecord> specialCharacterRefs, List<CommitRecord> namespaceRefs) {
        StringBuilder builder = new StringBuilder();
        String rejectMessage = String.format("Update of the following refs has been REJECTED by %s:\n", Version.getInstance().getReadableName());
        if (!specialCharacterRefs.isEmpty()) {
            builder.append(rejectMessage);
            for (CommitRecord record : specialCharacterRefs) {
                String refShortName = Repository.shortenRefName(record.getRefName());
                builder.append("\t").append(refShortName).append("\n");
            }
            builder.append("Refs with special characters in names could not be mirrored to SVN.\n");
        }

        if (!namespaceRefs.isEmpty()) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(rejectMessage);
            for (CommitRecord record : namespaceRefs) {
                String refShortName = Repository.shortenRefName(record.getRefName());
                builder.append("\t").append(refShortName).append("\n");
            }
            builder.append("Refs in specific namespaces could not be mirrored to SVN.\n");
        }

        return builder.toString();
    }

    /**
     * Ref names are printed exactly as given, without shortening.
     */
    @NotNull
    public static String buildNonAsciiRefsMessage(List<String> refNames) {
        StringBuilder builder = new StringBuilder()
                .append("Update of the following refs has been REJECTED by ").append(Version.getInstance().getReadableName()).append(":\n");

        for (String refName : refNames) {
            builder.append("\t").append(refName).append("\n");
        }

        return builder.append("Refs with non-ASCII characters in names could not be mirrored to SVN.\n").toString();
    }

    /**
     * The product name fills both %1$s positions from one argument.
     */
    @NotNull
    public static String buildCommitRejectedMessage() {
        return String.format("Commit rejected: %1$s installation is in progress.\n" +
                "Commits will be allowed as soon as %1$s installation is completed.", Version.getInstance().getReadableName());
    }

    @NotNull
    public static String buildPushRejectedMessage() {
        return String.format("Push rejected: %1$s installation is in progress.\n" +
                "Pushes will be allowed as soon as %1$s installation is completed.", Version.getInstance().getReadableName());
    }

    @NotNull
    public static String buildOperationRejectedMessage() {
        return String.format("Operation rejected: %1$s installation is in progress.\n" +
                "Operations will be allowed as soon as %1$s installation is completed.", Version.getInstance().getReadableName());
    }

    /**
     * Writes the message unchanged to the error stream, with no indent and no formatting.
     */
    public void printIndentedMessage(@NotNull String message) {
        printErrLine(message);
    }

    /**
     * Sets a static Jansi switch; when it is off, colorize and the progress methods emit no escape
     * codes, so the change holds for every instance.
     */
    public void setColorEnabled(boolean enabled) {
        Ansi.setEnabled(enabled);
    }

    /**
     * Prints the normalised path text and then the file, indented on the output stream; for
     * example "trunk/" with file /a gives "    /trunk : /a".
     */
    public void printPathMessage(@NotNull File path, @Nullable String message) {
        message = formatPath(message);
        printIndentedLineText("%s : %s", message, path);
    }

    /**
     * Scales the percentage onto BAR_WIDTH cells, rounding down, with 100 or more giving a full
     * bar. For example 37 gives floor(3.7) = 3 filled cells, "[|||       ]".
     */
    public String progressBar(int percent) {
        int blockCount = percent >= 100 ? BAR_WIDTH : (int) Math.floor((((double) percent) * BAR_WIDTH) / 100.0);
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (int i = 0; i < blockCount; i++) {
            sb.append('|');
        }
        for (int i = 0; i < BAR_WIDTH - blockCount; i++) {
            sb.append(' ');
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Reaching or passing the total returns 100 before dividing, which also covers a total of zero
     * with a current of zero. Other values are truncated, so 1 of 3 gives 33.
     */
    public int percentOf(long current, long total) {
        if (current >= total) {
            return 100;
        }
        return (int) (((double) current / (double) total) * 100);
    }

    /**
     * Strips at most one leading and one trailing slash, then adds one leading slash back:
     * "trunk/" becomes "/trunk". Null, empty and "/" all become "<root>".
     */
    @NotNull
    public static String formatPath(@Nullable String message) {
        if (message != null) {
            if (message.startsWith("/")) {
                message = message.substring("/".length());
            }
            if (message.endsWith("/")) {
                message = message.substring(0, message.length() - 1);
            }
        }
        return message == null || message.length() == 0 ? "<root>" : "/" + message;
    }

    /**
     * Quotes the whole path once any character is not a letter, digit, underscore, hyphen, dot or
     * slash of either kind, so "/var/svn/repo" stays as is while "/var/svn/my repo" is quoted.
     */
    public static String quoteArgument(String path) {
        boolean shouldQuote = false;
        for (char ch : path.toCharArray()) {
            if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != '-' && ch != '.' && ch != '/' && ch != '\\') {
                shouldQuote = true;
                break;
            }
        }
        return shouldQuote ? "\"" + path + "\"" : path;
    }

    /**
     * Merges only equal neighbours, so "a", "a", "b" gives "a", "b" while "a", "b", "a" is kept
     * whole.
     */
    @NotNull
    private static List<String> removeConsecutiveDuplicates(@NotNull List<String> messages) {
        List<String> result = new ArrayList<>(messages.size());

        String prev = null;
        for (String message : messages) {
            if (prev != null && prev.equals(message)) {
                continue;
            }

            result.add(message);

            prev = message;
        }

        return result;
    }

    /**
     * Resets the colour to default after the message so the colour does not carry into later text.
     */
    private static String colorize(@NotNull String message, Ansi.Color color) {
        return Ansi.ansi().fg(color).render(message).fg(Ansi.Color.DEFAULT).toString();
    }

    /**
     * Flushes the output stream first, then the error stream.
     */
    public void flushStreams() {
        flushStream(outStream());
        flushStream(errStream());
    }

    /**
     * The prompt goes to the error stream and is flushed before the blocking read, so it is
     * visible while input is awaited. Returns null when input has ended or reading failed.
     */
    public String promptInput(String line) {
        if (inStream() == null)
            return null;

        errStream().print(line);
        errStream().flush();
        return readInputLine();
    }

    private String readInputLine() {
        if (inStream() == null)
            return null;

        InputStream stream = inStream();
        // The reader is rebuilt only when the input stream changes, so any read-ahead buffered on
        // the same stream is kept for the next prompt.
        if (inputReader == null || inputReaderStream != stream) {
            inputReader = new BufferedReader(new InputStreamReader(stream));
            inputReaderStream = stream;
        }
        try {
            return inputReader.readLine();
        } catch (IOException e) {
            // A read failure is logged and turned into a null result, just like the end of input.
            Logger2.getInstance().logException(e);
        }
        return null;
    }

    /**
     * Any Throwable from flushing is logged and swallowed, so flushStreams never throws.
     */
    private void flushStream(@Nullable PrintStream stream) {
        try {
            if (stream != null) {
                stream.flush();
            }
        } catch (Throwable e) {
            Logger2.getInstance().logException(e);
        }
    }

    // The listeners of the command line commands name the printing methods differently; these
    // forward to the methods above.

    public void println(@Nullable String format, Object... args) {
        // Writes to the output stream, the same as printLine.
        printLine(format, args);
    }

    public void newLine() {
        printNewline();
    }

    public void print(@NotNull String format, Object... args) {
        // Writes to the output stream without ending the line.
        printFormatted(format, args);
    }

    public void printIndented(@Nullable String format, Object... args) {
        // Goes to the error stream, as printIndentedLine does.
        printIndentedLine(format, args);
    }

    public void warning(@NotNull String format, Object... args) {
        // Yellow line on the output stream.
        printYellowLine(format, args);
    }

    public void error(@NotNull String format, Object... args) {
        // Red line on the output stream, not the error stream.
        printErrorLine(format, args);
    }

    /**
     * The version banner that starts the output of a command: the version and a blank line.
     */
    public void begin() {
        printVersion();
        printNewline();
    }

    /**
     * One line of a path mapping, e.g. "  trunk => refs/heads/master".
     */
    public void printMapping(@Nullable Object source, @Nullable Object target) {
        // Both values go through %s, so nulls print as "null"; the line is written to the error
        // stream with the four-space indent.
        printIndentedLine("%s => %s", source, target);
    }

    @NotNull
    public static String quotePath(@NotNull String path) {
        // Same quoting rule as quoteArgument.
        return quoteArgument(path);
    }

    /**
     * The version lines that start the output of fetch (printVersion).
     */
    public void printHeader() {
        printVersion();
    }

    /**
     * The blank line after the version lines.
     */
    public void printNotice() {
        printNewline();
    }

    /**
     * The message of a push whose objects are not all in the Git repository (daemon pre-receive):
     * the reason, the missing object and the location that needs it.
     */
    @NotNull
    public static String formatMissingObject(@Nullable String reason, @NotNull String objectId, @NotNull Object location,
                                             @Nullable Object svnUrl, @NotNull String gitPath) {
        // The placeholder order differs from the parameter order: the Git path fills the third %s,
        // before the location and the Subversion URL, and null values print as "null".
        return String.format("Failed to process pushed objects: %s\nObject %s is missing in Git repository '%s'"
                + " (location %s, Subversion URL %s).", reason, objectId, gitPath, location, svnUrl);
    }
}
