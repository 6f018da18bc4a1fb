/*
 * Computes content digests by reading a stream to its end through SVNKit's SVNChecksumInputStream,
 * counting bytes on the way. Repository-backed methods open the object for a commit id, digest it
 * and close it, wrapping IOException in GitKitException2. computeDigest fills caller-supplied
 * one-element arrays with the digest and size; the others return only the digest. With mark set,
 * the source stream must support mark and is reset afterwards so a caller can read it again.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.CommitId;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.internal.wc.admin.SVNChecksumInputStream;

public class Checksums {
    @NotNull
    public static String md5Of(InputStream stream, boolean mark) {
        return digestOf(stream, mark, null);
    }

    public static String md5Of(GitSvnRepository repository, CommitId commitId) {
        try (InputStream stream = repository.openStream(commitId)) {
            return Checksums.md5Of(stream, false);
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        }
    }

    /**
     * A ByteArrayInputStream is digested in place and reset for reuse; any other stream is left
     * unread and the object is reread from the repository.
     */
    public static String md5OfStream(GitSvnRepository repository, CommitId commitId, InputStream stream) {
        if (stream instanceof ByteArrayInputStream) {
            return md5Of(stream, true);
        }
        return md5Of(repository, commitId);
    }

    public static String sha256Of(GitSvnRepository repository, CommitId commitId) {
        try (InputStream stream = repository.openStream(commitId)) {
            return Checksums.digestOf(stream, false, "SHA-256");
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        }
    }

    /**
     * Fills digest[0] with the SHA-256 digest and size[0] with the byte count; both arrays need at
     * least one slot.
     */
    public static void computeSha256(GitSvnRepository repository, CommitId commitId, String[] digest, long[] size) {
        try (InputStream stream = repository.openStream(commitId)) {
            computeDigest(stream, false, "SHA-256", digest, size);
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        }
    }

    /**
     * Uses one-element arrays as out parameters and drops the size.
     */
    public static String digestOf(InputStream stream, boolean mark, String algorithm) {
        String[] data = new String[1];
        long[] size = new long[1];
        computeDigest(stream, mark, algorithm, data, size);
        return data[0];
    }

    /**
     * Reads one byte at a time through the wrapper and counts each read, so a 3-byte stream ends
     * with size[0] equal to 3. reset returns the stream to its last mark, which is the start for a
     * fresh ByteArrayInputStream. A null digest fails only after the reset.
     */
    public static void computeDigest(InputStream stream, boolean mark, String algorithm, String[] digest, long[] size) {
        SVNChecksumInputStream wrapperStream = new SVNChecksumInputStream(stream, algorithm);
        if (mark) {
            Log.require(stream.markSupported());
        }
        size[0] = 0;
        try {
            while (wrapperStream.read() != -1) {
                size[0]++;
            }
            digest[0] = wrapperStream.getDigest();
            if (mark) {
                stream.reset();
            }
            Log.requireNonNullWithMessage(digest[0], "Md5 is not supported");
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        }
    }
}
