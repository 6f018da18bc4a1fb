/*
 * Recognises merge commit messages and turns them into a branch assignment for the commit. A
 * shared list of case-insensitive rules is compiled once, and matchMergeMessage keeps the match
 * with the most filled groups, dropping refs the repository layout has no binding for.
 * annotateLine hands that MergeMatch out as a change source and getLines makes an empty
 * MergeState. collectResult copies one ref and a master flag from the match into the state, and
 * findAuthors and findSummary read them back. collectResult casts both its inputs, so they must be
 * the MergeState and MergeMatch this class created.
 */
package org.tmatesoft.translator.merge;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.RefResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.graph.ShelfKind;
import org.tmatesoft.translator.push.ChangeSource;
import org.tmatesoft.translator.push.ChangeSupplier;
import org.tmatesoft.translator.push.CommitInfo;
import org.tmatesoft.translator.push.Ref2;
import org.tmatesoft.translator.graph.RefType;
import org.tmatesoft.translator.push2.Assignment;
import org.tmatesoft.translator.push2.Rating;

public class MergeMessageParser implements Annotator {
    /**
     * Filled only by compileRule in the static initializer and shared by all instances; its order
     * decides which rule wins ties in matchMergeMessage.
     */
    private static final List<MergePattern> rules = new ArrayList<>();

    /**
     * One capturing group of word characters plus + - . ? @ % # * and slash; quotes and whitespace
     * are excluded, so optional quotes around a name stay outside the captured ref.
     */
    public static final String BRANCH_GROUP_REGEX = "([\\w\\+\\-\\.\\?\\@\\%\\#\\*/]+)";
    /**
     * Has no parentheses, so a {remote} placeholder adds no group and does not shift the group
     * numbers passed to compileRule.
     */
    public static final String REMOTE_GROUP_REGEX = "\\S+";

    /**
     * Regex for the literal text {branch} in a rule string; REMOTE_PLACEHOLDER does the same for
     * {remote}.
     */
    private static final String BRANCH_PLACEHOLDER = "\\{branch\\}";
    private static final String REMOTE_PLACEHOLDER = "\\{remote\\}";

    private final RepositoryLayout repository;
    private final RefResolver refParser;

    /**
     * Expands the placeholders, compiles the rule, appends it to rules and returns it; on any
     * failure it logs, returns null and adds nothing. Group numbers count every capturing group in
     * the final pattern, and -1 means the rule has no such ref.
     */
    private static MergePattern compileRule(String regex, final int branchGroup, final int remoteGroup, final int targetGroup, final MergeFlag ... flags) {
        try {
            // replaceAll treats backslashes in its replacement as escapes, so each is doubled
            // first; without this the \w in the group regex would land in the pattern as a plain
            // w.
            final String branchGroupRegex = BRANCH_GROUP_REGEX.replaceAll("\\\\", "\\\\\\\\");
            final String remoteGroupRegex = REMOTE_GROUP_REGEX.replaceAll("\\\\", "\\\\\\\\");

            regex = regex.replaceAll(BRANCH_PLACEHOLDER, branchGroupRegex);
            regex = regex.replaceAll(REMOTE_PLACEHOLDER, remoteGroupRegex);

            // The pattern is later run with find, so a rule can match anywhere in the message, not
            // only at its start.
            final Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            final EnumSet<MergeFlag> flagSet = EnumSet.noneOf(MergeFlag.class);

            flagSet.addAll(Arrays.asList(flags));

            final MergePattern mergePattern = new MergePattern(pattern, branchGroup, remoteGroup, targetGroup, flagSet);

            rules.add(mergePattern);

            return mergePattern;
        } catch (Throwable e) {
            org.tmatesoft.translator.logging.Log2.getLogger().error(e,"Failed to compile regular expression '%s'", regex);
            return null;
        }
    }

