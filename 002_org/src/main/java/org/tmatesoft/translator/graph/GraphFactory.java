package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.internal.GitSvnRepository;

/**
 * Builds a RefSnapshot from a repository context; CommitBuildTask calls it once per finishImpl.
 */
public interface GraphFactory {

    RefSnapshot createGraph(GitSvnRepository context);

}
