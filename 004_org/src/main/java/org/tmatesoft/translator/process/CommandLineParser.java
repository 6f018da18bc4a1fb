/*
 * Splits a process's command line into an optional command name, plain arguments and -D
 * properties, and offers static helpers to quote, unquote and tokenize argument strings. The
 * String[] constructor takes the first word as the command name unless it looks like an option or
 * -D property, then sends every remaining word through parseArgument into either the argument list
 * or the Properties. Input text is read from System.in on the first getInput call and cached,
 * while the builder route can supply it and a property map up front.
 */
package org.tmatesoft.translator.process;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.eclipse.jgit.util.IO;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.logging.Log2;

public class CommandLineParser implements ParsedCommandLine {
    public static final String SYSTEM_PROPERTY_PREFIX = "-D";
    public static final String TRUE_VALUE = "true";
    @Nullable
    private final String commandName;
    @NotNull
    private final List<String> arguments;
    @NotNull
    private final Properties systemProperties;
    @Nullable
    private final Map<String, String> propertyMap;
    /**
     * Null means not yet read; getInput fills it once from System.in.
     */
    private String stdin;

    @NotNull
    public static String quoteArgument(@NotNull String argument, boolean force) {
        // Without force, only arguments containing a space or tab are quoted: ab stays ab while a
        // b becomes "a b", with the inner characters left as they are.
        if (!force) {
            if (argument.indexOf(' ') < 0 && argument.indexOf(9) < 0) {
                return argument;
            }
        }

        StringBuilder builder = new StringBuilder();
        builder.append('"');
        builder.append(argument);
        builder.append('"');
        return builder.toString();
    }

    public static String unquote(@NotNull String argument) {
        // Strips one matching pair of double or single quotes; strings shorter than two
        // characters, or with mismatched ends such as "a', come back unchanged.
        if (argument.length() >= 2) {
            if (argument.startsWith("\"") && argument.endsWith("\"")) {
                return argument.substring(1, argument.length() - 1);
            }

            if (argument.startsWith("'") && argument.endsWith("'")) {
                return argument.substring(1, argument.length() - 1);
            }
        }

        return argument;
    }

    @NotNull
    public static List<String> splitArguments(String input) {
        List result = new ArrayList();
        StringBuilder token = new StringBuilder();
        // quoteChar is 0 outside quotes and otherwise holds the quote that opened the current
        // quoted run; escaped means the previous character was a backslash.
        char quoteChar = 0;
        boolean escaped = false;

        // Example: a "b c" d yields [a, b c, d]; a\ b yields [a b] because the backslash keeps the
        // space; it's yields [it's] because the lone apostrophe has no closing partner.
        for (int i = 0; i < input.length(); ++i) {
            char next = input.charAt(i);
            if (escaped) {
                token.append(next);
                escaped = false;
            } else if (next == '\\') {
                escaped = true;
            } else if (quoteChar == 0) {
                if (Character.isWhitespace(next)) {
                    // Runs of whitespace produce no empty tokens, and an empty quoted pair such as
                    // "" also leaves the token empty, so it adds nothing.
                    if (token.toString().length() != 0) {
                        result.add(token.toString());
                    }

                    token = new StringBuilder();
                } else if (next != '"' && next != '\'') {
                    token.append(next);
                } else if (hasClosingQuote(input, next, i + 1)) {
                    quoteChar = next;
                } else {
                    token.append(next);
                }
            } else {
                // Inside quotes, whitespace and the other quote kind are literal; only the same
                // quote character ends the run, and that quote is dropped.
                if (next == quoteChar) {
                    quoteChar = 0;
                } else {
                    token.append(next);
                }
            }
        }

        // Flushes the last token, since the input need not end with whitespace.
        if (token.length() > 0) {
            result.add(token.toString());
        }

        return result;
    }

    private static boolean hasClosingQuote(String input, char quote, int offset) {
        // Scanning starts at index 1 or later so charAt(i - 1) is always valid; a quote counts as
        // closing unless the character before it is a backslash.
        int i = Math.max(1, offset);

        while (i < input.length()) {
            if (input.charAt(i) == quote && input.charAt(i - 1) != '\\') {
                return true;
            }

            ++i;
        }

        return false;
    }

    @NotNull
    public static String quotePathList(@NotNull String paths) {
        StringBuilder result = new StringBuilder();
        // StringTokenizer skips empty elements, and every kept element is followed by the
        // separator, the last one included; with a colon separator, /a b:/c gives "/a b":/c:.
        StringTokenizer tokenizer = new StringTokenizer(paths, File.pathSeparator);

        while (tokenizer.hasMoreTokens()) {
            result.append(quoteArgument(tokenizer.nextToken(), false));
            result.append(File.pathSeparator);
        }

        return result.toString();
    }

