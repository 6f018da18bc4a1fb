/*
 * Formats and writes the translator's console output: plain, indented, colored and error lines, a
 * progress line redrawn in place, usage and version text, and multi-section error reports built
 * from positional String.format templates. Output goes to the streams given to the constructor.
 * When those are null, it goes to the Jansi AnsiConsole streams, and input is read from standard
 * input. Many public methods are thin aliases for a few core writers, so a change to println,
 * print, printError, printlnToErr or printDetails reaches all of them. The static format methods
 * only build strings for callers to print or pass on. The progress line, the info prefix and the
 * cached input reader are the instance state kept between calls.
 */
package org.tmatesoft.translator.process;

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

import org.fusesource.jansi.Ansi;
import org.fusesource.jansi.AnsiConsole;
import org.tmatesoft.translator.config.TranslatorConfig;
import org.tmatesoft.translator.license.LicenseViolation;
import org.tmatesoft.translator.license.ViolationType;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.hooks.GitLayoutChange;
import org.tmatesoft.translator.sync.SyncRefs;
import org.tmatesoft.translator.repository.UnsyncedCommit;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * @noinspection UnusedDeclaration
 */
public class ConsolePrinter {

	// Length of a simple progress bar, in blocks
	private static final int PROGRESS_BAR_LENGTH = 10;

	// Prefix to use in case of errors
	private static final String ERROR_PREFIX = "error: ";

	// Prefix to use for detailed messages
	private static final String DETAILS_PREFIX = "    ";

	// Currently printed progress bar (full line)
	private String progressLine;

	// ECHO STREAMS

	private final PrintStream out;
	/**
	 * A null stream makes getOut or getErr fall back on each call, so the no-argument constructor
	 * writes through AnsiConsole.
	 */
	private final PrintStream err;
	private final InputStream in;
	/**
	 * Reader cached by readLine together with the stream it wraps. A new reader is made only when
	 * getIn returns a different stream object, so lines buffered ahead are not lost between
	 * prompts.
	 */
	private BufferedReader inReader;
	private InputStream inReaderStream;

	/**
	 * Header printed before each full report. The positions are 1 the readable name, 2 the product
	 * URL and 3 the edition text from Version.describe.
	 */
	private static final String ERROR_REPORT_HEADER =
			"\n"
					+ "%1$s ERROR REPORT (%3$s):\n\n"
					+ "You've received this message because %1$s (%2$s) is installed in your repository\n"
					+ "and an error that needs to be dealt with has occurred in %1$s translation engine.\n";

	/**
	 * Callers pass nine positional arguments in this order: message, script name, trace path,
	 * readable name, log path, issue tracker URL, Subversion state, Git state and recovery URL.
	 * This template uses positions 1 and 5 to 9.
	 */
	private static final String UNRECOVERABLE_ERROR =
			"UNRECOVERABLE ERROR:\n"
					+ "\t%1$s\n"
					+ "\n"
					+ "CURRENT STATE:\n"
					+ " \tSubversion: %7$s\n"
					+ "\tGit       : %8$s\n"
					+ "\n"
					+ "TO RECOVER:\n"
					+ "\tFollow Error Recovery procedure described at\n"
					+ "\t   %9$s\n"
					+ "\n"
					+ "TO REPORT:\n"
					+ "\t1) Get error log from the server at\n"
					+ "\t   '%5$s'\n"
					+ "\n"
					+ "\t2) Report an issue at %6$s\n"
					+ "\n"
					+ "THANK YOU!";

	/**
	 * Same layout and argument order as UNRECOVERABLE_ERROR under a WARNING heading. It is filled
	 * only by formatWarningReport, which returns the text instead of printing it.
	 */
	private static final String WARNING_REPORT =
			"WARNING:\n"
					+ "\t%1$s\n"
					+ "\n"
					+ "CURRENT STATE:\n"
					+ " \tSubversion: %7$s\n"
					+ "\tGit       : %8$s\n"
					+ "\n"
					+ "TO RECOVER:\n"
					+ "\tFollow Error Recovery procedure described at\n"
					+ "\t   %9$s\n"
					+ "\n"
					+ "TO REPORT:\n"
					+ "\t1) Get error log from the server at\n"
					+ "\t   '%5$s'\n"
					+ "\n"
					+ "\t2) Report an issue at %6$s\n"
					+ "\n"
					+ "THANK YOU!";

	/**
	 * Three arguments: the message, the Subversion state, then the Git state, each state being
	 * READ AND WRITE or READ ONLY.
	 */
	private static final String SHORT_WARNING =
			"WARNING:\n"
					+ " \t%1$s\n"
					+ "\n"
					+ "CURRENT STATE:\n"
					+ " \tSubversion: %2$s\n"
					+ "\tGit       : %3$s\n";