    static {
        // merging branch
        compileRule("merged?\\s+branch\\s+['\"]?{branch}['\"]?(\\s+|\\z)", 1, -1, -1, MergeFlag.MERGE_TO_MASTER);
        // Rules flagged MERGE_TO_MASTER get master as target and read no target group; the others
        // take the target from the group after into.
        compileRule("merged?\\s+['\"]?{branch}['\"]?\\s+branch(\\s+|\\z)", 1, -1, -1, MergeFlag.MERGE_TO_MASTER);
        compileRule("merged?\\s+remote\\s+branch\\s+['\"]?{branch}['\"]?(\\s+|\\z)", 1, -1, -1, MergeFlag.MERGE_TO_MASTER);
        compileRule("merged?\\s+remote-tracking\\s+branch\\s+['\"]?\\w+/{branch}['\"]?(\\s+|\\z)", 1, -1, -1, MergeFlag.MERGE_TO_MASTER, MergeFlag.LOOKS_LIKE_SHELF);
        compileRule("merged?\\s+branch\\s+['\"]?{branch}['\"]?\\s+into\\s+{branch}(\\s+|\\z)", 1, -1, 2);
        compileRule("merged?\\s+['\"]?{branch}['\"]?\\s+branch\\s+into\\s+{branch}(\\s+|\\z)", 1, -1, 2);
        compileRule("merged?\\s+remote\\s+branch\\s+['\"]?{branch}['\"]?\\s+into\\s+{branch}(\\s+|\\z)", 1, -1, 2);
        compileRule("merged?\\s+remote-tracking\\s+branch\\s+['\"]?\\w+/{branch}['\"]? into {branch}(\\s+|\\z)", 1, -1, 2, MergeFlag.LOOKS_LIKE_SHELF);
        compileRule("merged?\\s+branch\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}", 1, -1, -1, MergeFlag.MERGE_TO_MASTER);
        compileRule("merged?\\s+remote\\s+branch\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}", 1, -1, -1, MergeFlag.MERGE_TO_MASTER);
        compileRule("merged?\\s+remote-tracking\\s+branch\\s+['\"]?\\w+/{branch}['\"]?\\s+of\\s+{remote}", 1, -1, -1, MergeFlag.MERGE_TO_MASTER, MergeFlag.LOOKS_LIKE_SHELF);
        compileRule("merged?\\s+branch\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}\\s+into\\s+{branch}(\\s+|\\z)", 1, -1, 2);
        compileRule("merged?\\s+remote\\s+branch\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}\\s+into\\s+{branch}(\\s+|\\z)", 1, -1, 2);
        compileRule("merged?\\s+remote-tracking\\s+branch\\s+['\"]?\\w+/{branch}['\"]?\\s+of\\s+{remote}\\s+into\\s+{branch}(\\s+|\\z)", 1, -1, 2);

        // merging two branches
        compileRule("merged?\\s+branches\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?(\\s+|\\z)", 1, 2, -1, MergeFlag.MERGE_TO_MASTER);
        // In these two-branch rules the second merged branch is read through group 2 as the remote
        // group, so it ends up in the match's remote ref.
        compileRule("merged?\\s+remote\\s+branches\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?(\\s+|\\z)", 1, 2, -1, MergeFlag.MERGE_TO_MASTER);
        compileRule("merged?\\s+remote-tracking\\s+branches\\s+['\"]?\\w+/{branch}['\"]?\\s+and\\s+['\"]?\\w+/{branch}['\"]?(\\s+|\\z)", 1, 2, -1, MergeFlag.MERGE_TO_MASTER);
        compileRule("merged?\\s+branches\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?\\s+into\\s+{branch}(\\s+|\\z)", 1, 2, 3);
        compileRule("merged?\\s+remote\\s+branches\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]? into {branch}(\\s+|\\z)", 1, 2, 3);
        compileRule("merged?\\s+remote-tracking\\s+branches\\s+['\"]?\\w+/{branch}['\"]?\\s+and\\s+['\"]?\\w+/{branch}['\"]?\\s+into\\s+{branch}(\\s+|\\z)", 1, 2, 3);
        compileRule("merged?\\s+branches\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}", 1, 2, -1, MergeFlag.MERGE_TO_MASTER);
        compileRule("merged?\\s+remote\\s+branches\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}", 1, 2, -1, MergeFlag.MERGE_TO_MASTER);
        compileRule("merged?\\s+remote-tracking\\s+branches\\s+['\"]?\\w+/{branch}['\"]?\\s+and\\s+['\"]?\\w+/{branch}['\"]?\\s+of\\s+{remote}", 1, 2, -1, MergeFlag.MERGE_TO_MASTER);
        compileRule("merged?\\s+branches\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}\\s+into\\s+{branch}(\\s+|\\z)", 1, 2, 3);
        compileRule("merged?\\s+remote\\s+branches\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}\\s+into\\s+{branch}(\\s+|\\z)", 1, 2, 3);
        compileRule("merged?\\s+remote-tracking\\s+branches\\s+['\"]?\\w+/{branch}['\"]?\\s+and\\s+['\"]?\\w+/{branch}['\"]?\\s+of\\s+{remote}\\s+into\\s+{branch}(\\s+|\\z)", 1, 2, 3);

        // merging tags or commits
        compileRule("merged?\\s+(tag|commit)\\s+['\"]?{branch}['\"]?(\\s+|\\z)", -1, -1, -1, MergeFlag.MERGE_TO_MASTER);
        // (tag|commit) is group 1 and the name after it is not read as a ref, so the into target
        // is group 3 here and group 4 when two names come before it.
        compileRule("merged?\\s+(tag|commit)\\s+['\"]?{branch}['\"]?\\s+into\\s+{branch}(\\s+|\\z)", -1, -1, 3);
        compileRule("merged?\\s+(tag|commit)\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}", -1, -1, -1, MergeFlag.MERGE_TO_MASTER);
        compileRule("merged?\\s+(tag|commit)\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}\\s+into\\s+{branch}(\\s+|\\z)", -1, -1, 3);
        compileRule("merged?\\s+(tags|commits)\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?(\\s+|\\z)", -1, -1, -1, MergeFlag.MERGE_TO_MASTER);
        compileRule("merged?\\s+(tags|commits)\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?\\s+into\\s+{branch}(\\s+|\\z)", -1, -1, 4);
        compileRule("merged?\\s+(tags|commits)\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}", -1, -1, -1, MergeFlag.MERGE_TO_MASTER);
        compileRule("merged?\\s+(tags|commits)\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}\\s+into\\s+{branch}(\\s+|\\z)", -1, -1, 4);

        // Pull-request rules carry no flags, so without a to part they give a branch ref and no
        // target.
        compileRule("merged?\\s+pull\\s+request.+from\\s+\\w+/{branch}(\\s+|\\z)", 1, -1, -1);
        compileRule("merged?\\s+pull\\s+request.+from\\s+{branch}\\s+to\\s+{branch}(\\s+|\\z)", 1, -1, 2);

        // Reversed so later rules come first; matchMergeMessage only replaces its pick on a
        // strictly larger group count, so on a tie the rule declared last wins.
        Collections.reverse(rules);
    }

