/*
 * Orders branch bindings by comparing both their SVN patterns and their git reference names, first
 * by asterisk count and then by path nesting, so that bindings with fewer wildcards sort first.
 * compareRefs combines the two comparisons, and compare and compareBindings both delegate to it,
 * which lets the class serve as a raw Comparator.
 */
package com.miratra.svngitkit.core.fetch;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

import com.miratra.svngitkit.core.internal.PathUtils;

public class NullHolder implements Comparator
{
    public int compareRefs(@NotNull BranchBinding firstBranch, @NotNull BranchBinding secondBranch)
    {
        final String ref1Pattern = firstBranch.getSvnPattern();
        final String ref2Pattern = secondBranch.getSvnPattern();

        final String ref1 = firstBranch.getGitReference().getName();
        final String ref2 = secondBranch.getGitReference().getName();

        final ComparisonResult svnOrder = compareRefNames(ref1Pattern, ref2Pattern);
        final ComparisonResult gitOrder = compareRefNames(ref1, ref2);

        if (svnOrder == ComparisonResult.INCOMPARABLE)
        {
            if (gitOrder != ComparisonResult.INCOMPARABLE)
            {
                // Negation never sees Integer.MAX_VALUE here, since INCOMPARABLE is excluded; a
                // git order of LESS gives 1.
                return -gitOrder.getValue();
            }
        }
        else if (svnOrder == ComparisonResult.LESS)
        {   // ref1 < ref2
            if (gitOrder == ComparisonResult.INCOMPARABLE || gitOrder == ComparisonResult.LESS)
            {   // ref1 < ref2
                return 1;
            }
        }
        else if (svnOrder == ComparisonResult.GREATER)
        {   // ref1 > ref2
            if (gitOrder == ComparisonResult.INCOMPARABLE || gitOrder == ComparisonResult.GREATER)
            {   // ref1 > ref2
                return -1;
            }
        }
        return 0;
    }

    @NotNull
    public static ComparisonResult compareRefNames(@NotNull String s1, @NotNull String s2)
    {
        // The string with fewer asterisks ranks GREATER: zero asterisks against one gives
        // fromInt(1 - 0), which is GREATER for the first string.
        final int result1 = BranchBinding.countAsterisks(s1);
        final int result2 = BranchBinding.countAsterisks(s2);
        ComparisonResult compareResult = ComparisonResult.fromInt(result2 - result1);
        switch (compareResult)
        {
            case EQUAL:
                // same number of wildcards: compare by path nesting
                return NullHolder.compareRefPaths(s2, s1);
            default:
                return compareResult;
        }
    }

    @NotNull
    public static ComparisonResult compareRefPaths(@NotNull String s1, @NotNull String s2)
    {
        if (s1.equals(s2))
        {
            return ComparisonResult.EQUAL;
        }
        else if (PathUtils.segmentsMatch(s2, s1))
        {
            return ComparisonResult.LESS;
        }
        else if (PathUtils.segmentsMatch(s1, s2))
        {
            return ComparisonResult.GREATER;
        }
        else
        {
            return ComparisonResult.INCOMPARABLE;
        }
    }


    @Override
    public int compare(@NotNull final Object o1, @NotNull final Object o2)
    {
        return compareRefs((BranchBinding) o1, (BranchBinding) o2);
    }

    public int compareBindings(@NotNull BranchBinding firstBranch, @NotNull BranchBinding secondBranch)
    {
        return compareRefs(firstBranch, secondBranch);
    }
}