	/**
	 * The arguments are 1 the message, 2 the script name, 3 the Subversion path used in the
	 * uninstall command, 4 the readable name, 5 the logs path and 6 the issue tracker URL.
	 */
	private static final String TEMPORARY_ERROR =
			"TEMPORARY ERROR:\n"
					+ "\t%1$s\n"
					+ "\n"
					+ "CURRENT STATE:\n"
					+ "\tBoth Git and Subversion repository are open for pushes or commits.\n"
					+ "\tYour commit was not committed, but you may retry it.\n"
					+ "\n"
					+ "TO RECOVER:\n"
					+ "\t  A) Address the problem if possible and then retry commit\n"
					+ "\tOR\n"
					+ "\t  B) Run on the server\n"
					+ "\t     $ %2$s uninstall %3$s\n"
					+ "\n"
					+ "\tIMPORTANT: As soon as %4$s is uninstalled, both Git and Subversion repositories\n"
					+ "\t           will become open, but no synchronization will take place.\n"
					+ "\n"
					+ "TO REPORT:\n"
					+ "\tReport an issue at %6$s\n"
					+ "\tYou may find logs on the server at '%5$s'\n"
					+ "\n"
					+ "THANK YOU!";

	/**
	 * Uses the same positions as TEMPORARY_ERROR. printInvalidSvnConfig puts its gitDir path at
	 * position 3 and its svnDir at position 5, which is shown as the error log location.
	 */
	private static final String INVALID_SVN_CONFIG =
			"UNRECOVERABLE ERROR:\n"
					+ "\t%1$s\n"
					+ "\n"
					+ "CURRENT STATE:\n"
					+ "\tInvalid Subversion repository configuration.\n"
					+ "\n"
					+ "TO RECOVER:\n"
					+ "\tFix Subversion repository configuration,\n"
					+ "\tRun on the server:\n"
					+ "\t   $ %2$s install %3$s\n"
					+ "\n"
					+ "TO REPORT:\n"
					+ "\t1) Get error log from the server at\n"
					+ "\t   '%5$s'\n"
					+ "\n"
					+ "\t2) Report an issue at %6$s\n"
					+ "\n"
					+ "THANK YOU!";

	/**
	 * Position 2 appears in both recovery commands and position 4 in the IMPORTANT note. The
	 * Subversion repository stays a placeholder in angle brackets for the user to fill in.
	 */
	private static final String INVALID_GIT_CONFIG =
			"UNRECOVERABLE ERROR:\n"
					+ "\t%1$s\n"
					+ "\n"
					+ "CURRENT STATE:\n"
					+ "\tInvalid git repository configuration.\n"
					+ "\n"
					+ "TO RECOVER:\n"
					+ "\tFind Subversion repository linked to this Git repository on the server,\n"
					+ "\tRun on that Subversion repository\n"
					+ "\t  A) $ %2$s install --rebuild <subversion repository>\n"
					+ "\tOR\n"
					+ "\t  B) $ %2$s uninstall <subversion repository>\n"
					+ "\n"
					+ "\tIMPORTANT: as soon as %4$s is uninstalled, both Git and Subversion repositories\n"
					+ "\t           will become open, but no synchronization will take place.\n"
					+ "\n"
					+ "TO REPORT:\n"
					+ "\t1) Get error log from the server at\n"
					+ "\t   '%5$s'\n"
					+ "\n"
					+ "\t2) Report an issue at %6$s\n"
					+ "\n"
					+ "THANK YOU!";

	/**
	 * Reads answers from System.in. Passing null for either stream keeps the AnsiConsole fallback
	 * for that stream.
	 */
	public ConsolePrinter(PrintStream out, PrintStream err) {
		this.out = out;
		this.err = err;
		this.in = System.in;
	}

	/**
	 * Switches Jansi escape output on through the static Ansi.setEnabled, which affects every Ansi
	 * builder in the process, not just this printer.
	 */
	public ConsolePrinter() {
		this.out = null;
		this.err = null;
		this.in = null;

		setAnsiEnabled(true);
	}

	// STANDARD OUTPUT

	public void print(String message) {
		getOut().print(message);
	}

	public void print(String format, Object... args) {
		// With no arguments the text is printed as given, so a message containing a percent sign
		// is not run through String.format and cannot fail on it.
		final String message = args != null && args.length > 0 ? String.format(format, args) : format;
		getOut().print(message);
	}

	public void println() {
		// Passes an explicit empty array so println takes its no-format branch and prints an empty
		// string followed by the stream's line separator.
		println("", new Object[]{});
	}

	public void println(String format, Object... args) {
		println(0, format, args);
	}

	// DETAILED MESSAGES

	public void printErrorDetails(String message, Object... args) {
		// The indent is written without a line end, so the message that follows lands on the same
		// indented line of the error stream.
		printToErr(DETAILS_PREFIX);
		printlnToErr(message, args);
	}

	public void printDetails(String format, Object... args) {
		print(DETAILS_PREFIX);
		println(format, args);
	}

	// STATUS

	public void printError(String format, Object... args) {
		printError(0, format, args);
	}

	public void println(int level, String format, Object... args) {
		// Formats only when arguments are present, as print does, then ends the line with the
		// stream's line separator.
		final String message = args != null && args.length > 0 ? String.format(format, args) : format;
		getOut().println(message);
	}

