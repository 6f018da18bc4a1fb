/*
 * Exception carrying a cause and a format string with arguments, both passed unchanged to
 * TranslatorException.
 */
package org.tmatesoft.translator.util;

public class FormattedException2 extends TranslatorException {

	public FormattedException2(Throwable cause, String format, Object... args) {
		super(cause, format, args);
	}

	public FormattedException2(String format, Object... args) {
		super(format, args);
	}
}
