/*
 * Declares a package-private class with no members of its own.
 */
package org.tmatesoft.translator.config;

class EmptyMarker
{
}