	// ERROR OUTPUT

	public void printErrorHighlighted(String message) {
		// The message is not formatted. It is wrapped in red and reset escapes and written to the
		// error stream.
		getErr().println(colorize(message, Ansi.Color.RED));
	}

	/**
	 * The text is not run through String.format, despite the parameter name. It is colored red and
	 * written to the output stream.
	 */
	public void printHighlighted(String format) {
		getOut().println(colorize(format, Ansi.Color.RED));
	}

	public void printWarning(String format, Object... args) {
		// Unlike println, this always runs String.format, even with no arguments, so a literal
		// percent sign in the text must be written as %%.
		getOut().println(colorize(String.format(format, args), Ansi.Color.YELLOW));
	}

	public void printError(int level, String format, Object... args) {
		final String message = args != null && args.length > 0 ? String.format(format, args) : format;
		// Each line of a multi-line message gets its own error prefix. split drops trailing empty
		// strings, so the newline that getErrorMessage puts after its last line yields no empty
		// prefix line. For example, "a\nb\n" prints two prefixed lines.
		for (String line : message.split("\n")) {
			printToErr(ERROR_PREFIX);
			printlnToErr(line);
		}
	}

	// DETAILED ERROR MESSAGES

	public void printToErr(String message) {
		getErr().print(message);
	}

	public void printlnToErr(String message, Object... args) {
		// Same rule as println: the message is formatted only when arguments are given, otherwise
		// it is printed verbatim.
		getErr().println(args != null && args.length > 0 ? String.format(message, args) : message);
	}

	// STREAMS

	private PrintStream getOut() {
		// Resolved on every call rather than stored, so a null field always maps to the current
		// AnsiConsole stream.
		if (out == null) return AnsiConsole.out();
		return out;
	}

	private PrintStream getErr() {
		if (err == null) return AnsiConsole.err();
		return err;
	}

	private InputStream getIn() {
		if (in == null) return System.in;
		return in;
	}

	// PROGRESS BAR

	public void printProgress(String format, Object... args) {
		Ansi ansi = Ansi.ansi();
		// When a progress line is showing, the cursor moves back by its length and the rest of the
		// line is erased, so the new text overwrites it in place. This relies on the progress text
		// having been printed without a line end.
		if (progressLine != null) {
			ansi = ansi.cursorLeft(progressLine.length()).eraseLine(Ansi.Erase.FORWARD);
		}

		// A non-null format draws the new line in yellow and resets the color. A null format only
		// erases the previous line and forgets it, and it prints nothing when no line is showing.
		if (format != null) {
			progressLine = DETAILS_PREFIX + String.format(format, args);
			getOut().print(ansi.fg(Ansi.Color.YELLOW).render(progressLine).fg(Ansi.Color.DEFAULT));
		} else if (progressLine != null) {
			getOut().print(ansi);
			progressLine = null;
		}

		// The progress text has no line end, so both streams are flushed to make it visible at
		// once.
		flush();
	}

	public void replacePreviousLine(String format, Object... args) {
		// Moves up one line and 128 columns left, then erases to the end of that line. The text
		// then replaces the line printed before it, for lines that fit within 128 columns.
		Ansi ansi = Ansi.ansi()
				.cursorUp(1)
				.cursorLeft(1024 / 8)
				.eraseLine(Ansi.Erase.FORWARD);

		// The rendered text, escapes included, reaches println as a format with no arguments, so
		// percent signs in it are printed as they are.
		println(ansi.render(String.format(format, args)).toString());
	}

	// HIGH-LEVEL CONSOLE MESSAGES

	public void printUsage(List commands) throws TranslatorException {
		final Version app = Version.getInstance();
		println("usage: %s <command> [options] [args]", app.getScriptName());
		println();
		println("Available commands:");

		final StringBuilder message = new StringBuilder();
		// The raw list is cast, so each element must be a Command. Entries with a null name, or
		// that are disabled, are left out.
		for (Object obj : commands) {
			final Command command = (Command) obj;
			if (command.getName() != null && command.isEnabled()) {
				message.append("\n");
				message.append("\t");
				command.appendName(message);
			}
		}

		// Each entry starts with its own line break, so the first command appears on the line
		// right after the heading.
		println(message.toString());
		println();
		println("Type '%s help <command>' for more information on a specific command.", app.getScriptName());
		println("Type '%s --version' to see the program version.", app.getScriptName());
		println();
		println("%s is a tool for a safe and smooth migration from Subversion to Git.", app.getReadableName());
		println("For additional information see http://%s/", app.getHost());
	}

	public void printCommandHelp(Command command) throws TranslatorException {
		final StringBuilder message = new StringBuilder();
		command.appendHelp(message);
		println(message.toString());
	}

	public void printShortVersion() {
		final Version app = Version.getInstance();
		println(app.describe());
		printEapWarning();
	}

	private void printEapWarning() {
		Version app = Version.getInstance();
		if (app.isEap()) {
			println("This is an EAP build, which you may not like to use in production environment.");
		}
	}

