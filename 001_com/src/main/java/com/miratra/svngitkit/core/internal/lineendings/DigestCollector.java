package com.miratra.svngitkit.core.internal.lineendings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.eclipse.jgit.lib.Constants;

/**
 * Digests the path and content of every visited .gitattributes file, in visiting order, so two
 * walks over the same attributes give the same digest.
 */
class DigestCollector implements BlobVisitor {
    private final MessageDigest digest = Constants.newMessageDigest();

    @Override
    public void visit(String path, byte[] data) {
        digest.update(path.getBytes(StandardCharsets.UTF_8));
        // Zero bytes separate the fields, so path "a" with data "bc" digests differently from path
        // "ab" with data "c".
        digest.update((byte) 0);
        digest.update(data);
        digest.update((byte) 0);
    }

    public byte[] getDigest() {
        // digest() resets the MessageDigest, so a second call covers only visits made since the
        // first.
        return digest.digest();
    }
}
