/*
 * Empty package-private class with no members or behavior.
 */
package org.tmatesoft.translator.commitsync;

class NoOpHolder {
}