	public void printVersion() {
		final Version app = Version.getInstance();
		println("%s", app.describe());
		printEapWarning();
		println("  (c) TMate Software 2012-2017 (http://%s/)", app.getHost());
	}

	public void printException(TranslatorException error) {
		final String message = getErrorMessage(error);
		// getErrorMessage returns an empty string when no throwable in the chain has a message, so
		// a fixed text is printed instead. The message is passed with no arguments and is not
		// treated as a format.
		printError(message.length() == 0 ? "Unknown error" : message);
	}

	public void printUnexpectedError(Throwable error, File logs) {
		final String message = getErrorMessage(error);
		// An empty message is skipped, but the request to report is printed in both branches. It
		// names the absolute logs path when logs were written.
		if (message.length() != 0) {
			printError(message);
		}

		if (logs != null) {
			printError("Unexpected error has occurred; please report along with the logs ('%s')", logs.getAbsoluteFile());
			printError("  to %s, thank you!", Version.getInstance().getIssuesTrackerUrl());
		} else {
			printError("Unexpected error has occurred; please report to %s, thank you!", Version.getInstance().getIssuesTrackerUrl());
			printError("It was not possible to write logs.");
		}
	}

	public static String getErrorMessage(Throwable error) {
		// Collects messages from the throwable and each cause in turn. Multi-line messages are
		// split and trailing whitespace is stripped from each line. The result ends every line
		// with a newline and is empty when no message is found.
		List messages = new ArrayList();
		Set causes = new HashSet();

		String lastMessage = null;
		while (error != null) {
			final String message = error.getMessage();
			// A message equal to the one directly before it in the chain is skipped, so a wrapper
			// created with its cause's message adds nothing. lastMessage is also updated for null
			// messages, so only direct neighbours are compared.
			if (message != null && message.length() != 0 && (lastMessage == null || !lastMessage.equals(message))) {
				for (String line : message.split("\n")) {
					messages.add(line.replaceAll("\\s+$", ""));
				}
			}
			lastMessage = message;

			final Throwable cause = error.getCause();
			// Stops when a cause is seen a second time, which ends a cyclic chain. In a normal
			// chain the final null cause is added once and the while condition then ends the loop.
			if (causes.contains(cause)) break;

			causes.add(cause);
			error = cause;
		}

		// Drops lines repeated back to back, including across two throwables, such as a multi-line
		// message whose last line equals the next cause's first line.
		messages = removeDuplicates(messages);

		final StringBuilder text = new StringBuilder();
		for (Object obj : messages) {
			final String message = (String) obj;
			text.append(message).append('\n');
		}

		return text.toString();
	}

	public void printErrorReport(java.io.File source, ErrorReport report) {
		final Version app = Version.getInstance();
		final String appName = app.getReadableName();
		final String appUrl = String.format("http://%s/", app.getHost());
		final String edition = app.describe();
		final String appVersion = app.getScriptName();
		final String errorMessage = report.getDescription();
		final String traceFileName = source.getAbsolutePath();
		final String supportEmail = app.getIssuesTrackerUrl();
		// Each repository is shown as READ AND WRITE when the report marks it enabled, and
		// otherwise as READ ONLY.
		final String gitState = (report.isGitEnabled() ? "READ AND WRITE" : "READ ONLY");
		final String svnState = (report.isSvnEnabled() ? "READ AND WRITE" : "READ ONLY");
		if (report.isWarning()) {
			// Short warning with the state of both repositories
			printlnToErr(SHORT_WARNING, errorMessage, svnState, gitState);
		} else {
			// Full error report with recovery instructions
			printlnToErr(ERROR_REPORT_HEADER, appName, appUrl, edition);
			java.io.File reportFile = report.getFile();
			// Without a file in the report, the log directory that RepositoryLocator finds from
			// the source path is shown instead.
			if (reportFile == null) reportFile = RepositoryLocator.open(source).getLogDir();
			final String reportFileName = reportFile.getAbsolutePath();
			final String instructionsUrl = getRecoveryUrl();
			printlnToErr(
					UNRECOVERABLE_ERROR,
					errorMessage,
					appVersion,
					traceFileName,
					appName,
					reportFileName,
					supportEmail,
					svnState,
					gitState,
					instructionsUrl);
		}
	}

	/**
	 * Gathers the same fields as the full branch of printErrorReport but fills WARNING_REPORT and
	 * returns the text without printing anything. No header is included.
	 */
	public static String formatWarningReport(java.io.File source, ErrorReport report) {
		final Version app = Version.getInstance();
		final String appName = app.getReadableName();
		final String appVersion = app.getScriptName();
		final String errorMessage = report.getDescription();
		final String traceFileName = source.getAbsolutePath();
		final String supportEmail = app.getIssuesTrackerUrl();
		final String gitState = (report.isGitEnabled() ? "READ AND WRITE" : "READ ONLY");
		final String svnState = (report.isSvnEnabled() ? "READ AND WRITE" : "READ ONLY");
		java.io.File reportFile = report.getFile();
		if (reportFile == null) reportFile = RepositoryLocator.open(source).getLogDir();
		final String reportFileName = reportFile.getAbsolutePath();
		final String instructionsUrl = getRecoveryUrl();
		return String.format(
				WARNING_REPORT,
				errorMessage,
				appVersion,
				traceFileName,
				appName,
				reportFileName,
				supportEmail,
				svnState,
				gitState,
				instructionsUrl);
	}

