/*
 * Declares a package-private class with no members.
 */
package org.tmatesoft.translator.repository;

class EmptyPlaceholder {

}
