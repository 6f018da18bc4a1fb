/*
 * Pairs one compiled merge-message regex with the group numbers that feed the branch, target and
 * source slots of a MergeMatch, plus a set of MergeFlag values. match runs the regex and turns
 * each captured name into a ref, or null, through toRefName and trimSlashes. It scores the result
 * by how many slots came from groups, and any failure counts as no match.
 */
package org.tmatesoft.translator.commitmessage;

import com.miratra.svngitkit.core.fetch.Ref2;

import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.repository.RefMapper;

public class BranchPattern
{

    private final Pattern pattern;
    /**
     * A group number below 1, or above the pattern's group count, leaves that slot empty.
     */
    private final int branchGroup;
    private final int targetGroup;
    private final int sourceGroup;
    /**
     * MERGE_TO_MASTER overrides sourceGroup, and LOOKS_LIKE_SHELF marks the match as a shelf.
     */
    EnumSet flags;

    BranchPattern(Pattern pattern, int branchGroup, int targetGroup, int sourceGroup, EnumSet flags)
    {
        this.pattern = pattern;
        this.branchGroup = branchGroup;
        this.targetGroup = targetGroup;
        this.sourceGroup = sourceGroup;
        this.flags = flags;
    }

    /**
     * Catches any Throwable, so a failing pattern is logged and skipped instead of stopping the
     * caller's scan over the other patterns.
     */
    final MergeMatch match(String string)
    {
        try
        {
            return doMatch(string);
        } catch (Throwable e)
        {
            Log.get().error(e,
                    "Failed to match regular expression '%s' against '%s'", pattern.toString(), string);
            return null;
        }
    }

    private MergeMatch doMatch(String toMatch)
    {
        Matcher matcher = pattern.matcher(toMatch);
        // find accepts the phrase anywhere in the message, not only as the whole text.
        if (!matcher.find())
        {
            return null;
        }
        Ref2 branch = null;
        Ref2 target = null;
        Ref2 source = null;
        boolean shelf = false;
        int i = 0;
        if (branchGroup > 0 && matcher.groupCount() >= branchGroup)
        {
            branch = toRefName(matcher.group(branchGroup));
            i++;
        }
        if (targetGroup > 0 && matcher.groupCount() >= targetGroup)
        {
            target = toRefName(matcher.group(targetGroup));
            i++;
        }
        // Master set here adds nothing to the score: 'Merge branch feature' gives branch feature,
        // source master and score 1.
        if (flags.contains(MergeFlag.MERGE_TO_MASTER))
        {
            source = Ref2.master;
        } else
        if (sourceGroup > 0 && matcher.groupCount() >= sourceGroup)
        {
            source = toRefName(matcher.group(sourceGroup));
            i++;
        }
        if (flags.contains(MergeFlag.LOOKS_LIKE_SHELF))
        {
            shelf = true;
        }
        if (branch == null && target == null && source == null && !shelf)
        {
            return null;
        } else
        {
            return new MergeMatch(branch, target, source, shelf, i);
        }
    }

    private Ref2 toRefName(String branchName)
    {
        // Names that are null, empty, empty after trimming, or listed in RefMapper.IGNORED_REFS
        // all yield null.
        if (branchName == null || "".equals(branchName))
        {
            return null;
        }
        // For refs/remotes/origin/x the remote is cut, leaving x, which is then named as a local
        // branch.
        if (branchName.startsWith("refs/remotes/"))
        {
            branchName = branchName.substring("refs/remotes/".length());
            int indexOfSlash = branchName.indexOf('/');
            // With no slash after the remote, as in refs/remotes/origin, the remainder is kept
            // without passing through Ref2.branch.
            if (indexOfSlash >= 0)
            {
                branchName = Ref2.branch(branchName.substring(indexOfSlash + 1)).toString();
            }
        } else
        if (!branchName.startsWith("refs/"))
        {
            branchName = Ref2.branch(branchName).toString();
        }
        branchName = trimSlashes(branchName);
        if ("".equals(branchName) || RefMapper.IGNORED_REFS.contains(branchName))
        {
            return null;
        } else
        {
            return Ref2.fromString(branchName);
        }
    }

    /**
     * '//a//b/' becomes 'a/b', and a name made only of slashes becomes empty.
     */
    private String trimSlashes(String branchName)
    {
        for (; branchName.startsWith("/"); branchName = branchName.substring("/".length()))
        {
            ;
        }
        for (; branchName.endsWith("/"); branchName = branchName.substring(0, branchName.length() - "/".length()))
        {
            ;
        }
        if (branchName.contains("//"))
        {
            branchName = branchName.replaceAll("//+", "/");
        }
        return branchName;
    }
}
