/*
 * Selects whether a query location covers its translation root or its bindings.
 */
package org.tmatesoft.translator.chook;

public enum LogPathType {
    FROM_TRANSLATION_ROOT,
    FROM_BRANCHES_BINDING
}
