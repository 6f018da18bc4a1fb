/*
 * Empty package-private class with no fields or methods.
 */
package org.tmatesoft.translator.config;

class Marker {

}
