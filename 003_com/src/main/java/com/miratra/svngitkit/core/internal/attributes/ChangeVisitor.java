package com.miratra.svngitkit.core.internal.attributes;

import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.FileSystemPolicy;

import java.io.File;

import org.eclipse.jgit.lib.Repository;
import org.jallefen.lib.config.CoreConfig;

/**
 * Told of each work tree file whose checkout would change (EolChangeChecker reports to it).
 */
interface ChangeVisitor {
    /**
     * Called once per reported file, with the repository, config and policy in effect for that
     * check.
     */
    void visit(Repository repository,
               CoreConfig coreConfig,
               FileSystemPolicy options,
               File file,
               AttributeState state,
               CommitId treeId);
}