	private static String getRecoveryUrl() {
		return "http://" + Version.getInstance().getHost() + "/book/#recovery";
	}

	public void printErrorReportHeader(String message) {
		final Version app = Version.getInstance();
		final String appName = app.getReadableName();
		// Unlike printErrorReport, this URL has no trailing slash.
		final String appUrl = String.format("http://%s", app.getHost());
		final String edition = app.describe();
		printlnToErr(
				ERROR_REPORT_HEADER,
				appName,
				appUrl,
				edition);
		// A null message prints only the header.
		if (message != null) {
			printlnToErr(message);
		}
	}

	/**
	 * Additional information: repository still open for commits.
	 *
	 * @param svnDir   svn directory
	 * @param config   configuration
	 * @param filePath description of the error
	 */
	public void printTemporaryError(java.io.File svnDir, TranslatorConfig config, String filePath) {
		final Version app = Version.getInstance();
		final String appName = app.getReadableName();
		final String appUrl = String.format("http://%s", app.getHost());
		final String edition = app.describe();
		printlnToErr(
				ERROR_REPORT_HEADER,
				appName,
				appUrl,
				edition);

		final String appVersion = app.getScriptName();
		// A null svnDir puts a placeholder text into both the uninstall command and the derived
		// logs path.
		final String svnUrl = svnDir == null ? "SVN_REPOS_PATH" : svnDir.getAbsolutePath();
		final String logsUrl;
		// Without a config, the logs path is derived from the Subversion path. A slash is added if
		// missing, then the script name and /logs/, so /srv/repo becomes /srv/repo/<script
		// name>/logs/.
		if (config == null) {
			final String svnMirror = svnUrl;
			final String svnSuffix = svnMirror.endsWith("/") ? svnMirror : svnMirror + "/";
			final String svnConfig = svnSuffix + Version.getInstance().getScriptName();
			final String svnLogs = svnConfig + "/logs/";
			logsUrl = svnLogs;
		} else {
			// With a config, its logs directory path is used through File.getPath, so it is shown
			// as the config holds it rather than made absolute.
			logsUrl = config.getLogsDirectory().getPath();
		}
		final String supportEmail = app.getIssuesTrackerUrl();
		printlnToErr(
				TEMPORARY_ERROR,
				filePath,
				appVersion,
				svnUrl,
				appName,
				logsUrl,
				supportEmail);
	}

	/**
	 * Additional information: broken SVN repository configuration.
	 *
	 * @param gitDir   repository directory
	 * @param svnDir   location of the error log
	 * @param filePath description of the error
	 */
	public void printInvalidSvnConfig(java.io.File gitDir, java.io.File svnDir, String filePath) {
		final Version app = Version.getInstance();
		final String appName = app.getReadableName();
		final String appUrl = String.format("http://%s", app.getHost());
		final String edition = app.describe();
		printlnToErr(
				ERROR_REPORT_HEADER,
				appName,
				appUrl,
				edition);

		final String appVersion = app.getScriptName();
		// gitDir must not be null, since getAbsolutePath is called on it directly. svnDir is
		// formatted through its toString.
		final String gitUrl = gitDir.getAbsolutePath();
		final String supportEmail = app.getIssuesTrackerUrl();
		printlnToErr(
				INVALID_SVN_CONFIG,
				filePath,
				appVersion,
				gitUrl,
				appName,
				svnDir,
				supportEmail);
	}

	/**
	 * Additional information: broken Git repository configuration.
	 *
	 * @param gitDir    git directory
	 * @param scriptDir location of the error log
	 * @param filePath  description of the error
	 */
	public void printInvalidGitConfig(java.io.File gitDir, java.io.File scriptDir, String filePath) {
		final Version app = Version.getInstance();
		final String appName = app.getReadableName();
		final String appUrl = String.format("http://%s", app.getHost());
		final String edition = app.describe();
		printlnToErr(
				ERROR_REPORT_HEADER,
				appName,
				appUrl,
				edition);

		final String appVersion = app.getScriptName();
		// gitDir must not be null here either. scriptDir is formatted through its toString as the
		// log location.
		final String gitUrl = gitDir.getAbsolutePath();
		final String supportEmail = app.getIssuesTrackerUrl();
		printlnToErr(
				INVALID_GIT_CONFIG,
				filePath,
				appVersion,
				gitUrl,
				appName,
				scriptDir,
				supportEmail);
	}

	/**
	 * Outputs a message for unsynced commits.
	 *
	 * @param unsynchronized list of unsynced commits
	 */
	public void printUnsyncedCommits(List unsynchronized) {
		println();
		// The formatted text already ends with a newline, so println leaves a blank line after it.
		// It is passed with no arguments and so printed verbatim.
		println(formatUnsyncedCommits(unsynchronized));
	}

