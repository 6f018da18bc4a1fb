/*
 * SvnEditor that takes an edit source and reports two resolved commit ids and a child list.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.internal.CommitInfo2;

import java.util.List;

public interface CommitEditor extends SvnEditor {

    void setSource(CommitInfo2 repository);

    CommitId getRoot();

    CommitId getTarget();

    List getChildren();
}
