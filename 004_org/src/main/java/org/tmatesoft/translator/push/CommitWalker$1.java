/*
 * An empty package-private class with no fields, constructors or methods.
 */
package org.tmatesoft.translator.push;

class CommitWalker$1 {
}