	public static String formatUnsyncedCommits(List unsynchronized) {
		final StringBuilder message = new StringBuilder();
		// Headings switch between singular and plural on the list size. An empty list takes the
		// plural forms and lists no commits.
		if (unsynchronized.size() == 1) {
			message.append("The following commit could not be synchronized with Subversion repository\n"
					+ "and has been rolled back:\n");
		} else {
			message.append("The following commits could not be synchronized with Subversion repository\n"
					+ "and have been rolled back:\n");
		}

		for (Object obj : unsynchronized) {
			final UnsyncedCommit commit = (UnsyncedCommit) obj;
			message.append("  ");
			// The commit id text is cut to its first seven characters, so its string form must be
			// at least seven characters long.
			message.append(commit.getCommitId().toString().substring(0, 7));
			message.append(": ");
			message.append(commit.getOriginalRef().getName());
			message.append(" moved to ");
			message.append(commit.getStoredRef().getName());
			message.append("\n");
		}

		message.append("\nTo recover from the out of sync state:\n");
		message.append("\n1. Fetch commit notes by running the following command in your working tree:\n");
		message.append("  $ git fetch origin +");
		message.append(SyncRefs.NOTES_REF);
		message.append(":");
		message.append(SyncRefs.NOTES_REF);
		message.append("\n");

		if (unsynchronized.size() == 1) {
			message.append("\n2. Fetch unsynced commit:\n");
		} else {
			message.append("\n2. Fetch unsynced commits:\n");
		}
		for (int i = 0; i < unsynchronized.size(); i++) {
			// Only the first three entries and the last are shown, with an ellipsis after the
			// third when more than four commits exist. Five commits show indexes 0, 1, 2, an
			// ellipsis, then 4. Four commits show all of them with no ellipsis.
			if (i < 3 || i == unsynchronized.size() - 1) {
				UnsyncedCommit commit = (UnsyncedCommit) unsynchronized.get(i);
				message.append("  $ git fetch origin +");
				message.append(commit.getStoredRef().getName());
				message.append(":");
				message.append(commit.getStoredRef().getName());
				message.append("\n");
				if (i == 2 && unsynchronized.size() > 4) {
					message.append("  ...\n");
				}
			}
		}

		if (unsynchronized.size() == 1) {
			message.append("\n3. Follow recovery instructions:\n");
		} else {
			message.append("\n3. Follow recovery instructions for each unsynced commit:\n");
		}
		for (int i = 0; i < unsynchronized.size(); i++) {
			// Same selection as the fetch commands above, so both lists name the same commits.
			if (i < 3 || i == unsynchronized.size() - 1) {
				UnsyncedCommit commit = (UnsyncedCommit) unsynchronized.get(i);
				message.append("  $ git show --notes=subgit/unsynced ");
				message.append(commit.getStoredRef().getName());
				message.append("\n");
				if (i == 2 && unsynchronized.size() > 4) {
					message.append("  ...\n");
				}
			}
		}
		return message.toString();
	}

	/**
	 * Builds a message for license violations.
	 *
	 * @param violations list of violations
	 */
	public static String formatLicenseViolations(List violations) {
		final StringBuilder message = new StringBuilder();
		message.append(String.format(
				"\nYou've received this message because %s (http://%s/), is installed in your repository.\n",
				Version.getInstance().getReadableName(), Version.getInstance().getHost()));
		// A single violation of the EAP expiry type is shown alone with its own message. Any other
		// list, including an empty one, gets the registration heading followed by each violation's
		// message on its own line.
		if (violations.size() == 1
				&& ((LicenseViolation) violations.get(0)).getType() == ViolationType.EAP_BUILD_EXPIRED) {
			message.append(((LicenseViolation) violations.get(0)).getMessage());
			message.append("\n");
		} else {
			message.append(String.format(
					"Please read important information on %s registration:\n\n",
					Version.getInstance().getReadableName()));
			for (Object obj : violations) {
				final LicenseViolation violation = (LicenseViolation) obj;
				message.append(violation.getMessage());
				message.append("\n");
			}
		}
		return message.toString();
	}

	public String formatMissingKeyFile(List keyLocations) {
		final StringBuilder message = new StringBuilder();
		message.append("Registration key file has not been found at the following locations:\n\n");
		// Each location is written through its toString, indented by two spaces, with a blank line
		// before the closing hint.
		for (Object keyLocation : keyLocations) {
			message.append("  ");
			message.append(keyLocation);
			message.append('\n');
		}
		message.append('\n');
		message.append("You may specify registration key file location with the --key option.");
		return message.toString();
	}

	public static String formatNoChangedRefs() {
		return String.format("No changed refs detected:\n"
				+ "Please make sure STDIN is redirected into %s pre-receive hook", Version.getInstance().getScriptName());
	}

	// HIGH-LEVEL PUSH REACTION MESSAGES

