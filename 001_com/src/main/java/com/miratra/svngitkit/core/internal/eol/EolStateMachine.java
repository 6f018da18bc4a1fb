/*
 * Sorts each byte into CR, LF or other and moves through EolState, setting one flag for each
 * line-ending kind found. A CR is held back until the next symbol decides whether it belongs to a
 * CRLF or stands alone. finish sends an end-of-input symbol, which must come last, because any
 * symbol dispatched after it is reported through Log.fail.
 */
package com.miratra.svngitkit.core.internal.eol;

import com.miratra.svngitkit.core.internal.Log;

class EolStateMachine {
	private EolState state;
	private boolean lfSeen;
	private boolean crSeen;
	private boolean crlfSeen;

	public EolStateMachine() {
		this.state = EolState.MAIN;
		this.lfSeen = false;
		this.crSeen = false;
		this.crlfSeen = false;
	}

	public boolean hasLf() {
		return lfSeen;
	}

	public boolean hasCr() {
		return crSeen;
	}

	public boolean hasCrlf() {
		return crlfSeen;
	}

	public void feed(byte b) {
		dispatch(toSymbol(b));
	}

	public void finish() {
		dispatch(EolSymbol.EOF);
		// The assertion holds from either state, since both handlers move to FINISHED on EOF.
		Log.check(isFinished());
	}

	public boolean isFinished() {
		return state == EolState.FINISHED;
	}

	private EolSymbol toSymbol(byte b) {
		switch (b) {
			case '\r':
				return EolSymbol.CR;
			case '\n':
				return EolSymbol.LF;
			default:
				return EolSymbol.SYMBOL;
		}
	}

	private void dispatch(EolSymbol symbol) {
		switch (state) {
			case MAIN:
				handleMain(symbol);
				break;
			case RECEIVED_CR:
				handleReceivedCr(symbol);
				break;
			case FINISHED:
				Log.fail("Eols detection is already finished, can't process new symbols");
		}
	}

	private void handleMain(EolSymbol symbol) {
		// Ordinary bytes have no case here, so they leave the state and the flags unchanged.
		switch (symbol) {
			case CR:
				state = EolState.RECEIVED_CR;
				break;
			case LF:
				lfSeen = true;
				break;
			case EOF:
				state = EolState.FINISHED;
				break;
		}
	}

	// a CR not directly followed by LF counts as a lone CR
	private void handleReceivedCr(EolSymbol symbol) {
		switch (symbol) {
			// With two CRs in a row the first one is lone and the second stays pending, so the
			// state does not change. "\r\r\n" yields both CR and CRLF.
			case CR:
				crSeen = true;
				break;
			case LF:
				crlfSeen = true;
				state = EolState.MAIN;
				break;
			case EOF:
				crSeen = true;
				state = EolState.FINISHED;
				break;
			case SYMBOL:
				crSeen = true;
				state = EolState.MAIN;
				break;
		}
	}
}
