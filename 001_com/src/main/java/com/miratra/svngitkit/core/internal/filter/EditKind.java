/*
 * Kinds of editor call that a PendingEdit can hold for later replay.
 */
package com.miratra.svngitkit.core.internal.filter;

enum EditKind {
	OPEN, ADD, CHANGE_PROPERTY
}
