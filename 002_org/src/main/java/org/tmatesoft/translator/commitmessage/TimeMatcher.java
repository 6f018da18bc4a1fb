/*
 * Time-based matcher whose key for each commit is its commit time. Its state is a TimeRange whose
 * start and end the add methods fill from unambiguous clusters, counted entries and single-node
 * segments. classify rates the range by its length: full for up to one day, medium for up to five
 * days, and null otherwise. collectLinks formats the start and end with a day pattern and a month
 * pattern. Each text on which both ends agree is proposed as a branch name at rating CAP_8.
 */
package org.tmatesoft.translator.commitmessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.tmatesoft.translator.graph.CommitMetadata;
import org.tmatesoft.translator.graph.OperationProvider;
import org.tmatesoft.translator.graph.ShelfKind;
import org.tmatesoft.translator.graph.TaskProvider;
import org.tmatesoft.translator.commitsync.BranchCandidate;
import org.tmatesoft.translator.commitsync.Rating;
import org.tmatesoft.translator.chook.RepositoryLayout;

public class TimeMatcher implements Matcher2 {

  private static final String DAY_PATTERN = "dd.MM.yyyy";
  private static final String MONTH_PATTERN = "MM.yyyy";
  private static final long ONE_DAY_MILLIS = 86400000L;
  private static final long FIVE_DAYS_MILLIS = 432000000L;

  private final RepositoryLayout store;

  public TimeMatcher(RepositoryLayout store) {
    this.store = store;
  }

  @Override
  public ShelfKind getKind() {
    return ShelfKind.TIME;
  }

  @Override
  public TaskProvider createKey(CommitMetadata metadata, int parentCount) {
    return new TimeKey(metadata.getCommitTime());
  }

  @Override
  public OperationProvider createState() {
    return new TimeRange();
  }

  @Override
  public void addGroup(OperationProvider entry, Cluster cluster) {
    TaskProvider anchorKey = cluster.getKey();
    if (anchorKey == null) {
      return;
    }
    // Ambiguous clusters are skipped; otherwise setStart overwrites any earlier positive start.
    if (cluster.getPeers().size() > 1 || cluster.getMinCount() > 1) {
      return;
    }
    TimeKey anchor = (TimeKey) anchorKey;
    TimeRange range = (TimeRange) entry;
    range.setStart(anchor.getTimestamp());
  }

  @Override
  public void addCount(OperationProvider l, CountedEntry rawTipData) {
    TaskProvider tipData = rawTipData.getKey();
    if (tipData == null) {
      return;
    }
    TimeKey key = (TimeKey) tipData;
    TimeRange range = (TimeRange) l;
    // A count of one sets the start only when no start is set yet. Every counted entry moves the
    // end, so the last entry fed wins.
    if (rawTipData.getCount() == 1) {
      if (range.getStart() < 0L) {
        range.setStart(key.getTimestamp());
      }
    }
    range.setEnd(key.getTimestamp());
  }

  @Override
  public void addEntry(OperationProvider entry, BranchSegment segment) {
    TaskProvider tipData = segment.getTask();
    if (tipData == null) {
      return;
    }
    // Only segments with at most one node and a depth of at most one move the end.
    if (segment.getNodes().size() <= 1 && segment.getDepth() <= 1) {
      TimeKey key = (TimeKey) tipData;
      TimeRange range = (TimeRange) entry;
      range.setEnd(key.getTimestamp());
    }
  }

  @Override
  public List collectLinks(OperationProvider tally, ShelfLevel level) {
    TimeRange range = (TimeRange) tally;
    // Both ends must have been set; TimeRange uses -1 to mean unset.
    if (range.getStart() < 0L) {
      return Collections.emptyList();
    }
    if (range.getEnd() < 0L) {
      return Collections.emptyList();
    }
    // Converts seconds to milliseconds for Date.
    Date startDate = new Date(range.getStart() * 1000L);
    Date endDate = new Date(range.getEnd() * 1000L);
    List patterns = dateFormats();
    List links = new ArrayList(patterns.size());
    for (Object o : patterns) {
      String pattern = (String) o;
      // A new SimpleDateFormat per pattern formats in the default time zone and locale.
      SimpleDateFormat format = new SimpleDateFormat(pattern);
      String startText = format.format(startDate);
      String endText = format.format(endDate);
      if (startText == null) {
        continue;
      }
      // Only a pattern under which both ends print the same text yields a candidate. A range
      // inside one day gives both a day name and a month name. A range that crosses midnight but
      // stays within one month gives only the month name.
      if (!startText.equals(endText)) {
        continue;
      }
      BranchCandidate candidate = BranchCandidate.fromName(startText, Rating.CAP_8, store);
      if (candidate != null) {
        links.add(candidate);
      }
    }
    return links;
  }

  @Override
  public ShelfLevel classify(OperationProvider entry) {
    TimeRange range = (TimeRange) entry;
    // timestamps are in seconds, the limits in milliseconds
    long span = (range.getEnd() - range.getStart()) * 1000L;
    // A zero or negative span, as when both ends are unset or equal, gives null. For example,
    // start 1000 and end 4600 seconds span 3600000 ms, which is within one day, so the result is
    // LEVEL_FULL.
    if (span <= 0L) {
      return null;
    } else if (span <= ONE_DAY_MILLIS) {
      return ShelfLevel.LEVEL_FULL;
    } else if (span <= FIVE_DAYS_MILLIS) {
      return ShelfLevel.LEVEL_MEDIUM;
    }
    return null;
  }

  private List dateFormats() {
    // The day pattern comes first, so the day candidate is listed before the month candidate.
    return Arrays.asList("dd.MM.yyyy", "MM.yyyy");
  }
}
