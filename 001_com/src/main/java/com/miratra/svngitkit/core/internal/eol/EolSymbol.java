/*
 * Input symbols for EolStateMachine: any other byte, CR, LF, and end of input.
 */
package com.miratra.svngitkit.core.internal.eol;

enum EolSymbol {
	SYMBOL,
	CR,
	LF,
	EOF
}
