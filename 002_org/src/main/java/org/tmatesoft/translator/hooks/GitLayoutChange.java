/*
 * Models one Git ref update line of the form "<old id> <new id> <ref name>", as in the standard
 * hook input format. It can be built from a string, a list of strings or a byte stream, and
 * written back as lines. Every parser goes through parseLine, which returns null for any line that
 * does not match, has bad ids or has a rejected ref name, so such lines are dropped. Instances are
 * immutable. Predicates classify an update as a create, a delete, no change or an update where
 * both ids are zero.
 */
package org.tmatesoft.translator.hooks;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.errors.InvalidObjectIdException;
import org.eclipse.jgit.lib.ObjectId;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.TranslatorException;

public class GitLayoutChange {

    private static final String ENCODING = "UTF-8";
    /**
     * Each id must be exactly 40 lowercase hex characters, and uppercase hex does not match. The
     * ref group (.+) takes the rest of the line, spaces included.
     */
    private static final Pattern REF_LINE_PATTERN = Pattern.compile("^([0-9a-f]{40})\\s+([0-9a-f]{40})\\s+(.+)$");

    /**
     * Every change, the last included, is followed by '\n', and an empty list gives "". Elements
     * are cast to GitLayoutChange, so any other element type throws ClassCastException.
     */
    public static String toLines(List changes) {
        StringBuilder builder = new StringBuilder();
        for (Iterator I = changes.iterator(); I.hasNext(); ) {
            GitLayoutChange change = (GitLayoutChange) I.next();
            String str = change.toLine();
            builder.append(str);
            builder.append('\n');
        }
        return builder.toString();
    }

    public static List parseLines(String lines) {
        List list = new ArrayList();
        // split drops trailing empty strings, and a leftover '\r' on each line is removed by the
        // trim in parseLine.
        String[] arr = lines.split("\n");
        for (int i = 0; i < arr.length; i++) {
            String str = arr[i];
            GitLayoutChange change = parseLine(str);
            if (change != null) {
                list.add(change);
            }
        }
        return list;
    }

    /**
     * Does the same as parseLines on input that is already split, and each element must be a
     * String.
     */
    public static List parseLineList(List lines) {
        List list = new ArrayList();
        for (Iterator I = lines.iterator(); I.hasNext(); ) {
            String line = (String) I.next();
            GitLayoutChange change = parseLine(line);
            if (change != null) {
                list.add(change);
            }
        }
        return list;
    }

    /**
     * Reads one byte at a time and splits on the '\n' byte, decoding each full line as UTF-8 so
     * multi-byte characters stay whole. Bytes after the last '\n' are discarded when the stream
     * ends, so a final line without a newline is not parsed. The stream is not closed here.
     */
    public static List readLines(InputStream inputStream) throws TranslatorException {
        ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();
        List list = new ArrayList();
        while (true) {
            int nextByte;
            try {
                nextByte = inputStream.read();
            } catch (IOException e) {
                throw TranslatorException.translate(e, "Failed to parse hook input");
            }
            if (nextByte < 0) {
                return list;
            }
            if (nextByte == '\n') {
                String utf8Text;
                try {
                    // Every Java platform must support UTF-8, so the fallback to the default
                    // charset exists only to satisfy the checked exception.
                    utf8Text = new String(lineBuffer.toByteArray(), ENCODING);
                } catch (UnsupportedEncodingException e2) {
                    utf8Text = new String(lineBuffer.toByteArray());
                }
                GitLayoutChange change = parseLine(utf8Text);
                if (change != null) {
                    list.add(change);
                }
                lineBuffer.reset();
            } else {
                lineBuffer.write(nextByte & 255);
            }
        }
    }

    public static GitLayoutChange parseLine(String str) {
        // The trim removes surrounding whitespace, including a trailing '\r'. The ^ and $ anchors
        // then make find require a whole-line match.
        String trimmedLine = str.trim();
        Matcher matcher = REF_LINE_PATTERN.matcher(trimmedLine);
        if (!matcher.find()) {
            return null;
        }
        String oldIdString = matcher.group(1);
        String newIdString = matcher.group(2);
        String refString = matcher.group(3);
        ObjectId oldObjectId;
        ObjectId newObjectId;
        try {
            oldObjectId = ObjectId.fromString(oldIdString);
            newObjectId = ObjectId.fromString(newIdString);
        } catch (InvalidObjectIdException e) {
            Log.getInstance().logException(e);
            return null;
        }

        try {
            // Ref2.fromName can reject a name with a PatternException. That is logged and the line
            // is dropped.
            Ref2 ref = Ref2.fromName(refString);
            return new GitLayoutChange(ref,
                    CommitId.of(oldObjectId),
                    CommitId.of(newObjectId)
            );
        } catch (PatternException ex) {
            Log.getInstance().logException(ex);
            return null;
        }
    }

    private final Ref2 ref;
    private final CommitId oldId;
    private final CommitId newId;

    public GitLayoutChange(Ref2 ref, CommitId oldId, CommitId newId) {
        this.ref = ref;
        this.oldId = oldId;
        this.newId = newId;
    }

    public Ref2 getRef() {
        return ref;
    }

    public CommitId getOldId() {
        return oldId;
    }

    public CommitId getNewId() {
        return newId;
    }

    /**
     * For example, a zero old id with a non-zero new id is a create, and the reverse is a delete.
     * When both ids are zero, both predicates are false, while isUnchanged and isNullUpdate are
     * both true.
     */
    public boolean isCreate() {
        return CommitId.zero().equals(oldId) && !CommitId.zero().equals(newId);
    }

    public boolean isDelete() {
        return !CommitId.zero().equals(oldId) && CommitId.zero().equals(newId);
    }

    public boolean isUnchanged() {
        return newId.equals(oldId);
    }

    public boolean isNullUpdate() {
        return isUnchanged() && CommitId.zero().equals(newId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && getClass() == o.getClass()) {
            GitLayoutChange that = (GitLayoutChange) o;
            if (!newId.equals(that.newId)) {
                return false;
            } else if (!oldId.equals(that.oldId)) {
                return false;
            } else {
                return ref.equals(that.ref);
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int result = ref.hashCode();
        result = 31 * result + oldId.hashCode();
        result = 31 * result + newId.hashCode();
        return result;
    }

    /**
     * toLine writes the ref's name and is the form toLines emits. toString uses the Ref2 object's
     * own toString instead.
     */
    public String toLine() {
        return oldId + " " + newId + " " + ref.getName();
    }

    @Override
    public String toString() {
        return oldId + " " + newId + " " + ref;
    }

    /**
     * parse and format are aliases of parseLineList, parseLines and toLines.
     */
    public static List parse(List lines) {
        return parseLineList(lines);
    }

    public static List parse(String lines) {
        return parseLines(lines);
    }

    public static String format(List changes) {
        return toLines(changes);
    }
}