	public static String formatRejectedRefs(List updates) {
		final StringBuilder message = new StringBuilder();
		message.append("Update of the following refs has been REJECTED:\n");
		for (Object obj : updates) {
			final GitLayoutChange update = (GitLayoutChange) obj;
			final String refName = update.getRef().getName();
			message.append("\t");
			message.append(refName);
			message.append("\n");
		}
		return message.toString();
	}

	// HIGH-LEVEL REQUEST REACTION MESSAGES

	public static String formatCommitRejected() {
		return String.format("Commit rejected: %1$s installation is in progress.\n" +
				"Commits will be allowed as soon as %1$s installation is completed.", Version.getInstance().getReadableName());
	}

	public static String formatPushRejected() {
		return String.format("Push rejected: %1$s installation is in progress.\n" +
				"Pushes will be allowed as soon as %1$s installation is completed.", Version.getInstance().getReadableName());
	}

	public static String formatOperationRejected() {
		return String.format("Operation rejected: %1$s installation is in progress.\n" +
				"Operations will be allowed as soon as %1$s installation is completed.", Version.getInstance().getReadableName());
	}

	public void printErrorMessage(String message) {
		printlnToErr(message);
	}

	public void setAnsiEnabled(boolean enabled) {
		Ansi.setEnabled(enabled);
	}

	public void printPath(java.io.File input, String fullPath) {
		final String id = formatRepositoryPath(fullPath);
		// The repository path is normalized by formatRepositoryPath and printed indented, followed
		// by the input file through its toString.
		printDetails("%s : %s", id, input);
	}

	public String formatProgressBar(int percent) {
		final int barWidth;
		if (percent >= 100) {
			barWidth = PROGRESS_BAR_LENGTH;
		} else {
			// Scales the percentage to the bar length and rounds down, so 45 gives floor(4.5) = 4
			// bars and 6 spaces: [||||      ]. Values of 100 or more fill all ten blocks.
			barWidth = (int) Math.floor(percent * ((double) PROGRESS_BAR_LENGTH) / 100);
		}

		final StringBuilder str = new StringBuilder();
		str.append('[');
		for (int i = 0; i < barWidth; i++) {
			str.append('|');
		}
		for (int i = 0; i < PROGRESS_BAR_LENGTH - barWidth; i++) {
			str.append(' ');
		}
		str.append(']');

		return str.toString();
	}

	public int getPercentage(long written, long total) {
		// Values at or beyond the total are reported as 100%.
		if (written >= total) return 100;
		// Truncates toward zero, so 1 of 3 gives 33. The check above also keeps a zero total from
		// reaching the division, so written 0 and total 0 return 100.
		return (int) (written / ((double) total) * 100);
	}

	public static String formatRepositoryPath(String fullRepositoryPath) {
		// Strips at most one leading and one trailing slash, then adds a single leading slash
		// back, so trunk/ and /trunk both become /trunk. Null, empty and a lone slash become
		// <root>.
		if (fullRepositoryPath != null) {
			if (fullRepositoryPath.startsWith("/")) {
				fullRepositoryPath = fullRepositoryPath.substring("/".length());
			}
			if (fullRepositoryPath.endsWith("/")) {
				fullRepositoryPath = fullRepositoryPath.substring(0, fullRepositoryPath.length() - 1);
			}
		}
		return fullRepositoryPath == null || fullRepositoryPath.length() == 0 ? "<root>"
				: "/" + fullRepositoryPath;
	}

	public static String quoteIfNeeded(String repositoryPath) {
		boolean escaped = false;
		// Any character other than a letter, digit, underscore, hyphen, dot, slash or backslash
		// wraps the whole path in double quotes, so my repo becomes "my repo". The path must not
		// be null, and an empty path is returned unquoted.
		for (char symbol : repositoryPath.toCharArray()) {
			if (!Character.isLetterOrDigit(symbol) && '_' != symbol && '-' != symbol && '.' != symbol
					&& '/' != symbol && '\\' != symbol) {
				escaped = true;
				break;
			}
		}
		if (escaped) {
			return "\"" + repositoryPath + "\"";
		}
		return repositoryPath;
	}

	private static List removeDuplicates(List lines) {
		// Only consecutive repeats are dropped. The same line appearing later, after a different
		// one, is kept.
		final List result = new ArrayList(lines.size());

		// Drop lines repeating the previous one
		String lastLine = null;
		for (Object lineObj : lines) {
			final String line = (String) lineObj;
			if (lastLine != null && lastLine.equals(line)) continue;
			result.add(line);
			lastLine = line;
		}

		return result;
	}

	/**
	 * Formats the text into one of the available colors.
	 *
	 * @param text  message text
	 * @param color color to use
	 * @return colorized message
	 */
	private static String colorize(String text, Ansi.Color color) {
		// The color is reset to the default after the text, so later output on the same stream
		// keeps its normal color.
		return Ansi.ansi().fg(color).render(text).fg(Ansi.Color.DEFAULT).toString();
	}

	// INTERACTIVE PROMPTS

