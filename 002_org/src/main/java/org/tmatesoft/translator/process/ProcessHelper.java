/*
 * Declares an empty package-private class with no members.
 */
package org.tmatesoft.translator.process;

class ProcessHelper {
}
