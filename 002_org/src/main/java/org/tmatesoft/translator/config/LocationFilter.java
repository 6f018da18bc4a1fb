/*
 * Predicate deciding which built locations a repository config keeps; locations it rejects are
 * left out of the config.
 */
package org.tmatesoft.translator.config;

interface LocationFilter {

    boolean accept(LocationOptions location);
}
