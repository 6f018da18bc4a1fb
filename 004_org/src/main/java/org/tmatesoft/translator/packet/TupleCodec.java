/*
 * Encodes and decodes the nested-tuple text in which packets travel. The static write methods emit
 * parentheses and values one at a time, and callers must balance the parentheses themselves.
 * Parsing reads one complete top-level tuple using a stack of open tuples: each value is attached
 * to the innermost open tuple, and the outermost tuple is returned when its ')' arrives. Any
 * structural error, early end of input or bad length raises TranslatorException "Malformed data.".
 */
package org.tmatesoft.translator.packet;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Stack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.util.TranslatorException;

/*
 * Reads and writes nested tuples: '(' and ')' delimit a tuple, a value is written
 * either as a bare token or as "<length>:<text>", followed by a space.
 */

public class TupleCodec {
    private static final char OPEN = '(';
    private static final char CLOSE = ')';
    private static final char SEPARATOR = ':';
    private static final int READ_BUFFER_SIZE = 8192;

    /**
     * A value made only of token characters, such as "done", is written bare as "done ". An empty
     * or blank value, or one that contains whitespace, ':', '(' or ')', gets a length prefix: "a
     * b" becomes "3:a b ". The length counts chars, as readChars does.
     */
    public static void writeString(@NotNull String str, @NotNull Appendable out) throws IOException {
        if (!needsLength(str))
            out.append(Integer.toString(str.length())).append(SEPARATOR);

        out.append(str);
        out.append(' ');
    }

    public static void writeOpen(@NotNull Appendable out) throws IOException {
        out.append(OPEN);
    }

    public static void writeClose(@NotNull Appendable out) throws IOException {
        out.append(CLOSE);
    }

    @NotNull
    public Node parseString(String source) throws TranslatorException {
        return parseReader(new StringReader(source));
    }

    @NotNull
    public Node parseReader(@NotNull Reader source) throws TranslatorException {
        try {
            return parseTokens(new PushbackReader(source));
        } catch (IOException e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    @NotNull
    private Node parseTokens(@NotNull PushbackReader source) throws IOException, TranslatorException {
        final Stack<Node> stack = new Stack<Node>();
        Node result = null;

        // Stops right after the outermost ')' without reading further, so anything after it stays
        // in the reader. No pushed-back char is pending at that point, because that ')' was
        // consumed.
        reader: while (true) {
            final int ch = source.read();
            if (ch < 0)
                break reader;

            if (isOpen(ch)) {
                Node node = new Node();

                if (!stack.isEmpty())
                    stack.peek().getChildren().add(node);
                stack.push(node);
            } else if (isClose(ch)) {
                // A ')' with no open tuple is malformed.
                if (stack.isEmpty())
                    fail();

                result = stack.pop();
                if (stack.isEmpty())
                    break reader;
            } else {
                // Pushes the first char back so that readToken sees the whole value.
                source.unread(ch);

                Node token = readToken(source);
                if (token != null)
                    stack.peek().getChildren().add(token);
            }
        }

        // Input ended before the outermost tuple closed, or held no tuple at all.
        if (result == null || !stack.isEmpty()) {
            System.out.println("result: " + result);
            System.out.println("tuples:" + stack);
            fail();
        }
        return result;
    }

    @Nullable
    private Node readToken(@NotNull PushbackReader source) throws IOException, TranslatorException {
        skipWhitespace(source);

        StringBuffer sb = new StringBuffer();

        int read = source.read();
        while (isTokenChar(read)) {
            sb.append((char) read);
            read = source.read();
        }
        // End of input inside or right after a value is malformed, because a tuple still has to
        // close.
        if (read < 0)
            fail();

        // The digits read so far are the length, and exactly that many chars after the ':' form
        // the value, whatever they contain.
        if (isColon(read)) {
            int count = parseLength(sb);

            sb = readChars(source, count);
        } else {
            source.unread(read);
            if (sb.length() == 0)
                return null;
        }
        return new Node(sb.toString());
    }

    /**
     * Whitespace that runs up to the end of input is malformed.
     */
    private void skipWhitespace(@NotNull PushbackReader source) throws IOException, TranslatorException {
        while (true) {
            final int read = source.read();
            if (!Character.isWhitespace(read)) {
                if (read < 0)
                    fail();

                source.unread(read);
                return;
            }
        }
    }

    /**
     * Lengths that are non-numeric, too large for int or negative all fail. '-' is a token char,
     * so "-1:" reaches this point and then fails.
     */
    private int parseLength(@NotNull StringBuffer sb) throws TranslatorException {
        try {
            int length = Integer.parseInt(sb.toString());
            if (length >= 0)
                return length;
        } catch (NumberFormatException ex) {
            Log2.getInstance().error(ex);
        }
        fail();
        return -1;
    }

    @NotNull
    private StringBuffer readChars(@NotNull Reader source, int count) throws IOException, TranslatorException {
        final StringBuffer sb = new StringBuffer();
        // The buffer holds at most 8192 chars, and the loop keeps reading because a read may
        // return fewer chars than asked for. A count of 0 reads nothing and gives an empty value.
        final char[] data = new char[Math.min(count, READ_BUFFER_SIZE)];

        for (int left = count; left > 0; ) {
            int read = source.read(data, 0, Math.min(left, data.length));
            if (read < 0)
                fail();
            sb.append(data, 0, read);
            left -= read;
        }

        return sb;
    }

    private void fail() throws TranslatorException {
        throw TranslatorException.of("Malformed data.");
    }

    private static boolean isTokenChar(int ch) {
        // ch >= 0 keeps end of input (-1) from counting as a token char.
        return !isClose(ch) && !isOpen(ch) && !isColon(ch) && !Character.isWhitespace(ch) && ch >= 0;
    }

    private static boolean isColon(int ch) {
        return ch == SEPARATOR;
    }

    private static boolean isOpen(int ch) {
        return ch == OPEN;
    }

    private static boolean isClose(int ch) {
        return ch == CLOSE;
    }

    private static boolean needsLength(@NotNull String value) {
        // Empty and blank values return false here, so they are written with a length prefix.
        if (value.trim().length() == 0)
            return false;

        for (int i = 0; i < value.length(); i ++)
            if (!isTokenChar(value.charAt(i)))
                return false;

        return true;
    }
}
