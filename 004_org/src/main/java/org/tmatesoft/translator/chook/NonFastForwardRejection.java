package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.c.a;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.RefName;
import org.tmatesoft.translator.update.ChangeEntry;
import org.tmatesoft.translator.push.Ref2;
import org.tmatesoft.translator.push.RefChange;
import org.tmatesoft.translator.push.RejectedUpdateException;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Lists rejected non-fast-forward updates. Layout bindings with an empty SVN path are named first
 * when present.
 */
public class NonFastForwardRejection extends FormattedException {

    private final List<ChangeEntry> rejectedUpdates;
    private final RepositoryLayout layout;
    private final RefName context;

    public NonFastForwardRejection(RefName refName, RejectedUpdateException e) {
        // toChanges runs here and again below because super must come first. Each run opens its
        // own session.
        super(buildMessage(refName.getLayout(), toChanges(e.getRefChanges(), refName)));
        this.layout = refName.getLayout();
        this.rejectedUpdates = toChanges(e.getRefChanges(), refName);
        this.context = refName;
    }

    public RepositoryLayout getLayout() {
        return layout;
    }

    public List<ChangeEntry> getRejectedUpdates() {
        return rejectedUpdates;
    }

    private static List<ChangeEntry> toChanges(Map<Ref2, RefChange> changes, RefName refName) {
        com.miratra.svngitkit.core.internal.aT session;
        try {
            session = GitSessions.open(refName);
        } catch (TranslatorException e) {
            session = null;
        }

        List<ChangeEntry> result = new ArrayList<ChangeEntry>();
        for (Map.Entry<Ref2, RefChange> entry : changes.entrySet()) {
            com.miratra.svngitkit.core.fetch.CommitId oldValue = entry.getValue().getBefore();
            // A missing before or after value is replaced by N.a(), so ChangeEntry never receives
            // null.
            if (oldValue == null) {
                oldValue = com.miratra.svngitkit.core.fetch.CommitId.zero();
            }

            com.miratra.svngitkit.core.fetch.CommitId newValue = entry.getValue().getAfter();
            if (newValue == null) {
                newValue = com.miratra.svngitkit.core.fetch.CommitId.zero();
            }

            com.miratra.svngitkit.core.c.U refName2;
            try {
                refName2 = session.a(entry.getKey().getRef());
            } catch (com.miratra.svngitkit.core.b.k e) {
                refName2 = com.miratra.svngitkit.core.c.U.b(entry.getKey().getRef().a());
            }
            result.add(new ChangeEntry(refName2, oldValue, newValue));
        }
        return result;
    }

    private static String buildMessage(RepositoryLayout layout, List<ChangeEntry> updates) {
        List<a> emptyPaths = findEmptySvnPaths(layout);
        StringBuilder builder = new StringBuilder();
        // Only in this case does the message explain the cause before listing the updates.
        if (!emptyPaths.isEmpty()) {
            builder.append("Repository layout has an option with empty SVN part:\n");
            for (a binding : emptyPaths) {
                builder.append("\n  ").append(binding);
            }
            builder.append("\n\nAs result ").append(Version.getInstance().getName())
                    .append(" has to reject the following non-fast-forward updates:\n");
            for (ChangeEntry update : updates) {
                builder.append("\n  ").append(update.getDescription());
            }
        } else {
            builder.append("The following non-fast-forward updates were rejected:\n");
            for (ChangeEntry update : updates) {
                builder.append("\n  ").append(update.getDescription());
            }
        }

        return builder.toString();
    }

    @NotNull
    private static List<a> findEmptySvnPaths(RepositoryLayout layout) {
        List<a> emptySvnBindings = new ArrayList<a>();
        for (a binding : layout.getAllBindings()) {
            String svnPath = binding.a();
            // Both "" and "." count as an empty SVN path.
            if ("".equals(svnPath) || ".".equals(svnPath)) {
                emptySvnBindings.add(binding);
            }
        }
        return emptySvnBindings;
    }
}
