package org.tmatesoft.translator.config;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.hook.CommitRecord;
import org.tmatesoft.translator.logging.Logger2;

/**
 * Where the pre-receive hook records the pushed ref updates that no location of the repository
 * maps, so they are not translated: each one is written to the log as a warning, with the
 * repository (hook directory) it was pushed to.
 */
public class RejectedRefsStore {

    public void recordRejectedRefs(@NotNull String groupPath, @NotNull List<CommitRecord> refs) {
        // An empty list logs nothing; otherwise there is one warning per ref, in list order.
        for (CommitRecord ref : refs) {
            // The record's toString() is logged beside the ref name so the warning carries the
            // whole update, not just the name.
            Logger2.getInstance().warn("Ref '%s' (%s) pushed to '%s' is not mapped by the repository layout and is not translated.",
                    ref.getRefName(), ref.toString(), groupPath);
        }
    }

    /**
     * The Subversion revisions that change the layout and are not yet translated into the
     * repository at the given path (TranslationLocation.sync, before it fetches them), each
     * written to the log.
     */
    public void reportUnsyncedRevisions(@NotNull String groupPath, @NotNull List<org.tmatesoft.translator.repository.SvnLayoutChange> revisions) {
        // Logged at info level, unlike rejected refs, which are warnings; an empty list logs
        // nothing.
        for (org.tmatesoft.translator.repository.SvnLayoutChange revision : revisions) {
            Logger2.getInstance().info("Subversion revision r%s at '%s' is not yet translated into '%s'.",
                    revision.getRevision(), revision.getPath(), groupPath);
        }
    }
}
