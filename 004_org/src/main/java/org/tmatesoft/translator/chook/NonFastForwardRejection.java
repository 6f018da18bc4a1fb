/*
 * Reports rejected non-fast-forward ref updates. The constructor turns the rejected changes into
 * CommitRecords, translating ref names through the location's binding when one can be obtained. It
 * builds a message that also names any layout bindings whose SVN pattern is empty or '.'. The
 * layout and the converted records are kept for callers.
 */
package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.internal.RefNameCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.hook.CommitRecord;
import org.tmatesoft.translator.hook2.TranslationLocation;
import org.tmatesoft.translator.push.Ref2;
import org.tmatesoft.translator.push.RefChange;
import org.tmatesoft.translator.push.RejectedUpdateException;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.TranslatorException;

public class NonFastForwardRejection extends FormattedException {

    private final List<CommitRecord> rejectedUpdates;
    private final RepositoryLayout layout;
    private final LocationOptions context;

    /**
     * The changes are converted once inside the super(...) arguments, where only expressions are
     * allowed, and again for the field. Both conversions read the same map.
     */
    public NonFastForwardRejection(LocationOptions refName, RejectedUpdateException e) {
        super(buildMessage(refName.getLayout(), toChanges(e.getChanges(), refName)));
        this.layout = refName.getLayout();
        this.rejectedUpdates = toChanges(e.getChanges(), refName);
        this.context = refName;
    }

    public RepositoryLayout getLayout() {
        return layout;
    }

    public List<CommitRecord> getRejectedUpdates() {
        return rejectedUpdates;
    }

    private static List<CommitRecord> toChanges(Map<Ref2, RefChange> changes, LocationOptions refName) {
        RefNameCodec session;
        try {
            // If the binding cannot be obtained, session stays null and every ref name is kept as
            // it arrived.
            session = TranslationLocation.getBinding(refName);
        } catch (TranslatorException e) {
            session = null;
        }

        List<CommitRecord> result = new ArrayList<CommitRecord>();
        for (Map.Entry<Ref2, RefChange> entry : changes.entrySet()) {
            com.miratra.svngitkit.core.fetch.CommitId oldValue = entry.getValue().getBefore();
            // A missing before or after value is replaced by CommitId.zero(), so CommitRecord never receives
            // null.
            if (oldValue == null) {
                oldValue = com.miratra.svngitkit.core.fetch.CommitId.zero();
            }

            com.miratra.svngitkit.core.fetch.CommitId newValue = entry.getValue().getAfter();
            if (newValue == null) {
                newValue = com.miratra.svngitkit.core.fetch.CommitId.zero();
            }

            // With a binding, the ref is mapped through toPath and rebuilt from the resulting
            // name. A PatternException for one ref falls back to that ref's original name without
            // affecting the others.
            com.miratra.svngitkit.core.fetch.Ref2 refName2;
            try {
                refName2 = session == null ? entry.getKey().getRef()
                        : com.miratra.svngitkit.core.fetch.Ref2.fromName(session.toPath(entry.getKey().getRef()).getName());
            } catch (com.miratra.svngitkit.core.error.PatternException e) {
                refName2 = entry.getKey().getRef();
            }
            result.add(new CommitRecord(refName2, oldValue, newValue));
        }
        return result;
    }

    /**
     * Both branches list every update's ref label, one per line, indented by two spaces. The first
     * branch adds a preamble naming the empty-SVN bindings and the name from Version. An empty
     * update list yields only the header text.
     */
    private static String buildMessage(RepositoryLayout layout, List<CommitRecord> updates) {
        List<BranchBinding> emptyPaths = findEmptySvnPaths(layout);
        StringBuilder builder = new StringBuilder();
        if (!emptyPaths.isEmpty()) {
            builder.append("Repository layout has an option with empty SVN part:\n");
            for (BranchBinding binding : emptyPaths) {
                builder.append("\n  ").append(binding);
            }
            builder.append("\n\nAs result ").append(Version.getInstance().getName())
                    .append(" has to reject the following non-fast-forward updates:\n");
            for (CommitRecord update : updates) {
                builder.append("\n  ").append(update.getRefLabel());
            }
        } else {
            builder.append("The following non-fast-forward updates were rejected:\n");
            for (CommitRecord update : updates) {
                builder.append("\n  ").append(update.getRefLabel());
            }
        }

        return builder.toString();
    }

    /**
     * A binding counts as empty when its SVN pattern equals "" or ".". Because equals is called on
     * the literal, a null pattern is simply not counted.
     */
    @NotNull
    private static List<BranchBinding> findEmptySvnPaths(RepositoryLayout layout) {
        List<BranchBinding> emptySvnBindings = new ArrayList<BranchBinding>();
        for (BranchBinding binding : layout.getAllBindings()) {
            String svnPath = binding.getSvnPattern();
            if ("".equals(svnPath) || ".".equals(svnPath)) {
                emptySvnBindings.add(binding);
            }
        }
        return emptySvnBindings;
    }
}
