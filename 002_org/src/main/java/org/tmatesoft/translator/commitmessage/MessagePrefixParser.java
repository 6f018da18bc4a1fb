/*
 * Looks for a branch name written before ': ' at the start of a commit message, such as 'feature:
 * fix tests', optionally after a bracketed word like '[WIP] '. extractPrefix runs the compiled
 * template and accepts the name only when BranchCandidate.fromName resolves it against the store.
 * It then returns the name's short form. buildSignature, and through it createKey, wraps that in a
 * MessagePrefixMatch or returns null.
 */
package org.tmatesoft.translator.commitmessage;

import org.tmatesoft.translator.commitsync.BranchCandidate;
import org.tmatesoft.translator.commitsync.BranchTemplate;
import org.tmatesoft.translator.commitsync.Rating;
import org.tmatesoft.translator.graph.CommitMetadata;
import org.tmatesoft.translator.graph.ShelfKind;
import org.tmatesoft.translator.graph.TaskProvider;
import org.tmatesoft.translator.chook.RepositoryLayout;

public class MessagePrefixParser extends AbstractMatcher {

    private static final BranchTemplate PREFIX_PATTERN;
    private static final float MIN_SCORE = 0.75F;

    public MessagePrefixParser(RepositoryLayout repositoryAccessor) {
        super(repositoryAccessor);
    }

    public ShelfKind getKind() {
        return ShelfKind.MESSAGE_PREFIX;
    }

    public Signature buildSignature(CommitMetadata commitMetadata, int parentCount) {
        String prefix = extractPrefix(commitMetadata.getMessage());
        return prefix != null ? new MessagePrefixMatch(prefix) : null;
    }

    public String extractPrefix(String commitMessage) {
        String branchPrefix = getPrefixPattern().extractBranch(commitMessage);
        if (branchPrefix != null) {
            // The rating is NONE here, since only the resolved branch's short name is returned.
            BranchCandidate candidate = BranchCandidate.fromName(branchPrefix, Rating.NONE, getStore());
            if (candidate != null) return candidate.getBranch().getShortName();
        }
        return null;
    }

    private BranchTemplate getPrefixPattern() {
        return PREFIX_PATTERN;
    }

    protected float threshold() {
        return 0.75F;
    }

    protected boolean isEnabled() {
        return false;
    }

    public TaskProvider createKey(CommitMetadata commitMetadata, int parentCount) {
        return buildSignature(commitMetadata, parentCount);
    }

    static {
        // Group 2 holds the branch. Before it come optional leading spaces and an optional
        // '[word]' tag with its trailing spaces, and after it comes ': ' and any text.
        PREFIX_PATTERN = BranchCandidate.compileTemplate("^ *(\\[\\w+\\] *)?({branch}): .*", 2);
    }
}
