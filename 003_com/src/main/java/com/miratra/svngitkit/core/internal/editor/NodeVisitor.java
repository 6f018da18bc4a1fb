/*
 * Callbacks that apply EditNodes to an SvnEditor, one add or open and one close per node, with
 * shared implementations offered as constants.
 */
package com.miratra.svngitkit.core.internal.editor;

public interface NodeVisitor {

    /**
     * Interface fields are implicitly static and final, so each constant is one instance shared by
     * all callers; the shown implementations hold no fields.
     */
    NodeVisitor ALWAYS_DESCEND = new AlwaysDescendVisitor();
    NodeVisitor NEVER_DESCEND = new NeverDescendVisitor();
    NodeVisitor DEFAULT_VISITOR = new DefaultVisitor();

    boolean visitAddDir(SvnEditor editor, EditNode node, String copyFromPath, long copyFromRevision);

    boolean visitOpenDir(SvnEditor editor, EditNode node, long revision);

    void visitCloseDir(SvnEditor editor, EditNode node);

    boolean visitAddFile(SvnEditor editor, EditNode node, String copyFromPath, long copyFromRevision);

    boolean visitOpenFile(SvnEditor editor, EditNode node, long revision);

    void visitCloseFile(SvnEditor editor, EditNode node, String textChecksum);
}
