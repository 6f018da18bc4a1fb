package com.miratra.svngitkit.core.fetch;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.miratra.svngitkit.core.error.PatternException;

/** Parsing of the layout's "svnPath:gitRef" bindings from the repository config. */
class BranchBindingTest {

    @Test
    void separatorIsTheColonBeforeRefsAndSvnSlashesAreTrimmed() {
        // The svn side contains its own colon, so the separator is the colon before "refs/". The
        // slashes around the svn path are dropped.
        BranchBinding b = BranchBinding.parse("/a:b/*/:refs/remotes/*");
        assertEquals("a:b/*", b.getSvnPattern());
        assertEquals("refs/remotes/*", b.getGitReference().getName());
    }

    @Test
    void malformedBindingsAreRejected() {
        // These are rejected in order: no separator, a wildcard on one side only, and a Git side
        // not under "refs/".
        assertThrows(PatternException.class, () -> BranchBinding.parse("trunk"));
        assertThrows(PatternException.class, () -> BranchBinding.parse("branches/*:refs/remotes/x"));
        assertThrows(PatternException.class, () -> BranchBinding.parse("trunk:heads/trunk"));
    }

    @Test
    void wildcardMatchesSuffixThatAlsoOccursEarlier() {
        // ".0" occurs at "1.0" before the end, yet "*" must still match "1.0".
        assertTrue(BranchBinding.matchesPathIgnoreCase("branches/*.0", "branches/1.0.0"));
    }
}
