/*
 * Holds a chain of commits that follows one parent edge, selected by parentIndex, and exposes it
 * as a CommitEdge. Commits are appended through merge, linear and skip steps. Each step passes the
 * commit and its matching change source to every annotator, along with a per-kind state kept in
 * states. Merge steps also recompute the reachable refs from the commit's child edges, and, on
 * first-parent paths only, the first-parent refs. After the steps, applyAnnotators turns the
 * states into a shelf probability and a ranked list of branch candidates, or applyResult sets both
 * directly; freeze then makes commits and candidates read-only.
 */
package org.tmatesoft.translator.push;


import org.tmatesoft.translator.graph.ShelfKind;
import com.miratra.svngitkit.core.internal.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.merge.Annotator;
import org.tmatesoft.translator.merge.AuthorBlame;
import org.tmatesoft.translator.merge.BlameResult;
import org.tmatesoft.translator.merge.LineAttribution;
import org.tmatesoft.translator.merge.Shelf;
import org.tmatesoft.translator.merge.ShelfAccumulator;
import org.tmatesoft.translator.merge.LineRange;
import org.tmatesoft.translator.push2.Assignment;
import org.tmatesoft.translator.push2.Rating;
import org.tmatesoft.translator.push2.SumRating;

public class GraphPath implements CommitEdge {

    /**
     * This selects the parent edge the path follows. 0 is the first parent, and only then are
     * first-parent refs collected. The value is also passed into each merge step's BlameResult.
     */
    private final int parentIndex;

    /**
     * The list runs from the first commit added, returned by getFromCommit, to the last, returned
     * by getToCommit. freeze replaces it with an unmodifiable wrapper.
     */
    @NotNull
    private List<CommitGraphNode> commits;

    /**
     * Replaced on each merge step, this may be the very same set object as a child edge's. It must
     * therefore never be modified in place.
     */
    @NotNull
    private Set<Ref2> reachableRefs;

    @NotNull
    private Set<Ref2> firstParentRefs;

    /**
     * Holds one state per annotator kind, looked up through stateFor. applyAnnotators and freeze
     * both replace it with an empty immutable list.
     */
    @NotNull
    private List<ChangeSupplier> states;

    /**
     * Stays empty until applyAnnotators or applyResult fills it.
     */
    @NotNull
    private List<Assignment> branchCandidates;

    /**
     * Stays Shelf.EMPTY until applyAnnotators or applyResult sets it.
     */
    @NotNull
    private Shelf shelfProbability;

    public GraphPath(int parentIndex) {
        this.parentIndex = parentIndex;
        commits = new ArrayList<CommitGraphNode>();

        // The initial capacity is the number of ShelfKind values and serves only as a sizing hint.
        states = new ArrayList<ChangeSupplier>(ShelfKind.values().length);
        branchCandidates = new ArrayList<Assignment>();
        shelfProbability = Shelf.EMPTY;

        // Both sets stay empty and immutable until the first merge step; linear and skip steps
        // never change them.
        reachableRefs = Collections.emptySet();
        firstParentRefs = Collections.emptySet();
    }

    @Override
    @NotNull
    public List<Assignment> getBranchCandidates() {
        return branchCandidates;
    }

    @Override
    @NotNull
    public Shelf getShelfProbability() {
        return shelfProbability;
    }

    @Override
    public boolean connects(CommitNode otherNode) {
        return getCommits().contains(otherNode);
    }

    @Override
    public CommitNode getFromCommit() {
        // A path must hold at least one commit before its end points are read, and Log.check is
        // given that condition.
        Log.check(!commits.isEmpty());
        return commits.get(0);
    }

    @Override
    public int getIndex() {
        return parentIndex;
    }

    @Override
    public CommitNode getToCommit() {
        Log.check(!commits.isEmpty());
        return commits.get(commits.size() - 1);
    }

    @Override
    public List<CommitNode> getCommits() {
        // Returns the commits list itself through an unchecked cast, without copying. Callers
        // therefore see later additions, and after freeze they get the unmodifiable wrapper.
        return (List<CommitNode>)(List)commitList();
    }

    @NotNull
    private List<CommitGraphNode> commitList() {
        return commits;
    }

    @NotNull
    @Override
    public Set<Ref2> getReachableRefs() {
        return reachableRefs;
    }

    @Override
    public Set<Ref2> getFirstParentRefs() {
        return firstParentRefs;
    }

    /**
     * Finds the state whose kind matches the annotator's kind by identity; if several match, the
     * last one wins. A missing state is created from the annotator and kept for later steps. New
     * states can only be added before applyAnnotators or freeze replace the list with an empty
     * immutable one.
     */
    private ChangeSupplier stateFor(Annotator annotator) {
        ChangeSupplier state = null;
        for (ChangeSupplier next : states) {
            if (next.createChanges() == annotator.getKind()) state = next;
        }
        if (state == null) {
            state = annotator.getLines();
            states.add(state);
        }
        return state;
    }

