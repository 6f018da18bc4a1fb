/*
 * Value type for a repository identifier kept as a 40-character hex SHA-1 name. fromUuid derives
 * the name by hashing a UUID, and fromObjectId accepts an existing name after checking it. equals,
 * hashCode and toString all use only that string, so ids from either factory are equal when their
 * names match.
 */
package org.tmatesoft.translator.chook;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryId {
    private static final String DIGEST_ALGORITHM = "SHA-1";

    @NotNull
    @SneakyThrows
    public static RepositoryId fromUuid(@NotNull String uuid) {
        // The hash input is "UUID:" plus the uuid, so the id differs from the SHA-1 of the bare
        // uuid string.
        final String string = "UUID:" + uuid;
        byte[] data;
        try {
            data = string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset, although every Java platform is required
            // to support UTF-8.
            data = string.getBytes();
        }
        final MessageDigest md;
        try {
            md = MessageDigest.getInstance(DIGEST_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            throw TranslatorException.wrapCause(e);
        }
        md.update(data);
        final byte[] digest = md.digest();
        // fromRaw reads the 20 digest bytes, and name() renders them as 40 lowercase hex
        // characters.
        final ObjectId id = ObjectId.fromRaw(digest);
        return new RepositoryId(id.name());
    }

    @NotNull
    @SneakyThrows
    public static RepositoryId fromObjectId(@NotNull String objectId) {
        // isId accepts only a full 40-hex-character name, so an abbreviated id throws here.
        if (!ObjectId.isId(objectId)) {
            throw TranslatorException.of("Invalid repository id '%s'", objectId);
        }
        return new RepositoryId(objectId);
    }

    @NotNull
    private final String value;

    private RepositoryId(@NotNull String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RepositoryId that = (RepositoryId) o;

        if (!value.equals(that.value)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
