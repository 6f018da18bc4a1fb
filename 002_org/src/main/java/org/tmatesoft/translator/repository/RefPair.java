package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.git.GitId;

/**
 * Holds a reference's direct target and its tag-peeled object id.
 */
class RefPair {
    final GitId peeled;
    final GitId target;

    public RefPair(GitId peeled, GitId target) {
        this.peeled = peeled;
        this.target = target;
    }
}