    /**
     * Appends commit, and updates the ref sets before any annotator runs. Each annotator then gets
     * a BlameResult built from added, the commit's child edges, the matching source (null if none
     * matches its kind), parentIndex and remainingGas.
     */
    void addMergeStep(CommitGraphNode commit, List<ChangeSource> sources, List<Annotator> annotators, Set<Ref2> added, int remainingGas) {
        commits.add(commit);
        reachableRefs = mergeReachableRefs(commit, added);
        firstParentRefs = mergeFirstParentRefs(commit, added);

        for (Annotator annotator : annotators) {
            ChangeSupplier state = stateFor(annotator);
            ChangeSource input = findMatch(sources, annotator);
            annotator.collectResult(state, new BlameResult(added, commit.getChildEdges(), input, parentIndex, remainingGas));
        }
    }

    // Returns a child's own set when it already holds every collected ref, so equal sets are shared.
    private Set<Ref2> mergeReachableRefs(CommitGraphNode commit, Set<Ref2> added) {
        Set<CommitEdge> childEdges = commit.getChildEdges();
        // With no child edges, the refs are exactly added; for example, added {A} with no children
        // gives {A}.
        if (childEdges.isEmpty()) return added;
        // With a single child and nothing added, the child's own set is reused unchanged.
        if (added.isEmpty() && childEdges.size() == 1) return childEdges.iterator().next().getReachableRefs();
        Set<Ref2> resultRefs = new HashSet<Ref2>();
        resultRefs.addAll(added);
        for (CommitEdge edge : childEdges) resultRefs.addAll(edge.getReachableRefs());
        // For example, with added {A} and children {A,B} and {B}, the union {A,B} equals the first
        // child's set, so that child's set object is returned.
        for (CommitEdge edge : childEdges) {
            if (resultRefs.equals(edge.getReachableRefs())) return edge.getReachableRefs();
        }
        return resultRefs;
    }

    // Only paths starting at the first parent collect first parent refs.
    private Set<Ref2> mergeFirstParentRefs(CommitGraphNode commit, Set<Ref2> added) {
        // Paths on any other parent get an empty immutable set, whatever is added.
        if (parentIndex != 0) return Collections.emptySet();
        // Otherwise this does the same union and sharing as mergeReachableRefs, but over the
        // children's first-parent sets.
        Set<CommitEdge> childEdges = commit.getChildEdges();
        if (childEdges.isEmpty()) return added;
        if (added.isEmpty() && childEdges.size() == 1) return childEdges.iterator().next().getFirstParentRefs();
        Set<Ref2> resultRefs = new HashSet<Ref2>();
        resultRefs.addAll(added);
        for (CommitEdge edge : childEdges) resultRefs.addAll(edge.getFirstParentRefs());
        for (CommitEdge edge : childEdges) {
            if (resultRefs.equals(edge.getFirstParentRefs())) return edge.getFirstParentRefs();
        }
        return resultRefs;
    }

    /**
     * Appends commit and leaves both ref sets as they are. Each annotator gets a LineAttribution
     * with its matching source and the commit's index in this path; for example, the third commit
     * added gets index 2.
     */
    void addLinearStep(CommitGraphNode commit, List<ChangeSource> sources, List<Annotator> annotators) {
        commits.add(commit);

        for (Annotator annotator : annotators) {
            ChangeSupplier state = stateFor(annotator);
            ChangeSource input = findMatch(sources, annotator);
            annotator.collectLine(state, new LineAttribution(input, commits.size() - 1));
        }
    }

    /**
     * Appends commit without touching the ref sets. Its parameter order differs from
     * addMergeStep's, with remainingGas coming before annotators.
     */
    void addSkipStep(CommitGraphNode commit, List<ChangeSource> sources, int remainingGas, List<Annotator> annotators) {
        commits.add(commit);

        for (Annotator annotator : annotators) {
            ChangeSupplier state = stateFor(annotator);
            ChangeSource input = findMatch(sources, annotator);
            // Uses the same indexing as a linear step, and also passes the child edges and whether
            // the commit is translated.
            annotator.collectRange(state, new LineRange(input, commit.getChildEdges(), commit.isTranslated(), commits.size() - 1, remainingGas));
        }
    }

    /**
     * Returns the first source whose kind equals the annotator's, compared with equals rather than
     * the identity check in stateFor. When none matches it returns null, and that null is passed
     * on to the annotator.
     */
    private ChangeSource findMatch(List<ChangeSource> sources, Annotator annotator) {
        for (ChangeSource source: sources) {
            if (annotator.getKind().equals(source.createChanges())) return source;
        }
        return null;
    }

    /**
     * The shelf probability is computed first because collectBranchCandidates passes it to each
     * annotator's findAuthors. Afterwards states is an empty immutable list, so a later step, or a
     * second call, reaches stateFor where adding a new state throws UnsupportedOperationException.
     */
    void applyAnnotators(List<Annotator> annotators) {
        shelfProbability = computeShelfProbability(annotators);
        branchCandidates = collectBranchCandidates(annotators);
        states = Collections.emptyList();
    }