    public CommandLineParser(@NotNull String[] args) {
        this.systemProperties = new Properties();
        String word;
        if (args.length == 0) {
            this.commandName = null;
            this.arguments = Collections.emptyList();
        } else {
            word = args[0];
            // Example: [sync, -v, -Dx=1] gives name sync, arguments [-v] and property x=1, while
            // [-v, a] gives no name and arguments [-v, a]; words starting with -D count as
            // properties, not options.
            if (!this.isOption(word) && !this.isSystemProperty(word)) {
                this.commandName = word.trim();
                if (args.length == 1) {
                    this.arguments = Collections.emptyList();
                } else {
                    this.arguments = new ArrayList(args.length - 1);

                    for (int i = 1; i < args.length; ++i) {
                        this.parseArgument(args[i]);
                    }
                }
            } else {
                this.commandName = null;
                this.arguments = new ArrayList(args.length);
                String[] allArgs = args;
                int count = args.length;

                for (int index = 0; index < count; ++index) {
                    String arg = allArgs[index];
                    this.parseArgument(arg);
                }
            }
        }
        // Leaving stdin null defers reading System.in to the first getInput call; this route never
        // supplies a property map.
        this.stdin = null;
        this.propertyMap = null;
    }

    private void parseArgument(String argument) {
        if (this.isSystemProperty(argument)) {
            // isSystemProperty tests the trimmed text, so the argument is trimmed here too before
            // parseSystemProperty asserts its -D prefix.
            this.parseSystemProperty(argument.trim());
        } else {
            this.addArgument(argument.trim());
        }
    }

    private void parseSystemProperty(String argument) {
        assert argument.startsWith("-D");

        String equalsToken = argument.substring("-D".length());
        // Splits at the first '='. With none the value is true, so -Dverbose gives verbose=true,
        // while -Dname='a b' gives name=a b after unquoting.
        int lo = equalsToken.indexOf(61);
        String nameToken;
        String valueToken;
        if (lo < 0) {
            nameToken = equalsToken;
            valueToken = "true";
        } else {
            nameToken = equalsToken.substring(0, lo);
            valueToken = unquote(equalsToken.substring(lo + "=".length()));
        }

        this.systemProperties.setProperty(nameToken, valueToken);
    }

    private void addArgument(String argument) {
        this.arguments.add(argument);
    }

    CommandLineParser(@Nullable String commandName, @NotNull List<String> arguments, @NotNull String stdin,
                      @NotNull Properties systemProperties, @Nullable Map<String, String> propertyMap) {
        this.commandName = commandName;
        this.arguments = arguments;
        this.stdin = stdin;
        this.systemProperties = systemProperties;
        this.propertyMap = propertyMap;
    }

    private boolean isSystemProperty(String argument) {
        if (argument == null) {
            return false;
        }
        return argument.trim().startsWith("-D");
    }

    private boolean isOption(String argument) {
        if (argument == null) {
            return false;
        }

        String arg = argument.trim();
        // Used both to decide whether the first word is a command name and, in toString, to leave
        // options unquoted.
        return arg.startsWith("-") && !this.isSystemProperty(arg);
    }

    @Override
    @Nullable
    public String getCommandName() {
        return this.commandName;
    }

    @Override
    @NotNull
    public List<String> getArguments() {
        return this.arguments;
    }

    @Override
    @NotNull
    public String getInput() {
        if (this.stdin == null) {
            this.stdin = readStream(System.in);
        }
        return this.stdin;
    }

    @Override
    @Nullable
    public Map<String, String> getSystemProperties() {
        // Returns only the map given through the builder, which is null for the String[]
        // constructor; -D values parsed from arguments are in getDefinedProperties instead.
        return this.propertyMap;
    }

    @NotNull
    public Properties getDefinedProperties() {
        return this.systemProperties;
    }

    @NotNull
    public List<String> getFullArguments() {
        // With a name, returns a new list with the name first; without one, returns the arguments
        // list itself.
        if (this.commandName == null) {
            return this.getArguments();
        } else {
            List result = new ArrayList(this.getArguments().size() + 1);
            result.add(this.commandName);
            result.addAll(this.getArguments());
            return result;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (this.commandName != null) {
            builder.append(this.commandName);
            builder.append(' ');
        }

        // Options are appended raw and other arguments through ConsolePrinter.quoteIfNeeded; -D
        // properties follow as -Dkey=value in the Properties iteration order, and the final trim
        // drops the trailing space.
        Iterator iter = this.arguments.iterator();

        String key;
        while (iter.hasNext()) {
            key = (String) iter.next();
            if (this.isOption(key)) {
                builder.append(key);
            } else {
                builder.append(ConsolePrinter.quoteIfNeeded(key));
            }

            builder.append(' ');
        }

        iter = this.systemProperties.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            key = (String) entry.getKey();
            Object value = entry.getValue();
            builder.append("-D");
            builder.append(key);
            builder.append('=');
            builder.append(value);
            builder.append(' ');
        }

        return builder.toString().trim();
    }

    @NotNull
    public static String readStream(@NotNull InputStream stream) {
        String result;
        try {
            // Reads the whole stream and decodes it as UTF-8, falling back to the platform default
            // charset; a read failure is logged and yields an empty string.
            ByteBuffer buffer = IO.readWholeStream(stream, 128);

            try {
                result = new String(buffer.array(), buffer.position(), buffer.limit(), "UTF-8");
                return result;
            } catch (UnsupportedEncodingException e) {
                result = new String(buffer.array(), buffer.position(), buffer.limit());
                return result;
            }
        } catch (IOException e) {
            Log2.get().error(e, "Cannot read input stream.");
            result = "";
        } finally {
            try {
                // Reset is attempted whatever the outcome, and an IOException from it, such as on
                // a stream without mark support, is only logged.
                stream.reset();
            } catch (IOException e) {
                Log2.get().error(e);
            }
        }
        return result;
    }
}
