/*
 * Encodes atoms followed by a space. An atom that is blank or contains whitespace, a parenthesis
 * or ':' gets an "N:" prefix and is then read back as exactly N characters. The parser keeps a
 * stack of open lists and adds each new list or atom to the list on top. It reads one top-level
 * list and stops right after that list's closing parenthesis. Every syntax error becomes a
 * "Malformed data." TranslatorException.
 */
package org.tmatesoft.translator.protocol;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Stack;

import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Reads and writes simple S-Expression representation of data
 * Sample data:
 * (list (subNum 42 ) (subBool false) )
 */
public class SExprCodec {

    private static final char LENGTH_SEPARATOR = ':';
    private static final char OPEN_PAREN = '(';
    private static final char CLOSE_PAREN = ')';
    /**
     * Caps the read buffer for length-prefixed atoms, so a large length does not allocate a char
     * array of that size up front.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    /**
     * Example: "x" is written as "x " and "a b" as "3:a b ". The length counts UTF-16 chars, which
     * is also the unit readChars counts. value must not be null, because isPlainAtom trims it.
     */
    public static void writeAtom(String value, Appendable appendable) throws IOException {
        if (!isPlainAtom(value)) {
            // write length
            appendable.append(Integer.toString(value.length())).append(LENGTH_SEPARATOR);
        }
        appendable.append(value).append(' ');
    }

    public static void writeOpen(Appendable out) throws IOException {
        out.append(OPEN_PAREN);
    }

    public static void writeClose(Appendable appendable) throws IOException {
        appendable.append(CLOSE_PAREN);
    }

    public SExpr parseString(String input) throws TranslatorException {
        return parseReader(new StringReader(input));
    }

    public SExpr parseReader(Reader reader) throws TranslatorException {
        try {
            return parseList(new PushbackReader(reader));
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    private SExpr parseList(PushbackReader reader) throws IOException, TranslatorException {
        // The stack holds the lists still open. result is the list popped most recently, which is
        // the outermost one when the loop ends normally.
        Stack stack = new Stack();
        SExpr result = null;
        while (true) {
            int next = reader.read();
            if (next < 0) {
                break;
            }
            if (isOpenParen(next)) {
                // enter nested scope
                SExpr expr = new SExpr();
                // A nested list is attached to its parent when it opens, so it keeps its position
                // among its siblings.
                if (!stack.isEmpty()) {
                    ((SExpr) stack.peek()).getChildren().add(expr);
                }
                stack.push(expr);
            } else if (isCloseParen(next)) {
                // A ')' with no open list is malformed.
                if (stack.isEmpty()) {
                    fail();
                }
                result = (SExpr) stack.pop();
                // Stopping here leaves any text after the packet unread in the reader.
                if (stack.isEmpty()) {
                    break;
                }
            } else {
                // The character is pushed back so parseAtom sees it. Whitespace between tokens
                // makes parseAtom return null, and nothing is added.
                reader.unread(next);
                // read as an atom
                SExpr a = parseAtom(reader);
                if (a != null) {
                    // append to the top
                    ((SExpr) stack.peek()).getChildren().add(a);
                }
            }
        }
        // The input was malformed if it ended before any list closed or while lists were still
        // open.
        if (result == null || !stack.isEmpty()) {
            System.out.println("result: " + result);
            System.out.println("tuples:" + stack);
            // unexpected end of stream
            fail();
        }
        return result;
    }

    /**
     * Example: for "3:a b )" the loop collects "3" and stops at ':', readChars takes "a b", and
     * the space after it is left for the next call. If the run of atom characters ends with a
     * character other than ':', that character is pushed back. End of stream right after the run
     * is malformed, because a complete packet always ends with ')'.
     */
    private SExpr parseAtom(PushbackReader reader) throws IOException, TranslatorException {
        skipWhitespace(reader);
        StringBuffer buffer = new StringBuffer();
        int next = reader.read();
        while (isAtomChar(next)) {
            buffer.append((char) next);
            next = reader.read();
        }
        if (next < 0) {
            fail();
        }
        if (isLengthSeparator(next)) {
            int length = parseLength(buffer);
            buffer = readChars(reader, length);
        } else {
            reader.unread(next);
            if (buffer.length() == 0) {
                return null;
            }
        }
        return new SExpr(buffer.toString());
    }

    private void skipWhitespace(PushbackReader reader) throws IOException, TranslatorException {
        int next;
        do {
            next = reader.read();
        } while (Character.isWhitespace(next));
        if (next < 0) {
            fail();
        }
        reader.unread(next);
    }

    private int parseLength(StringBuffer lengthBuffer) throws TranslatorException {
        try {
            // A prefix that is not a number, such as the empty one in ":abc", or a negative number
            // such as "-1" makes the input malformed.
            int length = Integer.parseInt(lengthBuffer.toString());
            if (length >= 0) {
                return length;
            }
        } catch (NumberFormatException e) {
            Log.getInstance().logException(e);
        }
        fail();
        // fail always throws, so this return only satisfies the compiler.
        return -1;
    }

    private StringBuffer readChars(Reader reader, int length) throws IOException, TranslatorException {
        StringBuffer result = new StringBuffer();
        // A length of 0 gives a zero-length array and skips the loop, so the result is an empty
        // atom.
        char[] chars = new char[Math.min(length, READ_CHUNK_SIZE)];
        int read;
        int remaining = length;
        while (remaining > 0) {
            // A Reader may return fewer characters than asked, so the loop continues until
            // remaining reaches 0. Example: a length of 20,000 needs at least three reads through
            // the 8,192-char buffer.
            read = reader.read(chars, 0, Math.min(remaining, chars.length));
            if (read < 0) {
                fail();
            }
            result.append(chars, 0, read);
            remaining -= read;
        }
        return result;
    }

    private void fail() throws TranslatorException {
        throw TranslatorException.of("Malformed data.");
    }

    private static boolean isAtomChar(int c) {
        // The c >= 0 test keeps the end-of-stream marker -1 from counting as an atom character.
        return !isCloseParen(c) && !isOpenParen(c)
               && !isLengthSeparator(c) && !Character.isWhitespace(c) && c >= 0;
    }

    private static boolean isLengthSeparator(int c) {
        return c == LENGTH_SEPARATOR;
    }

    private static boolean isOpenParen(int c) {
        return c == OPEN_PAREN;
    }

    private static boolean isCloseParen(int c) {
        return c == CLOSE_PAREN;
    }

    private static boolean isPlainAtom(String s) {
        // A blank string is not plain, so "" is written as "0: ". That gives it a visible token
        // the parser can read back.
        if (s.trim().length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!isAtomChar(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
