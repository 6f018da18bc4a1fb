package org.tmatesoft.translator.hook2;

import com.miratra.svngitkit.core.api.BranchMapping;
import com.miratra.svngitkit.core.api.CommitId;
import com.miratra.svngitkit.core.api.GitRef;
import com.miratra.svngitkit.core.exceptions.InvalidMetadataException;
import com.miratra.svngitkit.core.internal.RefTranslator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.hook.CommitRecord;
import org.tmatesoft.translator.push.RefKey;
import org.tmatesoft.translator.push.RefValue;
import org.tmatesoft.translator.push.UpdatePlan;
import org.tmatesoft.translator.util.CommandWarningException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;

/**
 * Warning for rejected non-fast-forward ref updates. It lists each rejected ref. If the layout has
 * mappings with an empty SVN part, it names those mappings first as the reason.
 */
public class RejectedUpdatesException extends CommandWarningException {
    private final ConversionResult layout;
    private final List<CommitRecord> rejectedUpdates;
    private final LocationOptions repository;

    public RejectedUpdatesException(LocationOptions repository, UpdatePlan plan) {
        // The record list is built once for the message given to super and again for the field,
        // because no field can be assigned before super() runs.
        super(buildRejectionMessage(repository.getLayout(), buildRejectedUpdates(plan.getUpdates(), repository)));
        this.layout = repository.getLayout();
        this.rejectedUpdates = buildRejectedUpdates(plan.getUpdates(), repository);
        this.repository = repository;
    }

    public ConversionResult getLayout() {
        return layout;
    }

    public List<CommitRecord> getRejectedUpdates() {
        return rejectedUpdates;
    }

    private static List<CommitRecord> buildRejectedUpdates(Map<RefKey, RefValue> updates, LocationOptions repository) {
        RefTranslator translator = null;
        try {
            translator = TranslationLocation.createPathTranslator(repository);
        } catch (TranslatorException e) {
            // ignore anything
        }
        List<CommitRecord> results = new ArrayList<CommitRecord>();
        for (Map.Entry<RefKey, RefValue> item : updates.entrySet()) {
            CommitId oldCommit = item.getValue().getOldCommit();
            // A missing commit id on either side is replaced by the empty id, so created and
            // deleted refs still yield a record.
            if (oldCommit == null) {
                oldCommit = CommitId.empty();
            }

            CommitId newCommit = item.getValue().getNewCommit();
            if (newCommit == null) {
                newCommit = CommitId.empty();
            }

            GitRef ref;

            try {
                ref = translator.toGitRef(item.getKey().getName());
            } catch (InvalidMetadataException e) {
                ref = GitRef.create(item.getKey().getName().getValue());
            }
            results.add(new CommitRecord(ref, oldCommit, newCommit));
        }

        return results;
    }

    private static String buildRejectionMessage(ConversionResult layout, List<CommitRecord> rejectedUpdates) {
        List<BranchMapping> emptySvnPart = findEmptySvnParts(layout);
        StringBuilder builder = new StringBuilder();
        // With no empty-SVN-part mappings, only the plain list of rejected refs is written.
        if (!emptySvnPart.isEmpty()) {
            builder.append("Repository layout has an option with empty SVN part:\n");
            for (BranchMapping mapping : emptySvnPart) {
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
    private static List<BranchMapping> findEmptySvnParts(ConversionResult layout) {
        List<BranchMapping> emptySvnMappings = new ArrayList<BranchMapping>();
        for (BranchMapping mapping : layout.getMappings()) {
            String svnPath = mapping.getSvnPath();
            // A mapping whose SVN path is "" or "." counts as having an empty SVN part.
            if ("".equals(svnPath) || ".".equals(svnPath)) {
                emptySvnMappings.add(mapping);
            }
        }
        return emptySvnMappings;
    }
}
