package com.miratra.svngitkit.core.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.Ref2;

/** The layout's mapping of SVN paths to Git refs (trunk/branches/tags bindings). */
class BranchInfoTest {

    private static final BranchInfo STD = BranchInfo.standardLayout;

    @Test
    void wildcardBindingMapsBranchDirectoryToItsRef() {
        // The wildcard binding resolves to a concrete one, "branches/feature" to
        // "refs/remotes/feature".
        BranchBinding b = STD.findBinding("branches/feature");
        assertEquals("branches/feature", b.getSvnPattern());
        assertEquals("refs/remotes/feature", b.getGitReference().getName());
        // Neither the branches directory itself nor a path inside a branch has a binding of its
        // own.
        assertNull(STD.findBinding("branches"));
        assertNull(STD.findBinding("branches/feature/src"));
    }

    @Test
    void enclosingBranchWalksUpToTheBranchRoot() {
        // findEnclosingBranch walks up from a file path to its branch root. A path outside every
        // binding yields null.
        assertEquals("branches/feature", STD.findEnclosingBranch("branches/feature/src/Main.java").getSvnPattern());
        assertEquals("trunk", STD.findEnclosingBranch("trunk/a/b.txt").getSvnPattern());
        assertNull(STD.findEnclosingBranch("other/x"));
    }

    @Test
    void excludedBranchIsNotMappedCaseInsensitively() {
        BranchInfo layout = new BranchInfo(new BranchBinding("trunk:refs/remotes/trunk"),
                new BranchBinding("branches/*:refs/remotes/*"), null, null, List.of("branches/Old"));
        // The exclusion "branches/Old" also excludes "branches/old".
        assertNull(layout.findBinding("branches/old"));
        assertNotNull(layout.findBinding("branches/new"));
    }

    @Test
    void gitRefMapsBackToSvnBranch() {
        assertEquals("tags/v1", STD.findMatching(Ref2.fromName("refs/remotes/tags/v1")).getSvnPattern());
        // refs/heads/master is bound by no standard layout binding.
        assertNull(STD.findMatching(Ref2.fromName("refs/heads/master")));
    }

    @Test
    void refNameIsTheShortestSuffixBoundToThePath() {
        assertEquals("feature", STD.toRefName("branches/feature"));
        // The name is the ref with "refs/remotes/" removed, so tags keep their "tags/" prefix.
        assertEquals("tags/v1", STD.toRefName("tags/v1"));
    }

    @Test
    void overlappingBranchBindingsAreRejectedButTrunkOverlapIsAllowed() {
        BranchInfo bad = new BranchInfo(new BranchBinding("trunk:refs/remotes/trunk"),
                new BranchBinding("branches/*:refs/remotes/*"), new BranchBinding("branches/*:refs/remotes/b/*"));
        assertThrows(RuntimeException.class, bad::validate);
        new BranchInfo(new BranchBinding("trunk:refs/remotes/trunk"),
                new BranchBinding("trunk:refs/remotes/trunk2"), null).validate();
    }
}
