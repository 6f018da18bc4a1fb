/*
 * Wraps a JGit ObjectId as a commit id, with equality and hash taken from the wrapped id. The
 * static factories differ on the zero id: zero and of keep it, while ofNonZero and parse turn it,
 * like null, into a null result; the other methods pass straight to ObjectId.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.error.PatternException;

import java.io.OutputStream;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommitId {
    private final ObjectId objectId;

    @NotNull
    public static CommitId zero() {
        return new CommitId(ObjectId.zeroId());
    }

    /**
     * Same as {@link ObjectId#isId(String)}.
     */
    public static boolean isValidId(String idstr) {
        return ObjectId.isId(idstr);
    }

    public static String toHexString(@Nullable ObjectId id) {
        return ObjectId.toString(id);
    }

    public static CommitId fromRaw(byte[] bs) {
        return new CommitId(ObjectId.fromRaw(bs));
    }

    /**
     * Parses a commit id from its string form; returns null for null or the zero id.
     */
    @SneakyThrows
    @Nullable
    public static CommitId parse(@Nullable String str) {
        if (str == null) {
            return null;
        }

        try {
            final ObjectId objectId = ObjectId.fromString(str);
            return CommitId.ofNonZero(objectId);
        } catch (IllegalArgumentException e) {
            // A malformed string surfaces as PatternException, not as the library's
            // IllegalArgumentException.
            throw new PatternException(e);
        }
    }

    // Convenience factory methods & converter
    @Nullable
    public static CommitId ofNonZero(@Nullable ObjectId id) {
        // Example: ofNonZero(ObjectId.zeroId()) and ofNonZero(null) both give null, so callers
        // check one null for "no commit".
        return id == null || id.equals(ObjectId.zeroId()) ? null : of(id);
    }
    @NotNull
    public static CommitId of(@NotNull ObjectId id) {
        return new CommitId(id);
    }
    @Nullable
    public static ObjectId toObjectId(CommitId id) {
        return id == null ? null : id.objectId;
    }

    public CommitId(@NotNull String idstr) {
        // Unlike parse, nothing is caught here, and the zero id is kept rather than mapped to
        // null.
        objectId = ObjectId.fromString(idstr);
    }

    private CommitId(@NotNull ObjectId id) {
        objectId = id;
    }

    // Object methods

    @Override
    public String toString() {
        // Gives the id in hex, the form that parse and the String constructor accept.
        return objectId.getName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final CommitId commitId = (CommitId) o;

        if (!objectId.equals(commitId.objectId)) return false;

        return true;
    }

    // PROXY METHODS !

    @Override
    public int hashCode() {
        return objectId.hashCode();
    }

    public boolean rawEquals(byte[] a, int ai, byte[] b, int bi) {
        // Compares two raw id buffers at the given offsets; this instance's own id is not
        // consulted.
        return ObjectId.equals(a, ai, b, bi);
    }
    @SneakyThrows
    public void writeRawTo(@NotNull OutputStream out) {
        // Writes the raw binary id bytes, not the hex text; @SneakyThrows lets the stream's
        // IOException pass undeclared.
        objectId.copyRawTo(out);
    }
    public void copyRawTo(byte[] dstbuf, int offset) {
        objectId.copyRawTo(dstbuf, offset);
    }

    @NotNull
    public ObjectId getObjectId() {
        return objectId;
    }

    /**
     * The wrapped id, as {@link #getObjectId()}: the instance form that 002/004/006 callers use.
     */
    @NotNull
    public ObjectId toObjectId() {
        return objectId;
    }
}
