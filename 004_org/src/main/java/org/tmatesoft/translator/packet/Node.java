/*
 * Tree node of the tuple format used by packets. A node is either a tuple that holds child nodes
 * or a leaf that holds a string value. write serializes the tree back through TupleCodec, and
 * toString returns that serialized text.
 */
package org.tmatesoft.translator.packet;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.logging.Log2;

public class Node {
    /**
     * Non-null only for tuples, which the no-argument constructor makes; value is non-null only
     * for leaves.
     */
    private List<Node> children;
    private String value;

    public Node(@NotNull String value) {
        this.value = value;
    }

    public Node() {
        this.children = new LinkedList<Node>();
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null for a leaf or for an index at or past the end.
     */
    @Nullable
    public Node getChild(int pos) {
        if (getChildren() != null && pos < getChildren().size())
            return getChildren().get(pos);
        else
            return null;
    }

    public List<Node> getChildren() {
        return children;
    }

    public void write(@NotNull Appendable out) throws IOException {
        // A tuple with no children writes nothing, not "()".
        if (children != null && children.size() > 0) {
            TupleCodec.writeOpen(out);
            for (Node node : children)
                node.write(out);
            TupleCodec.writeClose(out);
        } else if (value != null) {
            TupleCodec.writeString(value, out);
        }
    }

    /**
     * An IOException while writing is logged, and whatever text was written so far is returned.
     */
    public String toString() {
        final StringBuffer sb = new StringBuffer();

        try {
            write(sb);
        } catch (IOException e) {
            Log2.getInstance().error(e);
        }

        return sb.toString();
    }


}
