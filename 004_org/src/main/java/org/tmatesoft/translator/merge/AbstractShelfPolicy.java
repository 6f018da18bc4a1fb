/*
 * Tallies how often each ItemSource is attributed to blame results, lines and ranges, then turns
 * the tally into a Shelf summary and a list of assignments. getLines creates an ItemTally keyed by
 * the subclass kind, the three collect methods feed it, and findSummary and findAuthors read it
 * back. The collect methods skip multi-change, multi-parent, deep or merged input. Subclasses
 * supply the kind, the enabled flag, the per-line lookup and the ratio threshold. Every
 * ChangeSupplier passed in must be the ItemTally made by getLines.
 */
package org.tmatesoft.translator.merge;

import com.miratra.svngitkit.core.internal.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.tmatesoft.translator.graph.ShelfKind;
import org.tmatesoft.translator.push.ChangeSource;
import org.tmatesoft.translator.push.ChangeSupplier;
import org.tmatesoft.translator.push.CommitInfo;
import org.tmatesoft.translator.push2.Assignment;
import org.tmatesoft.translator.chook.RepositoryLayout;

public abstract class AbstractShelfPolicy implements Annotator {

    private final RepositoryLayout source;

    public AbstractShelfPolicy(final RepositoryLayout source) {
        this.source = source;
    }

    @Override
    public abstract ShelfKind getKind();

    protected abstract boolean isEnabled();

    public abstract ItemSource findItem(final CommitInfo commit, final int line);

    @Override
    public ChangeSupplier getLines() {
        return new ItemTally(getKind());
    }

    @Override
    public void collectResult(final ChangeSupplier l, final BlameResult result) {
        final ChangeSource author = result.getAuthor();
        // Only a result with at most one change and a last line of at most 1 is counted; a null
        // author still raises the tally's total, which lowers every item's ratio later.
        if (result.getChanges().size() > 1 ||
            result.getLastLine() > 1) {
            return;
        }

        final ItemTally s = (ItemTally) l;
        if (author == null) {
            s.recordEmpty();
        } else {
            // A non-null author must be an ItemSource, or the cast throws ClassCastException.
            s.recordItem((ItemSource) author);
        }
    }

    @Override
    public void collectLine(final ChangeSupplier l, final LineAttribution line) {
        final ChangeSource author = line.getAuthor();
        final ItemTally s = (ItemTally) l;
        if (author == null) {
            s.recordEmpty();
        } else {
            s.recordItem((ItemSource) author);
        }
    }

    @Override
    public void collectRange(final ChangeSupplier l, final LineRange range) {
        final ChangeSource author = range.getChange();
        final ItemTally s = (ItemTally) l;

        // Ranges with more than one parent, a depth above 1 or a merge are ignored entirely rather
        // than counted as empty.
        if (range.getParents().size() > 1
             || range.getDepth() > 1
             || range.isMerged()
        ) {
            return;
        }
        if (author == null) {
            s.recordEmpty();
        } else {
            s.recordItem((ItemSource) author);
        }
    }

    @Override
    public List<Assignment> findAuthors(final ChangeSupplier l, final Shelf shelf) {
        return collectItems(l, getThreshold());
    }

    protected abstract float getThreshold();

    @Override
    public Shelf findSummary(final ChangeSupplier l) {
        final Shelf shelf;

        if (!isEnabled()) {
            return null;
        }

        Log.assertEquals(getKind(), l.createChanges());

        final ItemTally s = (ItemTally) l;
        // Exactly one distinct item yields THREE_QUARTERS even if empty records were also counted,
        // because recordEmpty touches only the total; zero or several distinct items yield EMPTY.
        if (s.getCounts().size() == 1) {
            shelf = Shelf.THREE_QUARTERS;
        } else {
            shelf = Shelf.EMPTY;
        }

        return shelf;
    }

    private List<Assignment> collectItems(final ChangeSupplier l, final float threshold) {

        Log.assertEquals(getKind(), l.createChanges());

        final ItemTally s = (ItemTally) l;
        final int total = s.getTotal();
        final List<Assignment> assignments = new ArrayList<Assignment>(4);
        for (final Map.Entry<ItemSource, Integer> entry : s.getCounts().entrySet()) {
            final ItemSource key = entry.getKey();
            if (key == null) {
                continue;
            }

            final Integer value = entry.getValue();

            // The ratio is this item's count over all records, empties included: 3 of 4 records
            // gives 0.75, which passes a 0.5 threshold but not a 0.8 one.
            final float rank = (float) value / total;
            if (!(rank >= threshold)) {
                // too rare among the recorded items
                continue;
            }

            assignments.addAll(key.expand(getSource()));
        }

        return assignments;
    }

    protected RepositoryLayout getSource() {
        return source;
    }

    @Override
    public ChangeSource annotateLine(final CommitInfo commit, final int line) {
        return findItem(commit, line);
    }
}
