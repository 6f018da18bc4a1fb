/*
 * Reads a branch name written as a prefix at the start of a commit message and offers it as a
 * PrefixSpec. extractPrefix pulls the prefix with the pattern, checks that it parses as an
 * assignment against this policy's source, and returns the branch's short name. findItem and
 * annotateLine wrap that name, and PrefixSpec parses it again when expanded.
 */
package org.tmatesoft.translator.merge;

import java.util.regex.Pattern;

import org.tmatesoft.translator.graph.ShelfKind;
import org.tmatesoft.translator.push.ChangeSource;
import org.tmatesoft.translator.push.CommitInfo;
import org.tmatesoft.translator.push2.Assignment;
import org.tmatesoft.translator.push2.BranchMatcher;
import org.tmatesoft.translator.push2.Rating;
import org.tmatesoft.translator.chook.RepositoryLayout;

public class MessagePrefixParser extends AbstractShelfPolicy {
    /**
     * Optional leading spaces and one optional bracketed word tag such as [core], then the
     * {branch} group followed by a colon and a space; case is ignored.
     */
    private static final BranchMatcher PREFIX_PATTERN =
        Assignment.createMatcher("^ *(\\[\\w+\\] *)?({branch}): .*", Pattern.CASE_INSENSITIVE);

    private static final float matchWeight = 0.75f;

    public MessagePrefixParser(final RepositoryLayout repository) {
        super(repository);
    }

    @Override
    public ShelfKind getKind() {
        return ShelfKind.MESSAGE_PREFIX;
    }

    @Override
    public ItemSource findItem(final CommitInfo commitInfo, final int indexInCommitMessage) {
        final String result = extractPrefix(commitInfo.getMessage());
        if (result == null) {
            return null;
        }

        return new PrefixSpec(result);
    }

    public String extractPrefix(final String message) {
        final String prefix = getPattern().extract(message);
        if (prefix == null) {
            return null;
        }

        // This assignment only serves the check and the short name; PrefixSpec.expand creates the
        // rated one.
        final Assignment assignment = Assignment.parse(prefix, Rating.RATING_0, getSource());
        if (assignment == null) {
            return null;
        }

        return assignment.getBranch().getShortName();
    }

    private BranchMatcher getPattern() {
        return PREFIX_PATTERN;
    }

    @Override
    protected float getThreshold() {
        return matchWeight;
    }

    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Override
    public ChangeSource annotateLine(final CommitInfo commitInfo, final int indexInCommitMessage) {
        return findItem(commitInfo, indexInCommitMessage);
    }
}
