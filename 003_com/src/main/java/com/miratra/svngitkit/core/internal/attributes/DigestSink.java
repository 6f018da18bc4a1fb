/*
 * Computes one digest over the bytes of every attributes file it receives, in the order they
 * arrive.
 */
package com.miratra.svngitkit.core.internal.attributes;

import java.security.MessageDigest;

import org.eclipse.jgit.lib.Constants;

class DigestSink implements ContentSink {

    final MessageDigest digest;

    DigestSink() {
        this.digest = Constants.newMessageDigest();
        this.digest.reset();
    }

    @Override
    public void accept(final String dirPath, final byte[] content) {
        // The directory path is not hashed, so the result depends only on the content and its
        // order.
        this.digest.update(content);
    }

    public byte[] getDigest() {
        // MessageDigest.digest resets the digest, so a second call would hash no input.
        return this.digest.digest();
    }

}
