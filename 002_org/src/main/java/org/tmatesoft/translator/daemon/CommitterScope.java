/*
 * Chooses which committers LicenseCheckTask counts for a project: global or Git.
 */
package org.tmatesoft.translator.daemon;

enum CommitterScope {

    GLOBAL,

    GIT
}