	public void flush() {
		// Flushes output before error. A failure on either stream is logged rather than thrown.
		flush(getOut());
		flush(getErr());
	}

	public String prompt(String prompt) {
		// If no input stream at all (EOF immediately)
		if (getIn() == null) return null;

		// The prompt goes to the error stream and is flushed, so it shows before the read blocks
		// even without a line end and stays out of the output stream.
		getErr().print(prompt);
		getErr().flush();
		return readLine();
	}

	private String readLine() {
		// If no input stream at all (EOF immediately)
		if (getIn() == null) return null;

		// One reader is kept per input stream, so lines its buffering read ahead are there for the
		// next call.
		InputStream stream = getIn();
		if (inReader == null || inReaderStream != stream) {
			inReader = new BufferedReader(new InputStreamReader(stream));
			inReaderStream = stream;
		}
		try {
			// Returns null at end of input. An IOException is logged and also yields null, so both
			// reach the caller as no answer.
			return inReader.readLine();
		} catch (IOException e) {
			Log.getInstance().error(e);
		}
		return null;
	}

	private void flush(PrintStream stream) {
		try {
			// Catches any Throwable so a flush does not interrupt the caller. A null stream is
			// skipped.
			if (stream != null) stream.flush();
		} catch (Throwable e) {
			Log.getInstance().error(e);
		}
	}

	// FORMS OTHER CALLERS USE

	public void printLine(String format, Object... args) {
		// Forwards to println, so the text is formatted only when arguments are given.
		println(format, args);
	}

	public void printBlankLine() {
		println();
	}

	public void newLine() {
		println();
	}

	public void printErrLine(String format, Object... args) {
		printlnToErr(format, args);
	}

	public void printErrText(String message) {
		printToErr(message);
	}

	public void printOut(String message) {
		print(message);
	}

	public void printOutFormatted(String format, Object... args) {
		print(format, args);
	}

	public void printOutIndented(String format, Object... args) {
		printDetails(format, args);
	}

	public void printlnIndented(String format, Object... args) {
		printDetails(format, args);
	}

	public void printlnNote(String format, Object... args) {
		println(format, args);
	}

	public void printlnWarning(String format, Object... args) {
		printWarning(format, args);
	}

	public void printlnEmphasized(String message) {
		printHighlighted(message);
	}

	public void printRed(String message) {
		printHighlighted(message);
	}

	public void printRedError(String message) {
		printErrorHighlighted(message);
	}

	public String progressBar(int percent) {
		return formatProgressBar(percent);
	}

	public void updateProgress(String format, Object... args) {
		printProgress(format, args);
	}

	public void overwriteLine(String message) {
		// Passes the message through %s, so percent signs in it are printed as they are and not
		// read as format specifiers.
		replacePreviousLine("%s", message);
	}

	public void overwriteLine(String format, Object... args) {
		replacePreviousLine(format, args);
	}

	/**
	 * One line of a path mapping: the Subversion path and the Git repository it is translated
	 * into, e.g. "  trunk => /repo/.git".
	 */
	public void printMapping(java.io.File gitDirectory, String svnPath) {
		// The argument order is swapped relative to the parameters, so the Subversion path is
		// printed first.
		printOutIndented("%s => %s", svnPath, gitDirectory);
	}

	public void printPathStatus(java.io.File gitDirectory, String svnPath) {
		printMapping(gitDirectory, svnPath);
	}

	/**
	 * The version lines that start the output of a command.
	 */
	public void printHeader() {
		printVersion();
	}

	public int percent(long written, long total) {
		return getPercentage(written, total);
	}

	public int percentage(long written, long total) {
		return getPercentage(written, total);
	}

	public void printAbout() {
		printVersion();
	}

	public static String formatErrorChain(Throwable error) {
		return getErrorMessage(error);
	}

	public static String quotePath(String repositoryPath) {
		return quoteIfNeeded(repositoryPath);
	}

	public static String formatPath(String fullRepositoryPath) {
		return formatRepositoryPath(fullRepositoryPath);
	}

	public static String formatNoRefsDetected() {
		return formatNoChangedRefs();
	}

	public static String formatRegistrationNotice(List violations) {
		return formatLicenseViolations(violations);
	}

	// Prefix put before informational lines; null for none.
	private String infoPrefix;

	public void setPrefix(String prefix) {
		// A null prefix turns prefixing off for later info calls.
		this.infoPrefix = prefix;
	}

	public void info(String format, Object... args) {
		final String message = args != null && args.length > 0 ? String.format(format, args) : format;
		// The prefixed text is passed as the argument of %s, so a prefix or message containing a
		// percent sign is not formatted a second time.
		println("%s", infoPrefix == null ? message : infoPrefix + message);
	}

	public void warn(String format, Object... args) {
		// Forwards to printWarning, so the format is always run through String.format, even
		// without arguments.
		printWarning(format, args);
	}

	/**
	 * One indented list item; the item is printed as it is, not used as a format.
	 */
	public void printBullet(String item) {
		printlnIndented("%s", item);
	}
}
