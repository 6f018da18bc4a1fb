/*
 * Prints map results as blocks: the repository's absolute path, then two result lines, then a
 * blank line. Skipped repositories become warnings that include the throwable's message when it
 * has one. onStart and onFinish do nothing.
 */
package org.tmatesoft.translator.command;

import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import org.tmatesoft.translator.process.ReportMessages;

import java.io.File;

public class ReportingListener implements MapListener {

    private final ReportMessages output;

    public ReportingListener(ReportMessages output) {
        this.output = output;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void reportRef(File file, Ref2 gitRef, String svnPath) {
        this.output.println(file.getAbsolutePath(), new Object[0]);
        this.output.println(gitRef.getName(), new Object[0]);
        this.output.println(svnPath, new Object[0]);
        this.output.newLine();
    }

    @Override
    public void reportRevision(File file, RepositoryLocation svnUrl, String reportText) {
        this.output.println(file.getAbsolutePath(), new Object[0]);
        this.output.println(svnUrl.getDecodedString(), new Object[0]);
        this.output.println(reportText, new Object[0]);
        this.output.newLine();
    }

    @Override
    public void reportSkipped(File file, Throwable t) {
        String message = t.getMessage();
        if (message != null) {
            this.output.warning("Skipping '%s': %s", new Object[]{file, message});
        } else {
            this.output.warning("Skipping '%s'", new Object[]{file});
        }
    }

    @Override
    public void reportAuthorIdent(File file, String author, String mapping) {
        this.output.println(file.getAbsolutePath(), new Object[0]);
        this.output.println(author, new Object[0]);
        this.output.println(mapping, new Object[0]);
        this.output.newLine();
    }

    @Override
    public void onFinish() {
    }
}