    /**
     * Takes both results straight from result, with no annotators involved, and leaves states
     * untouched.
     */
    void applyResult(AuthorBlame result) {
        shelfProbability = result.getStrength();
        branchCandidates = result.getAuthors();
    }

    /**
     * Only commits and branchCandidates are wrapped as read-only; the ref sets are left as they
     * are.
     */
    void freeze() {
        commits = Collections.unmodifiableList(commits);
        branchCandidates = Collections.unmodifiableList(branchCandidates);
        states = Collections.emptyList();
    }

    /**
     * Averages only the non-null summaries. An annotator that returns null is left out of the
     * average rather than counted.
     */
    @NotNull
    private Shelf computeShelfProbability(List<Annotator> annotators) {
        ShelfAccumulator accumulator = new ShelfAccumulator();
        for (Annotator annotator : annotators) {
            ChangeSupplier state = stateFor(annotator);
            Shelf value = annotator.findSummary(state);
            if (value == null) continue;
            accumulator.add(value);
        }
        return accumulator.average();
    }

    /**
     * Accumulates every score a branch receives from all annotators into one SumRating, keyed by
     * Ref2 equality, which compares both ref and kind. For example, if two annotators each score
     * branch X, both scores feed X's single SumRating and yield one Assignment. Only branches
     * whose result rating value is above zero are kept, and they are sorted by Assignment's
     * natural order.
     */
    private List<Assignment> collectBranchCandidates(List<Annotator> annotators) {
        Map<Ref2, SumRating> sums = new HashMap<Ref2, SumRating>();
        for (Annotator annotator : annotators) {
            ChangeSupplier state = stateFor(annotator);
            List<Assignment> assignments = annotator.findAuthors(state, shelfProbability);
            for (Assignment assignment : assignments) {
                Ref2 ref = assignment.getBranch();
                SumRating sum = sums.get(ref);
                if (sum == null) {
                    sum = new SumRating();
                    sums.put(ref, sum);
                }
                sum.accumulate(assignment.getScore());
            }
        }

        List<Assignment> result = new ArrayList<Assignment>();
        for (Map.Entry<Ref2, SumRating> entry : sums.entrySet()) {
            Ref2 ref = entry.getKey();
            Rating rating = entry.getValue().result();
            if (rating.getValue() > 0) result.add(Assignment.of(ref, rating));
        }
        Collections.sort(result);
        return result;
    }

    /**
     * branchCandidates takes no part in equality, and shelfProbability is compared by reference
     * rather than with equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GraphPath that = (GraphPath)o;

        if (parentIndex != that.parentIndex) {
            return false;
        }
        if (!states.equals(that.states)) {
            return false;
        }
        if (!commits.equals(that.commits)) {
            return false;
        }
        if (shelfProbability != that.shelfProbability) {
            return false;
        }
        if (!reachableRefs.equals(that.reachableRefs)) {
            return false;
        }
        if (!firstParentRefs.equals(that.firstParentRefs)) {
            return false;
        }
        return true;
    }

    /**
     * The hash uses the same fields as equals. Because steps change commits, states and the ref
     * sets, a path must not sit in a hash-based collection while it is still being extended.
     */
    @Override
    public int hashCode() {
        int result = parentIndex;
        result = 31 * result + commits.hashCode();
        result = 31 * result + reachableRefs.hashCode();
        result = 31 * result + firstParentRefs.hashCode();
        result = 31 * result + states.hashCode();
        result = 31 * result + shelfProbability.hashCode();
        return result;
    }

    /**
     * Prints <unavailable> for both end points when no commit has been added, so the Log.check in
     * getFromCommit and getToCommit is never reached.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CommitGraphPath[");
        sb.append(" from ");
        if (commits.isEmpty()) {
            sb.append("<unavailable>");
        } else {
            sb.append(getFromCommit());
        }
        sb.append('@').append(parentIndex).append(' ');
        sb.append(" to ");
        if (commits.isEmpty()) {
            sb.append("<unavailable>");
        } else {
            sb.append(getToCommit());
        }
        sb.append(" reachable refs {");
        for (Iterator<Ref2> it = reachableRefs.iterator(); it.hasNext(); ) {
            sb.append(it.next().getRef());
            if (it.hasNext()) sb.append(", ");
        }
        sb.append(" first parent reachable refs {");
        for (Iterator<Ref2> it = firstParentRefs.iterator(); it.hasNext(); ) {
            sb.append(it.next().getRef());
            if (it.hasNext()) sb.append(", ");
        }
        sb.append("} branch candidates {");
        for (int i = 0; i < branchCandidates.size(); i++) {
            sb.append(branchCandidates.get(i));
            if (i != branchCandidates.size() - 1) sb.append(", ");
        }
        sb.append("}");
        sb.append(" shelf probability=").append(shelfProbability);
        sb.append(']');
        return sb.toString();
    }
}
