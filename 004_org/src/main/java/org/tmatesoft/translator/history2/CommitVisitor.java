package org.tmatesoft.translator.history2;

import org.tmatesoft.translator.history.CommitInfo;
import org.tmatesoft.translator.history.RevisionHandler;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Called once for each matching history commit; throwing FormattedException ends the walk quietly
 * (the history is walked by history.HistoryFetcher, which takes visitors as RevisionHandlers).
 */
public interface CommitVisitor extends RevisionHandler {
    void visit(CommitInfo commit) throws TranslatorException;

    @Override
    default void handle(CommitInfo commit) {
        visit(commit);
    }
}
