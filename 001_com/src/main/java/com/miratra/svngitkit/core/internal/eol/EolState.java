/*
 * States of EolStateMachine: scanning, holding a pending CR, and done after end of input.
 */
package com.miratra.svngitkit.core.internal.eol;

enum EolState {
	MAIN,
	RECEIVED_CR,
	FINISHED
}
