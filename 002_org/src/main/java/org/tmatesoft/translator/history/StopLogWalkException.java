/*
 * A cancel exception that LogCopyTracker throws to end the current log walk.
 */
package org.tmatesoft.translator.history;

import org.tmatesoft.svn.core.SVNCancelException;

class StopLogWalkException extends SVNCancelException {
}
