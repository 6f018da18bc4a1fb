/*
 * Prints console progress for the translation phases: history fetch, layout building, mapping,
 * tree growing and beard combing, plus peg and origin detection. A phase prints its start message,
 * its progress callbacks rewrite one progress line, and its end callback replaces the line with
 * the start message followed by " Done.". The only shared state is the progressed flag. Any
 * progress callback sets it, and finishPhase reads and clears it, so a phase without progress
 * updates skips clearing the progress line. Detection phases have no end step; the detected result
 * overwrites the start line instead.
 */
package org.tmatesoft.translator.command;

import org.tmatesoft.translator.history.BranchOrigin;
import org.tmatesoft.translator.history.HistoryFetcher;
import org.tmatesoft.translator.history.LayoutBuilder;
import org.tmatesoft.translator.layout.ProgressListener;
import org.tmatesoft.translator.process.ConsolePrinter;

public class TranslationProgressListener implements ProgressListener {

    public static final String FETCH_HISTORY_MESSAGE = "Fetching SVN history...";
    public static final String BUILD_LAYOUTS_MESSAGE = "Building branches layouts...";
    public static final String GENERATE_MAPPING_MESSAGE = "Generating SVN to Git mapping...";
    public static final String GROW_TREES_MESSAGE = "Growing trees...";
    public static final String COMB_BEARDS_MESSAGE = "Combing beards...";

    public static final String DETECT_PEG_MESSAGE = "Detecting peg location...";
    public static final String PEG_DETECTED_MESSAGE = "Peg location detected: %s";

    public static final String DETECT_ORIGIN_MESSAGE = "Detecting project origin...";
    public static final String ORIGIN_DETECTED_MESSAGE = "Project origin detected: %s";

    private final ConsolePrinter console;
    /**
     * True once a progress callback has run since the last finishPhase.
     */
    private boolean progressed;

    public TranslationProgressListener(ConsolePrinter console) {
        this.console = console;
    }

    @Override
    public void onHistoryStart(HistoryFetcher historyFetcher) {
        console.printLine(FETCH_HISTORY_MESSAGE);
    }

    @Override
    public void onHistoryProgress(HistoryFetcher historyFetcher, long revision, long done, long total) {
        // One computed percent drives both the printed number and the bar, so the two always
        // agree.
        final int percent = console.percent(done, total);
        final String progressBar = console.progressBar(percent);
        console.updateProgress("r%s fetched |  %s%%  %s", Long.valueOf(revision), Integer.valueOf(percent), progressBar);
        progressed = true;
    }

    @Override
    public void onHistoryEnd(HistoryFetcher historyFetcher) {
        finishPhase(FETCH_HISTORY_MESSAGE);
    }

    @Override
    public void onLayoutStart(LayoutBuilder layoutBuilder) {
        console.printLine(BUILD_LAYOUTS_MESSAGE);
    }

    @Override
    public void onLayoutProgress(LayoutBuilder layoutBuilder, long done, long total) {
        final int percent = console.percent(done, total);
        final String progressBar = console.progressBar(percent);
        console.updateProgress("layout %s of %s built |  %s%%  %s", Long.valueOf(done), Long.valueOf(total), Integer.valueOf(percent), progressBar);
        progressed = true;
    }

    @Override
    public void onLayoutEnd(LayoutBuilder layoutBuilder) {
        finishPhase(BUILD_LAYOUTS_MESSAGE);
    }

    @Override
    public void onMappingStart() {
        console.printLine(GENERATE_MAPPING_MESSAGE);
    }

    /**
     * Mapping has no progress callbacks of its own; the blank line separates the finished phases
     * from the output that follows.
     */
    @Override
    public void onMappingEnd() {
        finishPhase(GENERATE_MAPPING_MESSAGE);
        console.printBlankLine();
    }

    @Override
    public void onPegStart() {
        console.printLine(DETECT_PEG_MESSAGE);
    }

    @Override
    public void onPegDetected(BranchOrigin pegOrigin) {
        // Overwrites the "Detecting peg location..." line with the detected origin placed into the
        // %s slot.
        console.overwriteLine(PEG_DETECTED_MESSAGE, pegOrigin);
    }

    @Override
    public void onOriginStart() {
        console.printLine(DETECT_ORIGIN_MESSAGE);
    }

    @Override
    public void onOriginDetected(BranchOrigin origin) {
        console.overwriteLine(ORIGIN_DETECTED_MESSAGE, origin);
    }

    private void finishPhase(String message) {
        // The progress line is cleared only when a progress update was drawn; otherwise the start
        // message is overwritten directly.
        if (progressed) {
            console.updateProgress(null);
        }
        // Reset in every case, so the next phase starts with a clear flag.
        progressed = false;
        console.overwriteLine(message + " Done.");
    }

    @Override
    public void onTreesStart(HistoryFetcher historyFetcher) {
        console.printLine(GROW_TREES_MESSAGE);
    }

    @Override
    public void onTreesProgress(HistoryFetcher historyFetcher, long done, long total) {
        final int percent = console.percent(done, total);
        final String progressBar = console.progressBar(percent);
        console.updateProgress("tree %s of %s grown |  %s%%  %s", Long.valueOf(done), Long.valueOf(total), Integer.valueOf(percent), progressBar);
        progressed = true;
    }

    @Override
    public void onTreesEnd(HistoryFetcher historyFetcher) {
        finishPhase(GROW_TREES_MESSAGE);
    }

    @Override
    public void onBeardsStart() {
        console.printLine(COMB_BEARDS_MESSAGE);
    }

    @Override
    public void onBeardsProgress(long done, long total) {
        final int percent = console.percent(done, total);
        final String progressBar = console.progressBar(percent);
        console.updateProgress("beard %s of %s combed |  %s%%  %s", Long.valueOf(done), Long.valueOf(total), Integer.valueOf(percent), progressBar);
        progressed = true;
    }

    @Override
    public void onBeardsEnd() {
        finishPhase(COMB_BEARDS_MESSAGE);
    }
}
