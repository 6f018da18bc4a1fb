/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package org.tmatesoft.translator.graph;

class Placeholder {
}