    public MergeMessageParser(final RepositoryLayout repository, final RefResolver refParser) {
        this.repository = repository;
        this.refParser = refParser;
    }

    @Override
    public ShelfKind getKind() {
        return ShelfKind.MERGE_COMMIT_MESSAGE;
    }

    @Override
    public ChangeSource annotateLine(final CommitInfo commitInfo, final int indexInCommitMessage) {
        // Indexes 0 and 1 give no match; for any other index the whole commit message, not one
        // line of it, is matched.
        if (indexInCommitMessage > 1) {
            return matchMergeMessage(commitInfo.getMessage());
        } else {
            return null;
        }
    }

    @Override
    public ChangeSupplier getLines() {
        // Each call gives a new state with no ref and mergeToMaster false, which collectResult
        // then fills.
        return new MergeState();
    }

    @Override
    public void collectResult(final ChangeSupplier changes, final BlameResult blameResult) {
        // The author is expected to be the MergeMatch from annotateLine; without one there is
        // nothing to record.
        final ChangeSource changeSource = blameResult.getAuthor();

        if (changeSource == null) {
            return;
        }

        if (blameResult.getLastLine() > 1) {
            final MergeState mergeState = (MergeState) changes;
            final MergeMatch match = (MergeMatch)changeSource;

            final boolean looksLikeShelf = match.isShelf() && blameResult.getLastLine() == 2;
            // True only when a target exists and equals the branch ref; a null target makes it
            // false.
            final boolean implicitTarget = match.getTargetRef() != null && match.getTargetRef().equals(match.getBranchRef());

            if (looksLikeShelf && implicitTarget) {
                if (blameResult.getFirstLine() == 0) {
                    mergeState.setRef(parseRef(match.getTargetRef()));
                    mergeState.setMergeToMaster(true);
                }
                if (blameResult.getFirstLine() == 1) {
                    mergeState.setRef(parseRef(match.getBranchRef()));
                    mergeState.setMergeToMaster(false);
                }
            } else
            if (looksLikeShelf && !implicitTarget) {
                if (blameResult.getFirstLine() == 0) {
                    mergeState.setRef(parseRef(match.getTargetRef()));
                    mergeState.setMergeToMaster(false);
                }
                if (blameResult.getFirstLine() == 1) {
                    mergeState.setRef(parseRef(match.getBranchRef()));
                    mergeState.setMergeToMaster(false);
                }
            } else
            if (!looksLikeShelf && implicitTarget) {
                if (blameResult.getFirstLine() == 0) {
                    mergeState.setRef(parseRef(match.getTargetRef()));
                    mergeState.setMergeToMaster(false);
                }
                if (blameResult.getFirstLine() == 1) {
                    mergeState.setRef(parseRef(match.getBranchRef()));
                    mergeState.setMergeToMaster(true);
                }
            } else
            if (!looksLikeShelf && !implicitTarget) {
                if (blameResult.getFirstLine() == 0) {
                    mergeState.setRef(parseRef(match.getTargetRef()));
                    mergeState.setMergeToMaster(false);
                }
                if (blameResult.getFirstLine() == 1) {
                    mergeState.setRef(parseRef(match.getBranchRef()));
                    mergeState.setMergeToMaster(false);
                }
            }
            if (blameResult.getFirstLine() == 2) {
                mergeState.setRef(parseRef(match.getRemoteRef()));
                mergeState.setMergeToMaster(false);
            }
        }
    }

