/*
 * Rates candidate branches and tags for a blamed result and stores them as assignments in a
 * NaturalHistoryState. The constructor fixes a set of natural refs from the push's ref changes.
 * collectResult is the only method that fills the state. It rates revisions directly, and rates
 * edge candidates by the edge's Shelf percent and by whether the ref is natural. findAuthors then
 * rescales those entries by the caller's Shelf, and findSummary reports whether revisions were
 * seen. annotateLine, collectLine and collectRange contribute nothing.
 */
package org.tmatesoft.translator.merge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.graph.ShelfKind;
import org.tmatesoft.translator.push.ChangeSource;
import org.tmatesoft.translator.push.ChangeSupplier;
import org.tmatesoft.translator.push.CommitEdge;
import org.tmatesoft.translator.push.CommitInfo;
import org.tmatesoft.translator.push.Ref2;
import org.tmatesoft.translator.push.RefChange;
import org.tmatesoft.translator.push.RefChanges;
import org.tmatesoft.translator.push2.Assignment;
import org.tmatesoft.translator.push2.MaxRating;
import org.tmatesoft.translator.push2.Rating;
import org.tmatesoft.translator.push2.RatingAccumulator;
import org.tmatesoft.translator.chook.RepositoryLayout;

public class ShelfWeighting implements Annotator {

    /**
     * Accumulated ratings at or below this value are dropped.
     */
    private static final int MIN_SIZE_THRESHOLD = 32;
    private static final float LOW_WEIGHT = 0.4f;
    private static final float BOOST_WEIGHT = 1.2f;
    private static final int MEDIUM_SIZE = 16384;
    private static final int LARGE_SIZE = 262144;
    private static final float LARGE_FACTOR = 0.0625f;
    private static final int HUGE_SIZE = 1048576;
    private static final float HUGE_FACTOR = 0.015625f;
    @NotNull
    private final Set<com.miratra.svngitkit.core.fetch.Ref2> naturalKeys;

    public ShelfWeighting(@NotNull final RefChanges changes, @NotNull final RepositoryLayout kit) {
        this.naturalKeys = collectKeys(changes, kit);
    }

    private static Set<com.miratra.svngitkit.core.fetch.Ref2> collectKeys(final RefChanges changes, final RepositoryLayout kit) {
        final Set<com.miratra.svngitkit.core.fetch.Ref2> naturalKeys = new HashSet<com.miratra.svngitkit.core.fetch.Ref2>();

        // When every modification is an addition and no ref is unmodified, including the case of
        // no changes at all, master and the layout's fetch ref are treated as natural. Otherwise
        // only the refs of moved modifications are natural.
        if (allEmpty(changes)) {
            naturalKeys.add(com.miratra.svngitkit.core.fetch.Ref2.master);
            naturalKeys.add(kit.getFetchRef());
        } else {
            for (final Map.Entry<Ref2, RefChange> entry : changes.getModifications().entrySet()) {
                if (entry.getValue().isMoved()) {
                    naturalKeys.add(entry.getKey().getRef());
                }
            }
        }

        return naturalKeys;
    }

    private static boolean allEmpty(final RefChanges changes) {
        boolean allEmpty = true;
        for (final RefChange value : changes.getModifications().values()) {
            if (!value.isAdded()) {
                allEmpty = false;
                break;
            }
        }
        // The unmodified set is checked only after every modification has proved to be an
        // addition.
        if (allEmpty) {
            allEmpty = changes.getUnmodified().isEmpty();
        }
        return allEmpty;
    }

    @Override
    public ShelfKind getKind() {
        return ShelfKind.NATURAL_HISTORY;
    }

    @Nullable
    @Override
    public ChangeSource annotateLine(final CommitInfo commit, final int line) {
        return null;
    }

    @Override
    public ChangeSupplier getLines() {
        return new NaturalHistoryState();
    }

