/*
 * Empty class with no members, in the same package.
 */
package org.tmatesoft.translator.chook;

class LocationReport$1 {
}
