/*
 * Chooses whether countCommitters gathers global or Git committers.
 */
package org.tmatesoft.translator.repository;

enum CommitterScope {

    GLOBAL,
    GIT
}
