/*
 * Declares an empty package-private class with no fields or methods.
 */
package org.tmatesoft.translator.daemon;

class Placeholder {
}
