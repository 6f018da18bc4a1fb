package org.tmatesoft.translator.tailsearch;

/**
 * Empty package-private class with no fields or methods.
 */
class Sentinel {}
