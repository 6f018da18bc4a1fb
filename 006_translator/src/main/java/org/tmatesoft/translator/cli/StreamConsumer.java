/*
 * Callback for one opened stream; readJarEntry calls it once per matching jar entry and closes the
 * stream afterwards.
 */
package org.tmatesoft.translator.cli;

interface StreamConsumer<T> {
  void accept(T stream);
}