    /**
     * A null input, or a GitKitException2 from the resolver (logged first), gives null, so callers
     * see a failed resolve as a missing ref.
     */
    private com.miratra.svngitkit.core.fetch.Ref2 parseRef(final @Nullable com.miratra.svngitkit.core.fetch.Ref2 ref) {
        if (ref == null) {
            return null;
        }

        try {
            return this.refParser.resolve(ref);
        } catch (GitKitException2 error) {
            org.tmatesoft.translator.logging.Log2.getLogger().error(error,"Failed to parse ref %s", ref);
            return null;
        }
    }

    /**
     * collectLine and collectRange leave the state unchanged; only collectResult writes it.
     */
    @Override
    public void collectLine(final ChangeSupplier changes, final LineAttribution lineAttribution) {
    }

    @Override
    public void collectRange(final ChangeSupplier changes, final LineRange range) {
    }

    /**
     * Returns null when no rule matches, or when every ref was dropped and the match is not
     * shelf-like. The chosen rule's groupCount is kept even when refs are dropped.
     */
    public @Nullable MergeMatch matchMergeMessage(final String message) {
        MergeMatch result = null;

        for (final MergePattern next : rules) {
            final MergeMatch match = next.match(message);
            if (match == null) {
                continue;
            }
            // find match with the most number of groups.
            if (result == null) {
                result = match;
            } else if (result.groupCount < match.groupCount) {
                result = match;
            }
        }

        if (result == null) {
            return null;
        }

        com.miratra.svngitkit.core.fetch.Ref2 branchRef = result.getBranchRef();
        com.miratra.svngitkit.core.fetch.Ref2 remoteRef = result.getRemoteRef();
        com.miratra.svngitkit.core.fetch.Ref2 targetRef = result.getTargetRef();
        final boolean looksLikeShelf = result.isShelf();

        // Each ref, including a master target set by MERGE_TO_MASTER, is kept only if it resolves
        // and has a binding in the layout; the kept refs stay unresolved.
        if (branchRef != null && !isValidRef(branchRef)) {
            branchRef = null;
        }
        if (remoteRef != null && !isValidRef(remoteRef)) {
            remoteRef = null;
        }
        if (targetRef != null && !isValidRef(targetRef)) {
            targetRef = null;
        }

        // A shelf-like match is returned even when all three refs were dropped.
        if (branchRef == null && remoteRef == null && targetRef == null && !looksLikeShelf) {
            return null;
        }

        return new MergeMatch(branchRef, remoteRef, targetRef, looksLikeShelf, result.groupCount);
    }

    /**
     * A ref that fails to resolve, or whose resolved form has no binding in the layout, is
     * invalid.
     */
    private boolean isValidRef(final com.miratra.svngitkit.core.fetch.Ref2 ref) {
        final com.miratra.svngitkit.core.fetch.Ref2 parsedRef = parseRef(ref);

        return parsedRef != null && repository.hasBinding(parsedRef);
    }

    /**
     * Gives no assignment when collectResult stored no ref. Otherwise it gives one branch
     * assignment, rated RATING_1024_C for a merge into master and RATING_7168 otherwise.
     */
    @Override
    public List<Assignment> findAuthors(final ChangeSupplier supplier, final Shelf level) {
        MergeState state = (MergeState) supplier;
        com.miratra.svngitkit.core.fetch.Ref2 ref = state.getRef();

        if (ref == null) {
            return Collections.emptyList();
        } else {
            return Collections.singletonList(Assignment.of(Ref2.create(ref, RefType.BRANCH), state.isMergeToMaster() ? Rating.RATING_1024_C : Rating.RATING_7168));
        }
    }

    /**
     * A state flagged as a merge into master maps to Shelf.FULL; any other state, including a
     * fresh one, maps to Shelf.TENTH.
     */
    @Override
    public @Nullable Shelf findSummary(final ChangeSupplier state) {
        return ((MergeState) state).isMergeToMaster() ? Shelf.FULL : Shelf.TENTH;
    }
}
