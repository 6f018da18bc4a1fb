/*
 * Declares an empty package-private class with no members or behavior.
 */
package org.tmatesoft.translator.daemon;

class DaemonPlaceholder {
}
