/*
 * Two hook kinds, SVN_HOOK and GIT_HOOK, with no data or behaviour.
 */
package org.tmatesoft.translator.repository;

public enum HookType {
    SVN_HOOK,
    GIT_HOOK
}
