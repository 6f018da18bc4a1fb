// Stands in for the org.tmatesoft.svn library: reads a stream with line ends and $Keyword$ fields translated as svn:eol-style and svn:keywords do.
package org.tmatesoft.svn.core.internal.wc.admin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

/**
 * Each line end (CRLF, LF or CR) becomes eol (when eol is given); without repair, line ends that
 * differ from the first one met are an error. Each keyword of the map is expanded ("$Rev$" or "$Rev:
 * old $" becomes "$Rev: value $") or, without expand, contracted ("$Rev: value $" becomes "$Rev$").
 */
public class SVNTranslatorInputStream extends InputStream {

    private static final int KEYWORD_MAX_LENGTH = 255;

    private final InputStream source;
    private final byte[] eol;
    private final boolean repair;
    private final Map<String, byte[]> keywords;
    private final boolean expand;

    private byte[] pending = new byte[0];
    private int pendingPos;
    private boolean sourceDone;
    private int pushedBack = -2;
    private byte[] firstEol;

    public SVNTranslatorInputStream(InputStream source, byte[] eol, boolean repair, Map<String, byte[]> keywords, boolean expand) {
        this.source = source;
        this.eol = eol;
        this.repair = repair;
        this.keywords = keywords == null || keywords.isEmpty() ? null : keywords;
        this.expand = expand;
    }

    private int nextSourceByte() throws IOException {
        if (pushedBack != -2) {
            int b = pushedBack;
            pushedBack = -2;
            return b;
        }
        return source.read();
    }

    /** Reads one line with its line end translated into pending; false at the end of the source. */
    private boolean fill() throws IOException {
        if (sourceDone) {
            return false;
        }
        ByteArrayOutputStream line = new ByteArrayOutputStream(128);
        byte[] lineEnd = null;
        while (true) {
            int b = nextSourceByte();
            if (b < 0) {
                sourceDone = true;
                break;
            }
            if (b == '\n') {
                lineEnd = new byte[] {'\n'};
                break;
            }
            if (b == '\r') {
                int next = nextSourceByte();
                if (next == '\n') {
                    lineEnd = new byte[] {'\r', '\n'};
                } else {
                    pushedBack = next;
                    lineEnd = new byte[] {'\r'};
                }
                break;
            }
            line.write(b);
        }
        byte[] content = keywords == null ? line.toByteArray() : translateKeywords(line.toByteArray());
        ByteArrayOutputStream out = new ByteArrayOutputStream(content.length + 2);
        out.write(content);
        if (lineEnd != null) {
            if (eol != null) {
                if (firstEol == null) {
                    firstEol = lineEnd;
                } else if (!repair && !Arrays.equals(firstEol, lineEnd)) {
                    throw new IOException("Inconsistent line ending style");
                }
                out.write(eol);
            } else {
                out.write(lineEnd);
            }
        }
        pending = out.toByteArray();
        pendingPos = 0;
        return pending.length > 0 || !sourceDone;
    }

    private byte[] translateKeywords(byte[] line) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(line.length + 32);
        int i = 0;
        while (i < line.length) {
            if (line[i] == '$') {
                int close = -1;
                for (int j = i + 1; j < line.length && j - i <= KEYWORD_MAX_LENGTH; j++) {
                    if (line[j] == '$') {
                        close = j;
                        break;
                    }
                }
                if (close > 0) {
                    byte[] replaced = translateField(Arrays.copyOfRange(line, i + 1, close));
                    if (replaced != null) {
                        out.write('$');
                        out.writeBytes(replaced);
                        out.write('$');
                        i = close + 1;
                        continue;
                    }
                    // no keyword: the closing '$' may open the next field
                    out.writeBytes(Arrays.copyOfRange(line, i, close));
                    i = close;
                    continue;
                }
            }
            out.write(line[i]);
            i++;
        }
        return out.toByteArray();
    }

    /** The new text between the '$' signs, or null when the field is no keyword of the map. */
    private byte[] translateField(byte[] field) {
        int colon = -1;
        for (int k = 0; k < field.length; k++) {
            if (field[k] == ':') {
                colon = k;
                break;
            }
        }
        String name;
        if (colon < 0) {
            name = new String(field, java.nio.charset.StandardCharsets.US_ASCII);
        } else {
            // "Name: value " form: a space must follow the colon and end the field
            if (colon + 1 >= field.length || field[colon + 1] != ' ' || field[field.length - 1] != ' ') {
                return null;
            }
            name = new String(field, 0, colon, java.nio.charset.StandardCharsets.US_ASCII);
        }
        if (name.isEmpty() || !keywords.containsKey(name)) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(name.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        byte[] value = keywords.get(name);
        if (expand && value != null && value.length > 0) {
            out.write(':');
            out.write(' ');
            out.writeBytes(value);
            out.write(' ');
        }
        return out.toByteArray();
    }

    @Override
    public int read() throws IOException {
        while (pendingPos >= pending.length) {
            if (!fill()) {
                return -1;
            }
        }
        return pending[pendingPos++] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        while (pendingPos >= pending.length) {
            if (!fill()) {
                return -1;
            }
        }
        int n = Math.min(len, pending.length - pendingPos);
        System.arraycopy(pending, pendingPos, b, off, n);
        pendingPos += n;
        return n;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
