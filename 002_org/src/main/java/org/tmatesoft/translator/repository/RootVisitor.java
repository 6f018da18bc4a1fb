/*
 * Callback for a path walk: accept takes each path, finish ends it.
 */
package org.tmatesoft.translator.repository;

interface RootVisitor {
    void accept(String path);

    void finish();
}
