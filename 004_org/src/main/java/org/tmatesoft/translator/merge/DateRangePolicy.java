/*
 * Estimates when a group of lines was written by tracking a start and an end commit time in a
 * TimeRangeState. annotateLine tags each line with its commit time. collectResult and collectLine
 * set the start, and collectLine and collectRange set the end. findSummary grades the span, and
 * findAuthors turns a span that falls within one day or one month into date assignments. Every
 * ChangeSupplier passed in must be the TimeRangeState from getLines, and every non-null author
 * must be a TimestampItem.
 */
package org.tmatesoft.translator.merge;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.graph.ShelfKind;
import org.tmatesoft.translator.push.ChangeSource;
import org.tmatesoft.translator.push.ChangeSupplier;
import org.tmatesoft.translator.push.CommitInfo;
import org.tmatesoft.translator.push2.Assignment;
import org.tmatesoft.translator.push2.Rating;
import org.tmatesoft.translator.chook.RepositoryLayout;

public class DateRangePolicy implements Annotator {
    private static final String DATE_PATTERN = "dd.MM.yyyy";
    private static final String MONTH_PATTERN = "MM.yyyy";
    private static final long DAY_MILLIS = 86400000;
    private static final long FIVE_DAYS_MILLIS = 432000000;
    private final RepositoryLayout source;

    public DateRangePolicy(RepositoryLayout source) {
        this.source = source;
    }

    @Override // org.tmatesoft.translator.merge.Annotator
    public ShelfKind getKind() {
        return ShelfKind.TIME;
    }

    @Override // org.tmatesoft.translator.merge.Annotator
    public ChangeSource annotateLine(CommitInfo commit, int line) {
        // Commit time is kept in seconds, which is why findAuthors and findSummary multiply it by
        // 1000.
        return new TimestampItem(commit.getCommitTime());
    }

    @Override // org.tmatesoft.translator.merge.Annotator
    public ChangeSupplier getLines() {
        return new TimeRangeState();
    }

    @Override // org.tmatesoft.translator.merge.Annotator
    public void collectResult(ChangeSupplier l, BlameResult result) {
        ChangeSource author = result.getAuthor();
        if (author == null) {
            return;
        }
        // Only a single-change result whose last line is at most 1 fixes the start.
        if (result.getChanges().size() > 1 || result.getLastLine() > 1) {
            return;
        }
        TimestampItem s = (TimestampItem) author;
        ((TimeRangeState) l).setStart(s.getValue());
    }

    @Override // org.tmatesoft.translator.merge.Annotator
    public void collectLine(ChangeSupplier l, LineAttribution line) {
        ChangeSource author = line.getAuthor();
        if (author == null) {
            return;
        }
        TimestampItem s = (TimestampItem) author;
        TimeRangeState state = (TimeRangeState) l;
        if (line.getLineNumber() == 1 && state.getStart() < 0) {
            state.setStart(s.getValue());
        }
        state.setEnd(s.getValue());
    }

    @Override // org.tmatesoft.translator.merge.Annotator
    public void collectRange(ChangeSupplier l, LineRange range) {
        ChangeSource author = range.getChange();
        if (author == null) {
            return;
        }
        if (range.getParents().size() > 1 || range.getDepth() > 1) {
            return;
        }
        TimestampItem s = (TimestampItem) author;
        ((TimeRangeState) l).setEnd(s.getValue());
    }

    @Override // org.tmatesoft.translator.merge.Annotator
    public List<Assignment> findAuthors(ChangeSupplier l, Shelf shelf) {
        TimeRangeState state = (TimeRangeState) l;
        // Either bound still at -1 means nothing usable was seen, so no assignments are made.
        if (state.getStart() < 0 || state.getEnd() < 0) {
            return Collections.emptyList();
        }
        Date start = new Date(state.getStart() * 1000);
        Date end = new Date(state.getEnd() * 1000);
        List<String> datePatterns = datePatterns();
        List<Assignment> list = new ArrayList<>(datePatterns.size());
        for (String pat : datePatterns) {
            SimpleDateFormat fmt = new SimpleDateFormat(pat);
            String startDate = fmt.format(start);
            String endDate = fmt.format(end);
            // A pattern contributes only when both bounds format to the same text. A start and end
            // on the same day yield both a day entry and a month entry, while different days in
            // one month yield only the month entry. Formatting uses the default time zone.
            if (startDate != null && startDate.equals(endDate)) {
                Assignment assgn = Assignment.parse(startDate, Rating.RATING_8, this.source);
                if (assgn != null) {
                    list.add(assgn);
                }
            }
        }
        return list;
    }

    @Override // org.tmatesoft.translator.merge.Annotator
    @Nullable
    public Shelf findSummary(ChangeSupplier l) {
        Shelf shelf = null;
        TimeRangeState state = (TimeRangeState) l;
        // timestamps are in seconds, the thresholds in milliseconds
        long delta = (state.getEnd() - state.getStart()) * 1000L;
        // Worked case: a start of 1000 and an end of 4600 seconds give 3,600,000 ms, which is
        // within a day, so FULL. A span of three days gives HALF. A span over five days, or a zero
        // or negative span, gives null.
        if (delta > 0) {
            if (delta <= DAY_MILLIS) {
                shelf = Shelf.FULL;
            } else if (delta <= FIVE_DAYS_MILLIS) {
                shelf = Shelf.HALF;
            }
        }
        return shelf;
    }

    private List<String> datePatterns() {
        return Arrays.asList(DATE_PATTERN, MONTH_PATTERN);
    }
}
