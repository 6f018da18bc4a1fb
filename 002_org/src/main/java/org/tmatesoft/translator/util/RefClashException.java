package org.tmatesoft.translator.util;

/**
 * Refs that a push would create but cannot, because their names clash with existing refs (one
 * name is a path prefix of the other). The message lists each clash.
 */
public class RefClashException extends TranslatorException {

	private static final long serialVersionUID = 1L;

	public RefClashException(String message) {
		// Passed as the argument of "%s", so '%' characters in the clash list are not read as
		// format patterns.
		super("%s", message);
	}
}
