/*
 * Handles SVN log entries by writing each one to the log as text. The author, message and date
 * come from the revision properties, with placeholders when they are missing. Changed paths are
 * sorted by path, and each is shown with its change type and any copy source. The message comes
 * last. Null entries are ignored, and so is revision 0 when it has no message.
 */
package org.tmatesoft.translator.repository;

import java.util.Map;
import java.util.TreeMap;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNRevisionProperty;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.translator.log.Log;

class LogEntryReporter implements ISVNLogEntryHandler {

  @SuppressWarnings("unchecked")
  @Override
  public void handleLogEntry(SVNLogEntry logEntry) {
    if (logEntry == null) {
      return;
    }

    SVNProperties revisionProperties = logEntry.getRevisionProperties();
    String author = revisionProperties.getStringValue(SVNRevisionProperty.AUTHOR);
    String message = revisionProperties.getStringValue(SVNRevisionProperty.LOG);
    String dateString = revisionProperties.getStringValue(SVNRevisionProperty.DATE);
    // The svn:date property string is parsed here and formatted again below in human-readable
    // form.
    SVNDate date = dateString == null ? null : SVNDate.parseDate(dateString);

    // Both conditions must hold, so revision 0 with a message, or any later revision without one,
    // is still logged.
    if (message == null && logEntry.getRevision() == 0) {
      // typically first entry, that has no message
      return;
    }

    StringBuilder builder = new StringBuilder();
    builder.append("\n");
    if (author == null) {
      author = "(no author)";
    }

    String dateString1 = date == null ? "(no date)" : SVNDate.formatHumanDate(date, null);
    builder.append("\n");
    builder.append("r" + Long.toString(logEntry.getRevision()) + " | " + author + " | " + dateString1);
    builder.append("\n");
    if (logEntry.getChangedPaths() != null) {
      Map<String, SVNLogEntryPath> changedPaths = logEntry.getChangedPaths();
      // Copying into a TreeMap sorts paths by string order, so "/a/b" is printed before "/trunk".
      Map<String, SVNLogEntryPath> map = new TreeMap<String, SVNLogEntryPath>(changedPaths);
      builder.append("Changed paths:\n");
      for (Map.Entry<String, SVNLogEntryPath> entry : map.entrySet()) {
        final String path = entry.getKey();
        final SVNLogEntryPath lep = entry.getValue();
        // getType is the change letter, for example A, M, D or R.
        builder.append("   " + lep.getType() + " " + path);
        if (lep.getCopyPath() != null) {
          // Adds the copy source, for example " (from /trunk/x:12)".
          builder.append(" (from " + lep.getCopyPath() + ":" + lep.getCopyRevision() + ")");
        }
        builder.append("\n");
      }
    }
    if (message != null) {
      builder.append("\n" + message + "\n");
    }

    Log.getInstance().info(builder.toString());
  }
}
