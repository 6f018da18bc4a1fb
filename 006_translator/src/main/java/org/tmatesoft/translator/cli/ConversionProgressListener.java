/*
 * Turns conversion progress callbacks into console output through one shared ReportMessages. Most
 * stages follow the same pattern. A start callback prints the stage's message line. Progress
 * callbacks print a formatted line with a percent and a bar derived from current and total. The
 * end callback calls finishStep, which rewrites the line as the same message plus " Done.". The
 * stepPending flag is the only state: any progress call sets it and finishStep clears it. Peg and
 * origin detection have no end callback; the detected value is written over the line instead.
 */
package org.tmatesoft.translator.cli;

import org.tmatesoft.translator.history.HistoryFetcher;
import org.tmatesoft.translator.history.LayoutBuilder;
import org.tmatesoft.translator.history.BranchOrigin;
import org.tmatesoft.translator.layout.ProgressListener;
import org.tmatesoft.translator.process.ReportMessages;

public class ConversionProgressListener implements ProgressListener {

  public static final String FETCH_HISTORY_MESSAGE = "Fetching SVN history...";
  public static final String BUILD_LAYOUTS_MESSAGE = "Building branches layouts...";
  public static final String GENERATE_MAPPING_MESSAGE = "Generating SVN to Git mapping...";
  public static final String GROW_TREES_MESSAGE = "Growing trees...";
  public static final String COMB_BEARDS_MESSAGE = "Combing beards...";
  public static final String DETECT_PEG_MESSAGE = "Detecting peg location...";
  public static final String PEG_DETECTED_MESSAGE = "Peg location detected: %s";
  public static final String DETECT_ORIGIN_MESSAGE = "Detecting project origin...";
  public static final String ORIGIN_DETECTED_MESSAGE = "Project origin detected: %s";

  private final ReportMessages output;

  /**
   * True once a progress line has been printed for the current stage and not yet closed by
   * finishStep; the mapping stage has no progress callback, so it reaches finishStep with this
   * false.
   */
  private boolean stepPending;

  public ConversionProgressListener(ReportMessages output) {
    this.output = output;
  }

  @Override
  public void onHistoryStart(HistoryFetcher provider) {
    output.printLine(FETCH_HISTORY_MESSAGE);
  }

  @Override
  public void onHistoryProgress(HistoryFetcher provider, long revision, long currentProgress, long totalProgress) {
    // The same percent value is printed as a number and drawn as the bar, so the two always agree.
    int percent = output.percentOf(currentProgress, totalProgress);
    String bar = output.progressBar(percent);
    output.printProgress("r%s fetched |  %s%%  %s", revision, percent, bar);
    // Set on every update, not only the first; finishStep is the only place that clears it.
    stepPending = true;
  }

  @Override
  public void onHistoryEnd(HistoryFetcher provider) {
    finishStep(FETCH_HISTORY_MESSAGE);
  }

  @Override
  public void onLayoutStart(LayoutBuilder history) {
    output.printLine(BUILD_LAYOUTS_MESSAGE);
  }

  @Override
  public void onLayoutProgress(LayoutBuilder history, long currentProgress, long totalProgress) {
    int percent = output.percentOf(currentProgress, totalProgress);
    String bar = output.progressBar(percent);
    output.printProgress("layout %s of %s built |  %s%%  %s", currentProgress, totalProgress, percent, bar);
    stepPending = true;
  }

  @Override
  public void onLayoutEnd(LayoutBuilder history) {
    finishStep(BUILD_LAYOUTS_MESSAGE);
  }

  @Override
  public void onMappingStart() {
    output.printLine(GENERATE_MAPPING_MESSAGE);
  }

  @Override
  public void onMappingEnd() {
    // Only this end callback adds a blank line after its Done line.
    finishStep(GENERATE_MAPPING_MESSAGE);
    output.printNewline();
  }

  @Override
  public void onPegStart() {
    output.printLine(DETECT_PEG_MESSAGE);
  }

  @Override
  public void onPegDetected(BranchOrigin pegLocation) {
    // The detected location fills the %s of PEG_DETECTED_MESSAGE and is written with
    // rewriteProgressLine in place of the start line.
    output.rewriteProgressLine(PEG_DETECTED_MESSAGE, pegLocation);
  }

  @Override
  public void onOriginStart() {
    output.printLine(DETECT_ORIGIN_MESSAGE);
  }

  @Override
  public void onOriginDetected(BranchOrigin projectOrigin) {
    output.rewriteProgressLine(ORIGIN_DETECTED_MESSAGE, projectOrigin);
  }

  /**
   * Passes null to printProgress only when a progress line is pending, then clears the flag and
   * writes the stage message with " Done." appended, e.g. "Growing trees... Done.". The flag is
   * cleared in every case, so the next stage starts with nothing pending.
   */
  private void finishStep(String message) {
    if (stepPending) {
      output.printProgress(null);
    }
    stepPending = false;
    output.rewriteProgressLine(message + " Done.");
  }

  @Override
  public void onTreesStart(HistoryFetcher provider) {
    output.printLine(GROW_TREES_MESSAGE);
  }

  @Override
  public void onTreesProgress(HistoryFetcher provider, long currentProgress, long totalProgress) {
    int percent = output.percentOf(currentProgress, totalProgress);
    String bar = output.progressBar(percent);
    output.printProgress("tree %s of %s grown |  %s%%  %s", currentProgress, totalProgress, percent, bar);
    stepPending = true;
  }

  @Override
  public void onTreesEnd(HistoryFetcher provider) {
    finishStep(GROW_TREES_MESSAGE);
  }

  @Override
  public void onBeardsStart() {
    output.printLine(COMB_BEARDS_MESSAGE);
  }

  @Override
  public void onBeardsProgress(long currentProgress, long totalProgress) {
    int percent = output.percentOf(currentProgress, totalProgress);
    String bar = output.progressBar(percent);
    output.printProgress("beard %s of %s combed |  %s%%  %s", currentProgress, totalProgress, percent, bar);
    stepPending = true;
  }

  @Override
  public void onBeardsEnd() {
    finishStep(COMB_BEARDS_MESSAGE);
  }
}
