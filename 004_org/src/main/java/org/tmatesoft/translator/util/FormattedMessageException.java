package org.tmatesoft.translator.util;

/**
 * Passes the cause, the format and its arguments straight to TranslatorException.
 */
public class FormattedMessageException extends TranslatorException {

	/**
	 * The cause, format and args are passed unchanged to TranslatorException.
	 */
	public FormattedMessageException(Throwable cause, String format, Object... args) {
		super(cause, format, args);
	}

	public FormattedMessageException(String format, Object... args) {
		super(format, args);
	}

	/**
	 * Builds the exception without a cause.
	 */
	public static FormattedMessageException create(String format, Object... args) {
		return new FormattedMessageException(format, args);
	}

	/**
	 * Builds the same exception as createWithCause; the two differ only by name.
	 */
	public static FormattedMessageException create(Throwable cause, String format, Object... args) {
		return new FormattedMessageException(cause, format, args);
	}

	public static FormattedMessageException createWithCause(Throwable cause, String format, Object... args) {
		return new FormattedMessageException(cause, format, args);
	}
}
