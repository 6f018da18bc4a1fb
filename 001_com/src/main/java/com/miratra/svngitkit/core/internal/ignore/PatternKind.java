/*
 * Chooses whether IgnoreLoader builds ignore or attribute sections and lines.
 */
package com.miratra.svngitkit.core.internal.ignore;

public enum PatternKind {
    GIT_IGNORE, GIT_ATTRIBUTES
}
