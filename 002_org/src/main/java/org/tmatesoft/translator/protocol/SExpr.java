/*
 * A node is either an atom, which has a value and no child list, or a list, which has a LinkedList
 * of children and no value. Which one it is depends on the constructor used. writeTo writes a
 * non-empty list as parentheses around its children, and an atom through SExprCodec.writeAtom. An
 * empty list writes nothing at all, so "()" does not survive being written out again.
 */
package org.tmatesoft.translator.protocol;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.tmatesoft.translator.log.Log;

/**
 * S-Expression as a tree node.
 * Can represent a value or container with child nodes.
 */
public class SExpr {

    private String value;
    private List children;

    public SExpr(String value) {
        this.value = value;
    }

    public SExpr() {
        children = new LinkedList();
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null for an atom or for an index past the end. On the LinkedList each lookup walks
     * from the head.
     */
    public SExpr getChild(int index) {
        return getChildren() != null && index < getChildren().size()
               ? (SExpr) getChildren().get(index) : null;
    }

    public List getChildren() {
        return children;
    }

    public void writeTo(Appendable appendable) throws IOException {
        if (children != null && children.size() > 0) {
            SExprCodec.writeOpen(appendable);
            for (Iterator I = children.iterator(); I.hasNext();) {
                SExpr expr = (SExpr) I.next();
                expr.writeTo(appendable);
            }
            SExprCodec.writeClose(appendable);
        } else if (value != null) {
            SExprCodec.writeAtom(value, appendable);
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        try {
            // Appending to a StringBuffer does not throw IOException, so the catch only satisfies
            // the signature of writeTo.
            writeTo(buffer);
        } catch (IOException e) {
            Log.getInstance().logException(e);
        }
        return buffer.toString();
    }
}
