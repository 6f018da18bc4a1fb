/*
 * Parses the message of a commit with several parents against a fixed, ordered list of
 * case-insensitive patterns such as 'Merge branch X into Y'. It keeps the highest-scoring match
 * and drops refs the repository does not map. createKey returns that MergeMatch as a key, and
 * createState makes an empty MergeState. addGroup fills that state from a cluster's key, minimum
 * count and group size, and collectLinks and classify read it back. The pattern list is static,
 * built once by the static initializer and shared by all instances.
 */
package org.tmatesoft.translator.commitmessage;

import com.miratra.svngitkit.core.fetch.Ref2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.tmatesoft.translator.graph.CommitMetadata;
import org.tmatesoft.translator.graph.OperationProvider;
import org.tmatesoft.translator.graph.RefKey;
import org.tmatesoft.translator.graph.RefType;
import org.tmatesoft.translator.graph.ShelfKind;
import org.tmatesoft.translator.graph.TaskProvider;
import org.tmatesoft.translator.commitsync.BranchCandidate;
import org.tmatesoft.translator.commitsync.Rating;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.chook.RepositoryLayout;

public class MergeMessageParser
    implements Matcher2
{

    /**
     * This pattern has no capturing group, so a {remote} placeholder leaves the group numbers
     * passed to addPattern unchanged.
     */
    public static final String REMOTE_PATTERN = "\\S+";
    /**
     * Each {branch} adds one capturing group, so groups are numbered left to right by placeholder.
     * Quotes, spaces and colons end a name.
     */
    public static final String BRANCH_PATTERN = "([\\w\\+\\-\\.\\?\\@\\%\\#\\*/]+)";
    /**
     * These placeholders are escaped because they serve as regexes in replaceAll, where braces are
     * special.
     */
    private static final String BRANCH_PLACEHOLDER = "\\{branch\\}";
    private static final String REMOTE_PLACEHOLDER = "\\{remote\\}";
    /**
     * Holds BranchPattern entries in search order, reversed after registration; only patterns that
     * compiled are added.
     */
    private static final List patterns = new ArrayList();
    private final RepositoryLayout repository;

    public MergeMessageParser(RepositoryLayout repositoryAccessor)
    {
        repository = repositoryAccessor;
    }

    public ShelfKind getKind()
    {
        return ShelfKind.MERGE_COMMIT_MESSAGE;
    }

    public TaskProvider createKey(CommitMetadata commitMetadata, int parentCount)
    {
        // Only commits with more than one parent are parsed; any other commit gets no key.
        if (parentCount > 1)
        {
            return findBestMatch(commitMetadata.getMessage());
        } else
        {
            return null;
        }
    }

    public OperationProvider createState()
    {
        return new MergeState();
    }

    public void addEntry(OperationProvider operationProvider, BranchSegment branchSegment)
    {
    }

    public void addCount(OperationProvider operationProvider, CountedEntry countedEntry)
    {
    }

    public void addGroup(OperationProvider operationProvider, Cluster cluster)
    {
        // Does nothing unless the cluster has a key and a minimum count above 1.
        TaskProvider key = cluster.getKey();
        if (key == null)
        {
            return;
        }
        if (cluster.getMinCount() > 1)
        {
            MergeState mergeState = (MergeState)operationProvider;
            MergeMatch mergeMatch = (MergeMatch)key;
            // The match counts as a shelf only when its pattern set the shelf flag and the minimum
            // count is exactly 2.
            boolean isShelf = mergeMatch.isShelf() && cluster.getMinCount() == 2;
            // True when the source equals the branch; a null source never does.
            boolean sourceIsBranch = mergeMatch.getSource() != null && mergeMatch.getSource().equals(mergeMatch.getBranch());

            // Across the four blocks, group size 0 picks the source and group size 1 picks the
            // branch. Shelf ends up true only for size 0 when both conditions hold, and for size 1
            // when the match is not a shelf but its source equals its branch. Sizes other than 0,
            // 1 and 2 leave the state unchanged.
            if (isShelf && sourceIsBranch)
            {
                if (cluster.getGroupSize() == 0)
                {
                    mergeState.setBranch(mergeMatch.getSource());
                    mergeState.setShelf(true);
                }
                if (cluster.getGroupSize() == 1)
                {
                    mergeState.setBranch(mergeMatch.getBranch());
                    mergeState.setShelf(false);
                }
            }
            if (isShelf && !sourceIsBranch)
            {
                if (cluster.getGroupSize() == 0)
                {
                    mergeState.setBranch(mergeMatch.getSource());
                    mergeState.setShelf(false);
                }
                if (cluster.getGroupSize() == 1)
                {
                    mergeState.setBranch(mergeMatch.getBranch());
                    mergeState.setShelf(false);
                }
            }
            if (!isShelf && sourceIsBranch)
            {
                if (cluster.getGroupSize() == 0)
                {
                    mergeState.setBranch(mergeMatch.getSource());
                    mergeState.setShelf(false);
                }
                if (cluster.getGroupSize() == 1)
                {
                    mergeState.setBranch(mergeMatch.getBranch());
                    mergeState.setShelf(true);
                }
            }
            if (!isShelf && !sourceIsBranch)
            {
                if (cluster.getGroupSize() == 0)
                {
                    // Take 'Merge branch feature', which gives branch feature, source master and
                    // no shelf flag, with a minimum count of 3. Size 0 sets master and size 1 sets
                    // feature, both with shelf false.
                    mergeState.setBranch(mergeMatch.getSource());
                    mergeState.setShelf(false);
                }
                if (cluster.getGroupSize() == 1)
                {
                    mergeState.setBranch(mergeMatch.getBranch());
                    mergeState.setShelf(false);
                }
            }
            if (cluster.getGroupSize() == 2)
            {
                // The target may be null here, and a null branch later makes collectLinks return
                // nothing.
                mergeState.setBranch(mergeMatch.getTarget());
                mergeState.setShelf(false);
            }
            return;
        }
    }

    public List collectLinks(OperationProvider operationProvider, ShelfLevel shelfLevel)
    {
        MergeState state = (MergeState)operationProvider;
        Ref2 branch = state.getBranch();
        // A null branch, such as a null target picked for group size 2, yields no candidates.
        if (branch == null)
        {
            return Collections.emptyList();
        }
        // A shelf state rates its branch CAP_1024_C, and any other state rates it CAP_7168.
        return Collections.singletonList(BranchCandidate.of(RefKey.of(branch, RefType.BRANCH), state.isShelf() ? Rating.CAP_1024_C : Rating.CAP_7168));
    }

    public ShelfLevel classify(OperationProvider operationProvider)
    {
        MergeState shelfOperation = (MergeState)operationProvider;
        // Shelf states classify as LEVEL_FULL, and all others as LEVEL_LOW.
        return shelfOperation.isShelf() ? ShelfLevel.LEVEL_FULL : ShelfLevel.LEVEL_LOW;
    }

    public MergeMatch findBestMatch(String message)
    {
        MergeMatch bestMatch = null;
        // A later pattern replaces the current best only with a strictly higher score, so on ties
        // the earlier list entry wins. For 'Merge branch feature into develop', the plain 'branch'
        // pattern scores 1, while the 'into' pattern scores 2 with source develop and wins.
        for (Iterator iter = patterns.iterator(); iter.hasNext();)
        {
            BranchPattern pattern = (BranchPattern) iter.next();
            MergeMatch mergeMatch = pattern.match(message);
            if (mergeMatch == null)
            {
                continue;
            }
            if (bestMatch == null)
            {
                bestMatch = mergeMatch;
                continue;
            }
            if (bestMatch.matchScore < mergeMatch.matchScore)
            {
                bestMatch = mergeMatch;
            }
        }

        if (bestMatch == null)
        {
            return null;
        }
        Ref2 branch = bestMatch.getBranch();
        Ref2 target = bestMatch.getTarget();
        Ref2 source = bestMatch.getSource();
        boolean shelf = bestMatch.isShelf();
        // Each ref that isMapped rejects is dropped on its own. The match is discarded only when
        // all three refs are gone and it is not a shelf.
        if (branch != null && !repository.isMapped(branch))
        {
            branch = null;
        }
        if (target != null && !repository.isMapped(target))
        {
            target = null;
        }
        if (source != null && !repository.isMapped(source))
        {
            source = null;
        }
        if (branch == null && target == null && source == null && !shelf)
        {
            return null;
        }
        // The score is copied unchanged even when refs were dropped.
        return new MergeMatch(branch, target, source, shelf, bestMatch.matchScore);
    }

    /**
     * i, j and k are the group numbers for the branch, target and source slots, with -1 for none.
     */
    private static BranchPattern addPattern(String regex, int i, int j, int k, MergeFlag... flags)
    {
        try
        {
            // Backslashes are doubled because replaceAll reads backslashes in a replacement string
            // as escapes; without this, '\w' would be inserted as a plain 'w'.
            String branchReplacement = BRANCH_PATTERN.replaceAll("\\\\", "\\\\\\\\");
            String remoteReplacement = "\\S+".replaceAll("\\\\", "\\\\\\\\");
            regex = regex.replaceAll(BRANCH_PLACEHOLDER, branchReplacement);
            regex = regex.replaceAll(REMOTE_PLACEHOLDER, remoteReplacement);
            // Flag 2 is Pattern.CASE_INSENSITIVE, so 'Merge', 'merged' and 'MERGE' all match
            // 'merged?'.
            Pattern pattern = Pattern.compile(regex, 2);
            // Starting from noneOf lets an empty flags array give an empty set.
            EnumSet f = EnumSet.noneOf(MergeFlag.class);
            f.addAll(Arrays.asList(flags));
            BranchPattern p = new BranchPattern(pattern, i, j, k, f);
            patterns.add(p);
            return p;
        } catch (Throwable e)
        {
            Log.get().error(e, "Failed to compile regular expression '%s'",
                    regex);
            return null;
        }
    }

    static
    {
        // Up to the pull request patterns, each form without 'into' carries MERGE_TO_MASTER, so
        // master fills the source slot. Each form with 'into' puts its last {branch} in the source
        // slot instead.
        addPattern("merged?\\s+branch\\s+['\"]?{branch}['\"]?(\\s+|\\z)", 1, -1, -1, new MergeFlag[] {
                MergeFlag.MERGE_TO_MASTER
            });
        addPattern("merged?\\s+['\"]?{branch}['\"]?\\s+branch(\\s+|\\z)", 1, -1, -1, new MergeFlag[] {
                MergeFlag.MERGE_TO_MASTER
            });
        addPattern("merged?\\s+remote\\s+branch\\s+['\"]?{branch}['\"]?(\\s+|\\z)", 1, -1, -1, new MergeFlag[] {
                MergeFlag.MERGE_TO_MASTER
            });
        // The \w+/ before {branch} consumes the remote name, so group 1 holds only the branch
        // part. This form also carries LOOKS_LIKE_SHELF.
        addPattern("merged?\\s+remote-tracking\\s+branch\\s+['\"]?\\w+/{branch}['\"]?(\\s+|\\z)", 1, -1, -1, new MergeFlag[] {
                MergeFlag.MERGE_TO_MASTER, MergeFlag.LOOKS_LIKE_SHELF
            });
        addPattern("merged?\\s+branch\\s+['\"]?{branch}['\"]?\\s+into\\s+{branch}(\\s+|\\z)", 1, -1, 2, new MergeFlag[0]);
        addPattern("merged?\\s+['\"]?{branch}['\"]?\\s+branch\\s+into\\s+{branch}(\\s+|\\z)", 1, -1, 2, new MergeFlag[0]);
        addPattern("merged?\\s+remote\\s+branch\\s+['\"]?{branch}['\"]?\\s+into\\s+{branch}(\\s+|\\z)", 1, -1, 2, new MergeFlag[0]);
        addPattern("merged?\\s+remote-tracking\\s+branch\\s+['\"]?\\w+/{branch}['\"]? into {branch}(\\s+|\\z)", 1, -1, 2, new MergeFlag[] {
                MergeFlag.LOOKS_LIKE_SHELF
            });
        // {remote} is not a group, so the 'of remote' forms keep the same numbering as the forms
        // without it.
        addPattern("merged?\\s+branch\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}", 1, -1, -1, new MergeFlag[] {
                MergeFlag.MERGE_TO_MASTER
            });
        addPattern("merged?\\s+remote\\s+branch\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}", 1, -1, -1, new MergeFlag[] {
                MergeFlag.MERGE_TO_MASTER
            });
        addPattern("merged?\\s+remote-tracking\\s+branch\\s+['\"]?\\w+/{branch}['\"]?\\s+of\\s+{remote}", 1, -1, -1, new MergeFlag[] {
                MergeFlag.MERGE_TO_MASTER, MergeFlag.LOOKS_LIKE_SHELF
            });
        addPattern("merged?\\s+branch\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}\\s+into\\s+{branch}(\\s+|\\z)", 1, -1, 2, new MergeFlag[0]);
        addPattern("merged?\\s+remote\\s+branch\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}\\s+into\\s+{branch}(\\s+|\\z)", 1, -1, 2, new MergeFlag[0]);
        addPattern("merged?\\s+remote-tracking\\s+branch\\s+['\"]?\\w+/{branch}['\"]?\\s+of\\s+{remote}\\s+into\\s+{branch}(\\s+|\\z)", 1, -1, 2, new MergeFlag[0]);
        // With two branches, the second {branch}, group 2, fills the target slot.
        addPattern("merged?\\s+branches\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?(\\s+|\\z)", 1, 2, -1, new MergeFlag[] {
                MergeFlag.MERGE_TO_MASTER
            });
        addPattern("merged?\\s+remote\\s+branches\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?(\\s+|\\z)", 1, 2, -1, new MergeFlag[] {
                MergeFlag.MERGE_TO_MASTER
            });
        addPattern("merged?\\s+remote-tracking\\s+branches\\s+['\"]?\\w+/{branch}['\"]?\\s+and\\s+['\"]?\\w+/{branch}['\"]?(\\s+|\\z)", 1, 2, -1, new MergeFlag[] {
                MergeFlag.MERGE_TO_MASTER
            });
        addPattern("merged?\\s+branches\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?\\s+into\\s+{branch}(\\s+|\\z)", 1, 2, 3, new MergeFlag[0]);
        addPattern("merged?\\s+remote\\s+branches\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]? into {branch}(\\s+|\\z)", 1, 2, 3, new MergeFlag[0]);
        addPattern("merged?\\s+remote-tracking\\s+branches\\s+['\"]?\\w+/{branch}['\"]?\\s+and\\s+['\"]?\\w+/{branch}['\"]?\\s+into\\s+{branch}(\\s+|\\z)", 1, 2, 3, new MergeFlag[0]);
        addPattern("merged?\\s+branches\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}", 1, 2, -1, new MergeFlag[] {
                MergeFlag.MERGE_TO_MASTER
            });
        addPattern("merged?\\s+remote\\s+branches\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}", 1, 2, -1, new MergeFlag[] {
                MergeFlag.MERGE_TO_MASTER
            });
        addPattern("merged?\\s+remote-tracking\\s+branches\\s+['\"]?\\w+/{branch}['\"]?\\s+and\\s+['\"]?\\w+/{branch}['\"]?\\s+of\\s+{remote}", 1, 2, -1, new MergeFlag[] {
                MergeFlag.MERGE_TO_MASTER
            });
        addPattern("merged?\\s+branches\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}\\s+into\\s+{branch}(\\s+|\\z)", 1, 2, 3, new MergeFlag[0]);
        addPattern("merged?\\s+remote\\s+branches\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}\\s+into\\s+{branch}(\\s+|\\z)", 1, 2, 3, new MergeFlag[0]);
        addPattern("merged?\\s+remote-tracking\\s+branches\\s+['\"]?\\w+/{branch}['\"]?\\s+and\\s+['\"]?\\w+/{branch}['\"]?\\s+of\\s+{remote}\\s+into\\s+{branch}(\\s+|\\z)", 1, 2, 3, new MergeFlag[0]);
        // (tag|commit) is group 1, so these forms fill no branch or target slot. Only master or
        // the 'into' name, group 3 or group 4 after two names, becomes the source.
        addPattern("merged?\\s+(tag|commit)\\s+['\"]?{branch}['\"]?(\\s+|\\z)", -1, -1, -1, new MergeFlag[] {
                MergeFlag.MERGE_TO_MASTER
            });
        addPattern("merged?\\s+(tag|commit)\\s+['\"]?{branch}['\"]?\\s+into\\s+{branch}(\\s+|\\z)", -1, -1, 3, new MergeFlag[0]);
        addPattern("merged?\\s+(tag|commit)\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}", -1, -1, -1, new MergeFlag[] {
                MergeFlag.MERGE_TO_MASTER
            });
        addPattern("merged?\\s+(tag|commit)\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}\\s+into\\s+{branch}(\\s+|\\z)", -1, -1, 3, new MergeFlag[0]);
        addPattern("merged?\\s+(tags|commits)\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?(\\s+|\\z)", -1, -1, -1, new MergeFlag[] {
                MergeFlag.MERGE_TO_MASTER
            });
        addPattern("merged?\\s+(tags|commits)\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?\\s+into\\s+{branch}(\\s+|\\z)", -1, -1, 4, new MergeFlag[0]);
        addPattern("merged?\\s+(tags|commits)\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}", -1, -1, -1, new MergeFlag[] {
                MergeFlag.MERGE_TO_MASTER
            });
        addPattern("merged?\\s+(tags|commits)\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}\\s+into\\s+{branch}(\\s+|\\z)", -1, -1, 4, new MergeFlag[0]);
        // The pull request forms carry no flag. 'from remote/x' yields only a branch and scores 1,
        // while 'from x to y' yields branch x and source y.
        addPattern("merged?\\s+pull\\s+request.+from\\s+\\w+/{branch}(\\s+|\\z)", 1, -1, -1, new MergeFlag[0]);
        addPattern("merged?\\s+pull\\s+request.+from\\s+{branch}\\s+to\\s+{branch}(\\s+|\\z)", 1, -1, 2, new MergeFlag[0]);
        // on equal scores the pattern registered last wins
        Collections.reverse(patterns);
    }
}
