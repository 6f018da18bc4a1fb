package org.tmatesoft.translator.layout;

import org.tmatesoft.translator.history.BranchOrigin;
import org.tmatesoft.translator.history.HistoryFetcher;
import org.tmatesoft.translator.history.LayoutBuilder;

/**
 * Progress of the conversion phases: fetching history, building layouts, generating the mapping,
 * detecting peg and origin, growing trees and combing beards. The history engine reports the same
 * callbacks under the names of {@link org.tmatesoft.translator.history.ProgressListener}; the
 * default methods hand them on.
 */
public interface ProgressListener extends org.tmatesoft.translator.history.ProgressListener {

    /**
     * Ignores every callback.
     */
    ProgressListener NO_OP = new ProgressListener() {
        // NO_OP implements only the layout-named methods. The history-named callbacks reach these
        // empty bodies through the default methods, so every callback is ignored.
        public void onHistoryStart(HistoryFetcher provider) {}
        public void onHistoryProgress(HistoryFetcher provider, long revision, long currentProgress, long totalProgress) {}
        public void onHistoryEnd(HistoryFetcher provider) {}
        public void onLayoutStart(LayoutBuilder history) {}
        public void onLayoutProgress(LayoutBuilder history, long currentProgress, long totalProgress) {}
        public void onLayoutEnd(LayoutBuilder history) {}
        public void onMappingStart() {}
        public void onMappingEnd() {}
        public void onPegStart() {}
        public void onPegDetected(BranchOrigin pegLocation) {}
        public void onOriginStart() {}
        public void onOriginDetected(BranchOrigin projectOrigin) {}
        public void onTreesStart(HistoryFetcher provider) {}
        public void onTreesProgress(HistoryFetcher provider, long currentProgress, long totalProgress) {}
        public void onTreesEnd(HistoryFetcher provider) {}
        public void onBeardsStart() {}
        public void onBeardsProgress(long currentProgress, long totalProgress) {}
        public void onBeardsEnd() {}
    };

    void onHistoryStart(HistoryFetcher provider);

    void onHistoryProgress(HistoryFetcher provider, long revision, long currentProgress, long totalProgress);

    void onHistoryEnd(HistoryFetcher provider);

    void onLayoutStart(LayoutBuilder history);

    void onLayoutProgress(LayoutBuilder history, long currentProgress, long totalProgress);

    void onLayoutEnd(LayoutBuilder history);

    void onMappingStart();

    void onMappingEnd();

    void onPegStart();

    void onPegDetected(BranchOrigin pegLocation);

    void onOriginStart();

    void onOriginDetected(BranchOrigin projectOrigin);

    void onTreesStart(HistoryFetcher provider);

    void onTreesProgress(HistoryFetcher provider, long currentProgress, long totalProgress);

    void onTreesEnd(HistoryFetcher provider);

    void onBeardsStart();

    void onBeardsProgress(long currentProgress, long totalProgress);

    void onBeardsEnd();

    /**
     * The defaults below only rename calls. An implementation that overrides a history-named
     * method directly bypasses the matching layout-named method.
     */
    @Override
    default void onSyncStart(HistoryFetcher history) {
        onHistoryStart(history);
    }

    @Override
    default void onRevisionReplay(HistoryFetcher history, long revision, long total, long lastRevision) {
        // Argument positions map as they stand: the engine's total arrives as currentProgress and
        // its lastRevision as totalProgress.
        onHistoryProgress(history, revision, total, lastRevision);
    }

    @Override
    default void onSyncSkipped(HistoryFetcher history) {
        onHistoryEnd(history);
    }

    /**
     * The history engine starts peg detection with onFinish and origin detection with onFlush. The
     * detected peg and origin arrive through onRevisionEntry and onRevisionEntryEnd.
     */
    @Override
    default void onFinish() {
        onPegStart();
    }

    @Override
    default void onRevisionEntry(BranchOrigin origin) {
        onPegDetected(origin);
    }

    @Override
    default void onFlush() {
        onOriginStart();
    }

    @Override
    default void onRevisionEntryEnd(BranchOrigin origin) {
        onOriginDetected(origin);
    }

    @Override
    default void onPathStart(LayoutBuilder layout) {
        onLayoutStart(layout);
    }

    @Override
    default void onPathChange(LayoutBuilder layout, long revision, long total) {
        // Here the engine's revision arrives as currentProgress and its total as totalProgress.
        onLayoutProgress(layout, revision, total);
    }

    @Override
    default void onPathEnd(LayoutBuilder layout) {
        onLayoutEnd(layout);
    }

    @Override
    default void onStart() {
        onMappingStart();
    }

    @Override
    default void onStop() {
        onMappingEnd();
    }

    @Override
    default void onBeforeReplay(HistoryFetcher history) {
        onTreesStart(history);
    }

    @Override
    default void onRevisionRange(HistoryFetcher history, long total, long lastRevision) {
        // Here the engine's total arrives as currentProgress and its lastRevision as
        // totalProgress.
        onTreesProgress(history, total, lastRevision);
    }

    @Override
    default void onSyncEnd(HistoryFetcher history) {
        onTreesEnd(history);
    }

    @Override
    default void onCommitsStart() {
        onBeardsStart();
    }

    @Override
    default void onRangeSelected(long i, long lastRevision) {
        // Here the engine's i arrives as currentProgress and its lastRevision as totalProgress.
        onBeardsProgress(i, lastRevision);
    }

    @Override
    default void onCommitsEnd() {
        onBeardsEnd();
    }
}
