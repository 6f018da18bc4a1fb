/*
 * A protocol packet held as an SExpr tree of the form (name (param ...) details). The static
 * factories write that text with SExprCodec helpers and parse it back into a tree. Accessors walk
 * the tree by child index. As a CommandLineInput, child 0 is the command, the atoms of child 1 are
 * the arguments, and child 2 is the input text. Packets from this class are what ClientConnection
 * and PacketStream send and receive.
 */
package org.tmatesoft.translator.protocol;

import org.tmatesoft.translator.packet.Status;
import com.miratra.svngitkit.core.internal.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.tmatesoft.translator.process.CommandLineInput;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.util.TranslatorException;

public class CommandResponse implements CommandLineInput {

    /**
     * The two params are the formatted error chain and the full stack trace. They usually contain
     * spaces and newlines, so SExprCodec writes them with length prefixes.
     */
    public static CommandResponse fromException(Status status, Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        String description = ConsolePrinter.formatErrorChain(e);
        return fromKind(status, new String[] {description, sw.toString()});
    }

    /**
     * The packet name is status.toString(), with no details part, which is the name getKind looks
     * up when matching.
     */
    public static CommandResponse fromKind(Status status, String ... params) {
        try {
            return build(status.toString(), null, params);
        } catch (Exception e) {
            // A TranslatorException from build gives null, while other exceptions are rethrown.
            if (!(e instanceof TranslatorException)) {
                throw e;
            }
            // unexpected
            return null;
        }
    }

    public static CommandResponse fromDescriptor(CommandLineInput descriptor) {
        Log.assertNotNull(descriptor.getCommand(),
            "Failed to build packet: missing name %s" + descriptor);
        List args = descriptor.getArguments();
        // The argument list is copied into a String[], so its elements must be Strings.
        return build(descriptor.getCommand(), descriptor.getInput(), (String[]) args.toArray(new String[args.size()]));
    }

    @SneakyThrows
    public static CommandResponse build(String name, String details, String ... params) {
        StringBuffer buffer = new StringBuffer();
        try {
            SExprCodec.writeOpen(buffer);
            SExprCodec.writeAtom(name, buffer);
            // write params
            if ((params != null && params.length > 0) || details != null) {
                SExprCodec.writeOpen(buffer);
                for (String param : params != null ? params : new String[0]) {
                    SExprCodec.writeAtom(param, buffer);
                }
                SExprCodec.writeClose(buffer);
            }

            if (details != null) {
                // input is a string
                SExprCodec.writeAtom(details, buffer);
            }
            SExprCodec.writeClose(buffer);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
        // The tree is obtained by parsing the text just written, so it has the same shape a
        // receiver would parse from the wire.
        SExpr tree = new SExprCodec().parseString(buffer.toString());
        return new CommandResponse(tree);
    }

    private SExpr tree;

    public CommandResponse(SExpr tree) {
        this.tree = tree;
    }

    /**
     * A linear search compares the name atom with each Status's toString. A missing name or one
     * that matches nothing gives UNKNOWN.
     */
    public Status getKind() {
        String name = getNameAtom();
        Status[] values = Status.values();
        for (Status value : values) {
            if (name != null && name.equals(value.toString())) {
                return value;
            }
        }
        return Status.UNKNOWN;
    }

    public void writeTo(Appendable appendable) throws IOException {
        getTree().writeTo(appendable);
    }

    public String getNameAtom() {
        return getAt(0);
    }

    /**
     * Follows the child indexes from the root and returns null as soon as one is missing. A list
     * node has no value, so getAt(1) returns null while getAt(1, 0) returns the first param.
     */
    public String getAt(int ... indexes) {
        SExpr c = getTree();
        for (int i : indexes) {
            c = c.getChild(i);
            if (c == null) {
                return null;
            }
        }
        return c.getValue();
    }

    /**
     * Counts the children of the node at the path, and gives 0 for an atom or a missing path.
     */
    public int countAt(int ... indexes) {
        SExpr c = getTree();
        for (int i : indexes) {
            c = c.getChild(i);
            if (c == null) {
                return 0;
            }
        }
        return c.getChildren() != null ? c.getChildren().size() : 0;
    }

    @Override
    public String getCommand() {
        return getNameAtom();
    }

    @Override
    public List getArguments() {
        // For "(status (3:a b x ))" this returns ["a b", "x"]. Nested lists inside the param group
        // have null values and are skipped.
        int count = countAt(1);
        List l = new ArrayList(count + 1);
        for (int i = 0; i < count; i++) {
            String value = getAt(1, i);
            if (value != null) {
                l.add(value);
            }
        }
        return l;
    }

    @Override
    public String getInput() {
        // A packet without a details part gives "" rather than null.
        String s = getAt(2);
        return s == null ? "" : s;
    }

    @Override
    public String toString() {
        SExpr tree = getTree();
        return tree.toString();
    }

    private SExpr getTree() {
        return tree;
    }

    /**
     * These create overloads and getCommandName are aliases of fromDescriptor, fromKind,
     * fromException and getNameAtom.
     */
    public static CommandResponse create(CommandLineInput descriptor) {
        return fromDescriptor(descriptor);
    }

    public static CommandResponse create(Status status, String ... params) {
        return fromKind(status, params);
    }

    public static CommandResponse create(Status status, Throwable e) {
        return fromException(status, e);
    }

    public String getCommandName() {
        return getNameAtom();
    }
}
