/*
 * Receives one attributes file as raw bytes, together with the directory that holds it.
 */
package com.miratra.svngitkit.core.internal.attributes;

interface ContentSink {

    void accept(final String dirPath, final byte[] content);

}
