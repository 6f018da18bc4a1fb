/*
 * Receives each commit a history walk visits; throwing FormattedException ends the walk quietly.
 */
package org.tmatesoft.translator.history;

import org.tmatesoft.translator.util.FormattedException;

public interface RevisionHandler {

    void handle(CommitInfo commit) throws FormattedException;

}
