/*
 * Declares an empty package-private class with no fields or methods.
 */
package org.tmatesoft.translator.merge;

class ShelfWeighting$1 {
}
