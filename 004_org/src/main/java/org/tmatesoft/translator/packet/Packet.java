/*
 * A packet is a tuple tree with a fixed layout: child 0 is the name (a command or a Status text),
 * child 1 a tuple of arguments, child 2 the input text, and child 3 a tuple of name/value pairs.
 * The static factories build the text form with TupleCodec writes and parse it back into a Node
 * tree, so every packet holds a parsed tree. The getters walk that tree by child positions and
 * return empty values for missing parts. Implementing ParsedCommandLine lets a received packet be
 * used directly as a command line.
 */
package org.tmatesoft.translator.packet;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.miratra.svngitkit.core.internal.Log;
import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.process.ParsedCommandLine;
import org.tmatesoft.translator.util.TranslatorException;

public class Packet implements ParsedCommandLine {

    /**
     * The packet is named by status and carries two arguments: the console error message of th and
     * its full stack trace. It is null when building fails, as in of.
     */
    @Nullable
    public static Packet ofException(@NotNull Status status, @NotNull Throwable th) {
        StringWriter sw = new StringWriter();
        th.printStackTrace(new PrintWriter(sw));

        String message = ConsolePrinter.getErrorMessage(th);

        return of(status, message, sw.toString());
    }

    /**
     * Returns null instead of throwing when build raises a TranslatorException; other exceptions
     * pass through unchanged.
     */
    @Nullable
    public static Packet of(Status status, String... args) {
        try {
            return build(status.toString(), null, null, args);
        } catch (Exception e) {
            // build() throws TranslatorException without declaring it
            if (e instanceof TranslatorException)
                return null;
            throw e;
        }
    }

    public static Packet fromCommandLine(ParsedCommandLine cmdLine) {
        Log.assertNotNull(cmdLine.getCommandName(), "Failed to build packet: missing name %s" + cmdLine);

        final List<String> args = cmdLine.getArguments();

        return build(cmdLine.getCommandName(), cmdLine.getInput(), cmdLine.getSystemProperties(), args.toArray(new String[args.size()]));
    }

    /**
     * Example: build("ok", null, null, "done", "a b") writes "(ok (done 3:a b ))". With props
     * {k=v} and no input or arguments it writes "(ok ()0: ((k v )))".
     */
    @NotNull
    @SneakyThrows
    public static Packet build(@NotNull String name, @Nullable String input, @Nullable Map<String, String> props, String... args) {
        final StringBuffer sb = new StringBuffer();

        try {
            TupleCodec.writeOpen(sb);
            TupleCodec.writeString(name, sb);

            // The argument tuple is written, even when empty, whenever input or props follow, so
            // that input stays at position 2 and props at position 3.
            if ((args != null && args.length > 0) || input != null || props != null) {
                TupleCodec.writeOpen(sb);
                for (String arg : args != null ? args : new String[0])
                    TupleCodec.writeString(arg, sb);
                TupleCodec.writeClose(sb);
            }

            if (input != null || props != null) {
                // Missing input is written as an empty string to keep the properties at position
                // 3.
                TupleCodec.writeString(input == null ? "" : input, sb);

                TupleCodec.writeOpen(sb);
                if (props != null) {
                    for (Map.Entry<String, String> e : props.entrySet()) {
                        String key = e.getKey();
                        String value = e.getValue();

                        TupleCodec.writeOpen(sb);
                        TupleCodec.writeString(key, sb);
                        TupleCodec.writeString(value, sb);
                        TupleCodec.writeClose(sb);
                    }
                }
                TupleCodec.writeClose(sb);
            }

            // end of packet
            TupleCodec.writeClose(sb);
        } catch (IOException e) {
            throw TranslatorException.wrapCause(e);
        }

        // Parsing the text just written gives the same tree a receiver would build from it.
        final Node root = new TupleCodec().parseString(sb.toString());

        return new Packet(root);
    }


    private Node root;

    public Packet(@NotNull Node root) {
        this.root = root;
    }

    @NotNull
    public Status getStatus() {
        // Compares the name with each status text. UNKNOWN has null text and is returned when
        // nothing matches, including when the name is null.
        final String name = getName();

        for (Status status : Status.values())
            if (name != null && name.equals(status.toString()))
                return status;
        return Status.UNKNOWN;
    }

    public void write(@NotNull Appendable out) throws IOException {
        getRoot().write(out);
    }

    public String getName() {
        return getText(0);
    }

    /**
     * Follows child indexes from the root; for example, getText(1, 0) is the first argument.
     * Returns null if any step is missing or the final node is a tuple.
     */
    @Nullable
    public String getText(int... pos) {
        Node n = getRoot();
        for (int p : pos) {
            n = n.getChild(p);
            if (n == null)
                return null;
        }
        return n.getValue();
    }

    /**
     * Number of children at the given path; 0 for a leaf or a missing path.
     */
    public int getCount(int... pos) {
        Node n = getRoot();
        for (int p : pos) {
            n = n.getChild(p);
            if (n == null)
                return 0;
        }
        return n.getChildren() != null ? n.getChildren().size() : 0;
    }

    @NotNull
    @Override
    public String getCommandName() {
        return getName();
    }

    @NotNull
    @Override
    public List<String> getArguments() {
        // Nested tuples in the argument list have no value and are skipped.
        final int n = getCount(1);
        final List<String> result = new ArrayList<String>(n + 1);

        for (int i = 0; i < n; i ++) {
            final String arg = getText(1, i);
            if (arg != null)
                result.add(arg);
        }

        return result;
    }

    @NotNull
    @Override
    public String getInput() {
        final String input = getText(2);
        return input == null ? "" : input;
    }

    @NotNull
    @Override
    public Map<String, String> getSystemProperties() {
        // Each property is a two-element tuple. Entries that lack a name or a value are dropped,
        // and a repeated name keeps its last value.
        final Node propsNode = getRoot().getChild(3);
        if (propsNode == null)
            return Collections.emptyMap();


        final Map<String, String> result = new HashMap<String, String>();

        for (Node propNode : propsNode.getChildren()) {
            final Node nameNode = propNode.getChild(0);
            final Node valueNode = propNode.getChild(1);

            if (nameNode != null && valueNode != null)
                result.put(nameNode.getValue(), valueNode.getValue());
        }

        return result;
    }

    public String toString() {
        return getRoot().toString();
    }

    @NotNull
    private Node getRoot() {
        return root;
    }

    /**
     * The packet of a command line built with the 002 CommandLineBuilder (the 006 daemon client
     * builds its requests that way): name, the arguments including option tokens, input and
     * -D properties.
     */
    @NotNull
    public static Packet fromArguments(@NotNull org.tmatesoft.translator.process.CommandLine commandLine) {
        final Map<String, String> props = new HashMap<String, String>();
        // stringPropertyNames also includes names that come from the Properties defaults.
        for (String name : commandLine.getProperties().stringPropertyNames()) {
            props.put(name, commandLine.getProperties().getProperty(name));
        }
        final List<?> arguments = commandLine.getArguments();
        final String[] args = new String[arguments.size()];
        for (int i = 0; i < args.length; i++) {
            // Arguments of any type are converted with String.valueOf, so a null element becomes
            // "null".
            args[i] = String.valueOf(arguments.get(i));
        }
        return build(commandLine.getCommand(), commandLine.getInput(), props, args);
    }
}
