package org.tmatesoft.translator.commitmessage;

/**
 * Empty class.
 */
class ModelStub {
}
