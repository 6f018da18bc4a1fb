/*
 * Chooses whether a location contributes its translation root or its branch-mapping paths to
 * LogQuery.
 */
package org.tmatesoft.translator.repository;

public enum LogPathType {
    FROM_TRANSLATION_ROOT,
    FROM_BRANCHES_BINDING
}
