/*
 * Callback that receives each matching jar entry's open InputStream, typed as Object; readJarEntry
 * closes the stream after accept returns.
 */
package org.tmatesoft.translator.command;

interface StreamConsumer {
    void accept(Object obj);
}
