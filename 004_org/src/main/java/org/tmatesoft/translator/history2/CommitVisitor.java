package org.tmatesoft.translator.history2;

import org.tmatesoft.translator.util.TranslatorException;

/**
 * Called once for each matching history commit; throwing CancelledException ends the walk quietly.
 */
public interface CommitVisitor {
    void visit(HistoryCommit commit) throws TranslatorException;
}
