/*
 * Turns a RejectedUpdateException from a push into a user-facing warning that lists each rejected
 * ref update. The constructor converts the changes into CommitRecords, naming refs in the
 * location's SVN path form when a binding can be obtained, and builds the message from those
 * records and the layout. When the layout maps any branch to an empty or "." SVN path, the message
 * first lists those mappings as the reason for the rejections. The layout and the records remain
 * available through getters.
 */
package org.tmatesoft.translator.hook2;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.internal.RefNameCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.hook.CommitRecord;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.push.RefChange;
import org.tmatesoft.translator.push.RejectedUpdateException;
import org.tmatesoft.translator.util.CommandWarningException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;

public class RejectedUpdatesException extends CommandWarningException {
    private final RepositoryLayout layout;
    /**
     * Entries follow the iteration order of the change map in the rejected plan.
     */
    private final List<CommitRecord> rejectedUpdates;
    private final LocationOptions repository;

    public RejectedUpdatesException(LocationOptions repository, RejectedUpdateException plan) {
        // The message must be passed to super before any field is set, so the records are built
        // once for the message and again for the field.
        super(buildRejectionMessage(repository.getLayout(), buildRejectedUpdates(plan.getChanges(), repository)));
        this.layout = repository.getLayout();
        this.rejectedUpdates = buildRejectedUpdates(plan.getChanges(), repository);
        this.repository = repository;
    }

    public RepositoryLayout getLayout() {
        return layout;
    }

    public List<CommitRecord> getRejectedUpdates() {
        return rejectedUpdates;
    }

    /**
     * If the binding cannot be obtained, the TranslatorException is dropped and every ref keeps
     * its Git name. A null before or after commit is replaced with CommitId.zero(), so each record
     * always has both ids.
     */
    private static List<CommitRecord> buildRejectedUpdates(Map<org.tmatesoft.translator.push.Ref2, RefChange> updates, LocationOptions repository) {
        RefNameCodec translator = null;
        try {
            translator = TranslationLocation.getBinding(repository);
        } catch (TranslatorException e) {
            // ignore anything
        }
        List<CommitRecord> results = new ArrayList<CommitRecord>();
        for (Map.Entry<org.tmatesoft.translator.push.Ref2, RefChange> item : updates.entrySet()) {
            CommitId oldCommit = item.getValue().getBefore();
            if (oldCommit == null) {
                oldCommit = CommitId.zero();
            }

            CommitId newCommit = item.getValue().getAfter();
            if (newCommit == null) {
                newCommit = CommitId.zero();
            }

            Ref2 ref;

            try {
                // Maps the ref through the binding to its path name; a PatternException for one
                // ref falls back to that ref's original name without affecting the others.
                ref = translator == null ? item.getKey().getRef() : Ref2.fromName(translator.toPath(item.getKey().getRef()).getName());
            } catch (PatternException e) {
                ref = item.getKey().getRef();
            }
            results.add(new CommitRecord(ref, oldCommit, newCommit));
        }

        return results;
    }

    /**
     * Both branches list the same ref labels; they differ only in whether the empty-SVN-part
     * mappings and the product name come first.
     */
    private static String buildRejectionMessage(RepositoryLayout layout, List<CommitRecord> rejectedUpdates) {
        List<BranchBinding> emptySvnPart = findEmptySvnParts(layout);
        StringBuilder builder = new StringBuilder();
        if (!emptySvnPart.isEmpty()) {
            builder.append("Repository layout has an option with empty SVN part:\n");
            for (BranchBinding mapping : emptySvnPart) {
                builder.append("\n  ").append(mapping);
            }
            builder.append("\n\nAs result ").append(Version.getInstance().getReadableName()).append(" has to reject the following non-fast-forward updates:\n");
            for (CommitRecord rejectedUpdate : rejectedUpdates) {
                builder.append("\n  ").append(rejectedUpdate.getRefLabel());
            }
        } else {
            builder.append("The following non-fast-forward updates were rejected:\n");
            for (CommitRecord rejectedUpdate : rejectedUpdates) {
                builder.append("\n  ").append(rejectedUpdate.getRefLabel());
            }
        }

        return builder.toString();
    }

    @NotNull
    private static List<BranchBinding> findEmptySvnParts(RepositoryLayout layout) {
        List<BranchBinding> emptySvnMappings = new ArrayList<BranchBinding>();
        for (BranchBinding mapping : layout.getLayoutPaths()) {
            String svnPath = mapping.getSvnPath();
            // Both an empty string and "." count as an empty SVN part.
            if ("".equals(svnPath) || ".".equals(svnPath)) {
                emptySvnMappings.add(mapping);
            }
        }
        return emptySvnMappings;
    }
}