    @Override
    public void collectResult(final ChangeSupplier l, final BlameResult result) {
        final NaturalHistoryState state = (NaturalHistoryState) l;
        // rank and total take the result's first and last line; findAuthors later uses them to
        // decide whether to rescale.
        state.rank = result.getFirstLine();
        state.total = result.getLastLine();
        state.hasEntries = !result.getRevisions().isEmpty();

        for (final Ref2 ref : result.getRevisions()) {
            final Assignment assignment;
            // Revisions are added as they are, before any edge candidates: tags get RATING_128 and
            // other refs get RATING_8192.
            if (ref.isTag()) {
                assignment = Assignment.of(ref, Rating.RATING_128);
            } else {
                assignment = Assignment.of(ref, Rating.RATING_8192);
            }
            state.addEntry(assignment);
        }

        // One accumulator per ref, created on first sight, so a ref named by several edges or
        // candidates ends up with a single combined rating.
        final Map<Ref2, RatingAccumulator> sums = new HashMap<Ref2, RatingAccumulator>();
        for (final CommitEdge edge : result.getChanges()) {
            final int percent = edge.getShelfProbability().getPercent();

            for (final Assignment a2 : edge.getBranchCandidates()) {
                final Ref2 ref = a2.getBranch();
                RatingAccumulator accumulator = sums.get(ref);
                if (accumulator == null) {
                    accumulator = new MaxRating();
                    sums.put(ref, accumulator);
                }

                final Rating rating;
                final Rating change = a2.getScore();

                // The edge's Shelf percent is checked first: 100 or more scales by 0.1, and 50 to
                // 99 scales by 0.8. Below 50, shelf refs get 0.8, refs outside naturalKeys get
                // 0.4, and natural refs keep their score. A ref that is both a shelf and natural
                // still takes 0.8, because the shelf test comes first.
                if (percent >= Shelf.FULL.getPercent()) {
                    rating = change.scale(0.1f);
                } else if (percent >= Shelf.HALF.getPercent()) {
                    rating = change.scale(0.8f);
                } else if (ref.isShelf()) {
                    rating = change .scale(0.8f);
                } else if (!naturalKeys.contains(ref.getRef())) {
                    rating = change.scale(0.4f);
                } else {
                    rating = change;
                }

                accumulator.accumulate(rating);
            }
        }

        for (final Map.Entry<Ref2, RatingAccumulator> entry : sums.entrySet()) {
            final Rating rating = entry.getValue().result();

            // Combined ratings that survive are compressed before being stored, so each ref adds
            // at most one entry here on top of any revision entry.
            if (rating.getValue() <= MIN_SIZE_THRESHOLD) {
                continue;
            }

            final Rating scaled = scaleLargeEntry(rating);
            state.addEntry(Assignment.of(entry.getKey(), scaled));
        }
    }

    /**
     * Compresses ratings above the size thresholds.
     *
     * @param rating Source rating.
     * @return Scaled rating.
     */
    @NotNull
    private Rating scaleLargeEntry(final Rating rating) {
        final Rating scaled;
        // There are three bands: a value up to MEDIUM_SIZE passes unchanged, a value up to
        // LARGE_SIZE is scaled by LARGE_FACTOR and offset by MEDIUM_SIZE, and anything larger is
        // scaled by HUGE_FACTOR and offset by LARGE_SIZE.
        if (rating.getValue() <= MEDIUM_SIZE) {
            scaled = rating;
        } else if (rating.getValue() <= LARGE_SIZE) {
            scaled = rating.scale(LARGE_FACTOR)
                           .add(MEDIUM_SIZE);
        } else {
            scaled = rating.scale(HUGE_FACTOR)
                           .add(LARGE_SIZE);
        }
        return scaled;
    }

    /**
     * No per-line data feeds this annotator; the state comes only from collectResult.
     */
    @Override
    public void collectLine(final ChangeSupplier l, final LineAttribution line) {
    }

    @Override
    public void collectRange(final ChangeSupplier l, final LineRange range) {

    }

    @Override
    public List<Assignment> findAuthors(final ChangeSupplier l, final Shelf shelf) {
        final NaturalHistoryState state = (NaturalHistoryState) l;
        final List<Assignment> list = state.getEntries();
        final int total = state.total;
        final int rank = state.rank;
        // When total is below 2, the stored list itself is returned, not a copy, and nothing is
        // rescaled.
        if (total < 2) {
            return list;
        }

        final List<Assignment> result = new ArrayList<Assignment>();
        for (final Assignment assignment : list) {
            // Only rank 0 triggers rescaling, and in that case shelf must be non-null. A FULL
            // shelf scales by 0.1, 50 to 99 scales by 0.8, and below 50 scales by BOOST_WEIGHT,
            // which is 1.2.
            if (rank == 0) {
                if (shelf.getPercent() >= Shelf.FULL.getPercent()) {
                    result.add(assignment.scale(0.1f));
                } else if (shelf.getPercent() >= Shelf.HALF.getPercent()) {
                    result.add(assignment.scale(0.8f));
                } else {
                    result.add(assignment.scale(BOOST_WEIGHT));
                }
            } else {
                result.add(assignment);
            }
        }

        return result;
    }

    @Override
    public Shelf findSummary(final ChangeSupplier l) {
        final Shelf natural;
        final NaturalHistoryState state = (NaturalHistoryState) l;

        // EMPTY when collectResult saw at least one revision, otherwise null.
        if (state.hasEntries) {
            natural = Shelf.EMPTY;
        } else {
            natural = null;
        }

        return natural;
    }
}
