/*
 * Names the two kinds of hook handled here: SVN and Git.
 */
package org.tmatesoft.translator.chook;

enum HookKind {
    SVN_HOOK,
    GIT_HOOK
}
