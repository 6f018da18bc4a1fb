/*
 * Records which commit was seen, when, and for which file; other classes in the package read the
 * commit and date fields directly.
 */
package org.tmatesoft.translator.repository;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.miratra.svngitkit.core.fetch.CommitId;

public class CommitInfo {
    final CommitId commit;
    final Date date;
    private final File file;

    public CommitInfo(CommitId commit, Date date, File file) {
        this.commit = commit;
        this.date = date;
        this.file = file;
    }

    public CommitId getCommit() {
        return this.commit;
    }

    public Date getDate() {
        return this.date;
    }

    public File getFile() {
        return this.file;
    }

    public String toString() {
        String pattern = "MMMM dd, yyyy";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Uses the first seven characters of the commit id string, which must be at least that
        // long; month names follow the default locale.
        return this.commit.toString().substring(0, 7) + " on " + format.format(this.date) + " at " + this.file;
    }
}
