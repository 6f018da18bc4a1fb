/*
 * Declares an empty package-private class with no members or behaviour.
 */
package org.tmatesoft.translator.log;

class LogSupport {
}
