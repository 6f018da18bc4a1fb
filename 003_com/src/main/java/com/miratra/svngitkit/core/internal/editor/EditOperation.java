/*
 * Kinds of held-back editor call that PendingOperation records and replays.
 */
package com.miratra.svngitkit.core.internal.editor;

enum EditOperation {
    OPEN,
    ADD,
    CHANGE_PROPERTY,
}
