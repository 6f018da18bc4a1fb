/*
 * Answers line-ending questions about fed bytes by wrapping an EolStateMachine. Bytes arrive
 * through feed. The first query sends end of input into the machine, and from then on it can
 * accept no more bytes, so all feeding must come before any query.
 */
package com.miratra.svngitkit.core.internal.eol;

import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.eol2.EolStyle;

public class EolDetector {
	private final EolStateMachine detector;

	public EolDetector() {
		this.detector = new EolStateMachine();
	}

	public boolean hasEol() {
		return hasCr() || hasLf() || hasCrlf();
	}

	public boolean isMixed() {
		// Mixed means at least two of the three kinds were seen; for example "a\r\nb\n" sets both
		// CRLF and LF.
		return (hasCr() && hasLf()) || (hasCrlf() && hasLf()) || (hasCrlf() && hasCr());
	}

	public EolStyle detectEol() {
		// Callers must ask only when some ending exists and they are not mixed. Input with lone
		// CRs only passes both checks and falls through to UNSET, as "a\rb" does.
		Log.check(hasEol());
		Log.check(!isMixed());
		if (hasLf()) {
			return EolStyle.LF;
		} else if (hasCrlf()) {
			return EolStyle.CRLF;
		} else {
			return EolStyle.UNSET;
		}
	}

	public boolean hasLf() {
		ensureFinished();
		return detector.hasLf();
	}

	public boolean hasCr() {
		ensureFinished();
		return detector.hasCr();
	}

	public boolean hasCrlf() {
		ensureFinished();
		return detector.hasCrlf();
	}

	public void feed(byte[] data, int off, int len) {
		for (int i = off; i < off + len; ++i) {
			detector.feed(data[i]);
		}
	}

	private void ensureFinished() {
		if (!isFinished()) {
			finish();
		}
	}

	private boolean isFinished() {
		return detector.isFinished();
	}

	private void finish() {
		detector.finish();
	}
}
