/*
 * Keeps, for each distinct author, the latest-dated commit seen during a commit walk, and reports
 * progress as it goes. Each visited commit is keyed by its lowercased "name <email>" from the
 * author, or else the committer. It is stored in a sorted map that keeps whichever entry has the
 * later date, and is then counted toward progress by the file it came from. Progress mixes how
 * many file changes have been seen out of the expected total with where the latest commit date
 * falls between construction time and the end date.
 */
package org.tmatesoft.translator.repository;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import com.miratra.svngitkit.core.fetch.CommitId;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.translator.command.ProgressListener;
import org.eclipse.jgit.revwalk.RevCommit;

public class AuthorStatistics implements CommitVisitor {
    private final ProgressListener refs;
    /**
     * Sorted by key string, so getEntries returns authors in key order.
     */
    private final Map entries;
    private final int total;
    private final long startTime;
    private final long endTime;
    /**
     * Path of the file last visited; processed only grows on a switch to a different file, so a
     * run of commits from one file counts once.
     */
    private String lastRef;
    private int processed;
    private long lastTime;

    public AuthorStatistics(int progressCount, Date toDate, ProgressListener refs) {
        this.total = progressCount;
        this.refs = refs == null ? ProgressListener.NONE : refs;
        this.startTime = System.currentTimeMillis();
        this.endTime = toDate.getTime();
        this.entries = new TreeMap();
    }

    public int getProgress() {
        if (this.processed == 0) return 0;
        float frac = 100.0F * (this.processed - 1) / this.total;
        float fraction = 100.0F * this.processed / this.total;
        // For example, with processed=1, total=2 and the time halfway, frac is 0 and fraction is
        // 50, giving 0+25=25. The value is not clamped to 0..100.
        return (int)(frac + Math.abs(fraction - frac) * Math.abs(this.lastTime - this.startTime) / Math.abs(this.endTime - this.startTime));
    }

    private void trackRef(String file, Date date) {
        if (this.lastRef == null || !this.lastRef.equals(file)) {
            this.lastRef = file;
            // processed stops at total, keeping the per-file fraction in getProgress at most 100.
            if (this.processed < this.total) ++this.processed;
        }

        long time = date.getTime();
        // Clamping into the start..end window keeps the time share of getProgress within one
        // file's step.
        if (time > this.endTime) time = this.endTime;
        if (time < this.startTime) time = this.startTime;

        this.lastTime = time;
    }

    @Override
    public void visit(File file, Date date, RevCommit commit) {
        if (commit == null) return;

        PersonIdent author = commit.getAuthorIdent();
        if (author == null) author = commit.getCommitterIdent();

        if (author != null) {
            AuthorEntry entry = this.addEntry(author, this.createCommitInfo(file, date, commit));
            // Progress is tracked only after the entry is stored, and it is reported with this
            // visit's commit even when an older entry with a later date stays in the map.
            this.trackRef(file.getAbsolutePath(), date);
            this.refs.onProgress(this.getProgress(), entry.info.commit, file);
        }

    }

    private CommitInfo createCommitInfo(File file, Date date, RevCommit commit) {
        return new CommitInfo(CommitId.of(commit.copy()), date, file);
    }

    private String formatAuthor(PersonIdent author) {
        if (author == null) return "";
        StringBuilder sb = new StringBuilder();
        if (author.getName() != null) sb.append(author.getName().toLowerCase());

        sb.append(" <");
        if (author.getEmailAddress() != null) sb.append(author.getEmailAddress().toLowerCase());

        sb.append(">");
        return sb.toString();
    }

    public int getAuthorCount() {
        return this.entries.size();
    }

    public Collection getEntries() {
        return Collections.unmodifiableCollection(this.entries.values());
    }

    private AuthorEntry addEntry(PersonIdent author, CommitInfo info) {
        String key = this.formatAuthor(author);
        AuthorEntry newEntry = new AuthorEntry(key, author.getName(), author.getEmailAddress(), info);
        AuthorEntry oldEntry = (AuthorEntry)this.entries.get(key);
        // On equal dates the stored entry stays, so the first commit seen wins ties; the new entry
        // is still what addEntry returns.
        this.entries.put(key, this.newerEntry(oldEntry, newEntry));
        return newEntry;
    }

    private AuthorEntry newerEntry(AuthorEntry oldEntry, AuthorEntry newEntry) {
        if (oldEntry == null) return newEntry;
        else if (oldEntry.info.date.before(newEntry.info.date)) return newEntry;
        else return oldEntry;
    }
}
