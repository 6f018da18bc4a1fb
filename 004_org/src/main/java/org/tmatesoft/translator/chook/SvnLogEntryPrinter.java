/*
 * Log handler that writes each Subversion log entry to the info log as one block. The block has a
 * header with revision, author and date, then the changed paths sorted by path, then the message.
 * A missing author or date gets placeholder text, and revision 0 without a message is skipped.
 */
package org.tmatesoft.translator.chook;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.translator.logging.Log2;

public class SvnLogEntryPrinter implements ISVNLogEntryHandler {
   @Override
   public void handleLogEntry(SVNLogEntry logEntry) {
      if (logEntry == null) {
         return;
      }

      SVNProperties revProps = logEntry.getRevisionProperties();
      String author = revProps.getStringValue("svn:author");
      String message = revProps.getStringValue("svn:log");
      String dateStr = revProps.getStringValue("svn:date");
      SVNDate date = dateStr == null ? null : SVNDate.parseDate(dateStr);
      // The entry is skipped only when both conditions hold. Revision 0 with a log message, or a
      // later revision without one, is still printed.
      if (message == null && logEntry.getRevision() == 0L) {
         return;
      }

      StringBuilder sb = new StringBuilder();
      sb.append("\n");
      author = author == null ? "(no author)" : author;
      // The svn:date value was parsed above and is formatted here for people to read. A missing
      // property shows as (no date).
      String time = date == null ? "(no date)" : SVNDate.formatHumanDate(date, null);
      sb.append("\n");
      sb.append("r" + Long.toString(logEntry.getRevision()) + " | " + author + " | " + time);
      sb.append("\n");
      if (logEntry.getChangedPaths() != null) {
         Map<String, SVNLogEntryPath> changedPaths = logEntry.getChangedPaths();
         // A TreeMap copy sorts the paths in natural string order without changing the entry's own
         // map.
         Map<String, SVNLogEntryPath> sortedPaths = new TreeMap(changedPaths);
         sb.append("Changed paths:\n");
         Iterator iterator = ((Set)sortedPaths.entrySet()).iterator();

         while(iterator.hasNext()) {
            Entry<String, SVNLogEntryPath> e = (Entry)iterator.next();
            String path = e.getKey();
            SVNLogEntryPath entryPath = e.getValue();
            // Each line gives the change type and then the path. A copied path also gets its
            // source, for example 'A /branches/x (from /trunk:5)'.
            sb.append("   " + entryPath.getType() + " " + path);
            if (entryPath.getCopyPath() != null) {
               sb.append(" (from " + entryPath.getCopyPath() + ":" + entryPath.getCopyRevision() + ")");
            }

            sb.append("\n");
         }
      }

      // A null message adds nothing, so such a block ends after the changed paths.
      if (message != null) {
         sb.append("\n" + message + "\n");
      }

      Log2.getLogger().info(sb.toString());
   }
}
