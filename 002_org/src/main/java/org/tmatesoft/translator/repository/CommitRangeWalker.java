/*
 * Finds the commits of the mappings ref whose commit times fall between two dates and hands that
 * span, with a visitor, to LicenseNotesUpdater. The walk runs newest-first, so fromDate acts as
 * the newer bound and toDate as the older one. Both must be set before walkCommits. A first pass
 * over a RevWalk reads only commit times and picks the bounding commits, then the walk is reset
 * and reused by the updater. A null visitor or a missing mappings ref ends the call without
 * visiting anything.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Config2;
import com.miratra.svngitkit.core.internal.GitSvnRepository;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import lombok.SneakyThrows;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.translator.util.TranslatorException;

/** Walks the mappings ref between two dates and invokes a visitor for each commit in range. */
public class CommitRangeWalker {

    /**
     * Walks a six-second window with PrintingCommitVisitor as the visitor. fromDate is set later
     * than toDate to fit the newest-first walk.
     */
    public static void main(String[] args) {
        final GitSvnRepository context = GitSvnRepository.open(new File("/Users/user/encrypted/subgit/.git"), null, Config2.DEFAULT);

        final Calendar calendar = Calendar.getInstance(Locale.US);

        calendar.set(Calendar.YEAR, 2012);
        calendar.set(Calendar.MONTH, Calendar.MAY); //month is 0-based!
        calendar.set(Calendar.DAY_OF_MONTH, 12);

        calendar.set(Calendar.HOUR_OF_DAY, 16);
        calendar.set(Calendar.MINUTE, 8);
        calendar.set(Calendar.SECOND, 28);
        final Date toDate = calendar.getTime();

        calendar.set(Calendar.YEAR, 2012);
        calendar.set(Calendar.MONTH, Calendar.MAY); //month is 0-based!
        calendar.set(Calendar.DAY_OF_MONTH, 12);

        calendar.set(Calendar.HOUR_OF_DAY, 16);
        calendar.set(Calendar.MINUTE, 8);
        calendar.set(Calendar.SECOND, 34);
        final Date fromDate = calendar.getTime();

        System.out.println("from:   " + fromDate);
        System.out.println("to  : " + toDate);

        final CommitRangeWalker walker = new CommitRangeWalker(context);
        walker.setFromDate(fromDate);
        walker.setToDate(toDate);
        walker.walkCommits(new PrintingCommitVisitor());
    }

    private final GitSvnRepository repository;

    private Date fromDate;
    private Date toDate;

    public CommitRangeWalker(GitSvnRepository repository) {
        this.repository = repository;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    /**
     * Lombok's SneakyThrows lets the wrapped TranslatorException leave without a throws clause.
     * The RevWalk is disposed in finally, including after the early return for a missing mappings
     * ref.
     */
    @SneakyThrows
    public void walkCommits(CommitVisitor visitor) {
        if (visitor == null) {
            return;
        }
        final RevWalk walk = new RevWalk(repository.getRepository());
        try {
            final CommitId ref = repository.findCommitIdOrNull(NoteMetadataStorage.MAPPING_REF);
            if (ref == null) {
                return;
            }
            walkRange(walk, ref, visitor);
        } catch (GitKitException2 libraryException) {
            throw TranslatorException.wrap(libraryException);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        } finally {
            walk.dispose();
        }
    }
    private void walkRange(RevWalk walk, CommitId ref, CommitVisitor visitor) throws IOException {
        walk.setRetainBody(false);
        walk.sort(RevSort.COMMIT_TIME_DESC);
        final RevCommit start = walk.parseCommit(ref.getObjectId());
        walk.markStart(start);

        RevCommit end = null;
        RevCommit current = start;
        RevCommit candidate = null;

        // Example with commits at seconds 50, 40, 30 and 20, fromDate 45 and toDate 25. Commit 50
        // is skipped. Commit 40 becomes the candidate as the first one at or before fromDate.
        // Commit 30 passes. Commit 20 is older than toDate, so it becomes end and the loop stops.
        // If history runs out first, end stays null.
        while (current != null) {

            // Commit times are in seconds. Multiplying by 1000L in long arithmetic gives
            // milliseconds without int overflow.
            final Date date = new Date(current.getCommitTime() * 1000L);
            final boolean afterLower = date.before(fromDate) || date.equals(fromDate);
            final boolean beforeHigher = date.after(toDate) || date.equals(toDate);

            if (afterLower && candidate == null) {
                //walk to the commit with commitDate before from date
                candidate = current;

            }
            if (!beforeHigher) {
                end = current;
                break;
            }

            current = walk.next();
        }

        // reset clears the scan's state so the updater can traverse the same walk again, this time
        // keeping commit bodies.
        walk.reset();
        walk.setRetainBody(true);

        // Without a commit at or before fromDate nothing is in range. The older boundary (end,
        // possibly null) goes into visitRange's start slot and the candidate into its end slot.
        if (candidate != null) {
            visitRange(walk, end, candidate, visitor);
        }
    }

    private void visitRange(RevWalk walk, RevCommit start, RevCommit end, CommitVisitor visitor) {
        new LicenseNotesUpdater(start, end, walk,  repository.getLayout().getWorkingDirectory(), visitor).run();
    }
}
