/*
 * Listener for RevisionVerifier that prints verification progress and tracks the outcome. For each
 * repository, verifying records the latest revision and resets the missing flag, and progress
 * draws a bar. missingRevision prints an error for each absent revision. complete either marks a
 * mismatch or prints the verified count. summarize prints the final banner from mismatchFound,
 * which isMismatchFound also exposes to VerifyProcess.
 */
package org.tmatesoft.translator.cli;

import java.io.File;

import org.tmatesoft.translator.hook2.VerificationProblem;
import org.tmatesoft.translator.process.ReportMessages;
import org.tmatesoft.translator.util.Version;

public class VerifyReporter implements ServerSettings {

  private final ReportMessages output;
  private final boolean printHeader;
  /**
   * The latest revision passed to verifying, printed as the verified count in complete.
   */
  private long expectedRevision;

  /**
   * Spans the whole run from start; it is only ever set to true, in complete, when
   * missingRevisionFound was set.
   */
  private boolean mismatchFound;
  /**
   * Per-repository flag, reset in verifying and set by missingRevision.
   */
  private boolean missingRevisionFound;

  public VerifyReporter(ReportMessages output, boolean printHeader) {
    this.output = output;
    this.printHeader = printHeader;
    this.mismatchFound = false;
  }

  @Override
  public void start(File repositoryLocation) {
    // Reset so that a reused reporter does not carry over an earlier failure.
    mismatchFound = false;
    if (printHeader) {
      output.printAbout();
    }
  }

  @Override
  public void verifying(File repositoryLocation, long currentRevision, long latestRevision) {
    this.expectedRevision = latestRevision;
    this.missingRevisionFound = false;

    output.printNewline();
    output.printLine("Verifying repository at '%s'.", repositoryLocation);
  }

  @Override
  public void progress(int percent, long revision) {
    String bar = output.progressBar(percent);
    output.printProgress("r%s verified  |  %s%%  %s", revision, percent, bar);
  }

  @Override
  public void missingRevision(VerificationProblem missingRevision) {
    output.printProgress(null);

    // Only the first missing revision of a repository gets a blank line before it, so the errors
    // that follow print as one block.
    if (!missingRevisionFound) {
      output.printNewline();
    }

    output.printErrorLine("SVN revision %s is missing in Git repository.", missingRevision.getRevision());
    missingRevisionFound = true;
  }

  @Override
  public void complete(File inputLocation, File outputLocation) {
    output.printProgress(null);

    // A repository with missing revisions prints no success lines, and mismatchFound stays true
    // for the rest of the run.
    if (missingRevisionFound) {
      mismatchFound = true;
    } else {
      output.printNewline();
      output.printIndentedLineText("Subversion revisions verified: %s", expectedRevision);
      output.printIndentedLineText("Mirror is operating normally.");
    }
  }

  /**
   * Whether the run since start() found revisions missing in Git.
   */
  public boolean isMismatchFound() {
    return mismatchFound;
  }

  @Override
  public void summarize(File repositoryLocation) {
    // On failure, the recovery hint builds an install --rebuild line from the product name and
    // repositoryLocation.
    if (mismatchFound) {
      output.printNewline();
      output.printErrorLine("VERIFICATION FAILED");
      output.printNewline();
      output.printLine("This mirror is out of sync: reported changes are missing in Git repository.");
      output.printLine("Find more details at https://%s/issue/SGT-1220", Version.getInstance().getHost());
      output.printNewline();
      output.printLine("To recover, rebuild this mirror:");
      output.printNewline();
      output.printIndentedLineText("%s install --rebuild %s", Version.getInstance().getName(), repositoryLocation);
      output.printNewline();
      output.printLine("For further assistance contact %s support at support@%s",
          Version.getInstance().getReadableName(),
          Version.getInstance().getHost());
    } else {
      output.printNewline();
      output.printLine("VERIFICATION SUCCESSFUL");
    }
  }
}
