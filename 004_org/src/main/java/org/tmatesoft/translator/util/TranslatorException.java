/*
 * Provides the translator's unchecked base exception and its factories. `formatMessage` turns a
 * pattern and arguments into the message. `translate` maps foreign exceptions to translator types
 * in a fixed order of checks: existing translator exceptions are passed through or extended,
 * library wrappers are unwrapped, authentication and cancellation failures get their own types,
 * and everything else is wrapped.
 */
package org.tmatesoft.translator.util;

import com.miratra.svngitkit.core.error.AuthenticationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.translator.chook.WrappedRuntimeException;
import org.tmatesoft.translator.push.TranslatorCauseException;
import org.tmatesoft.translator.exception.TranslatorRuntimeException;
import com.miratra.svngitkit.core.error.WrapperException;

/**
 * Base exception of the translator; unchecked, since many methods throw it without declaring it.
 */
public class TranslatorException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

    public static TranslatorException create() {
		// The message becomes "<null>", because `formatMessage` replaces a null pattern.
		return of(null);
	}

	public static TranslatorException wrap(@Nullable Throwable cause, @Nullable String message, Object... params) {
		return new TranslatorException(cause, message, params);
	}

	public static TranslatorException of(@Nullable String message, Object... params) {
		return new TranslatorException(message, params);
	}
	
	protected TranslatorException(Throwable cause, String message, Object... params) {
		super(formatMessage(message, params), cause);
	}

	protected TranslatorException(@Nullable String message, Object... params) {
		super(formatMessage(message, params));
	}

	@Nullable
	private static String formatMessage(@Nullable String pattern, Object... params) {
		// With no arguments the pattern is returned untouched, so "100% done" is never run through
		// `String.format`.
		if (pattern == null || params == null || params.length <= 0) {
			return pattern == null ? "<null>" : pattern;
		}

		try {
			return String.format(pattern, params);
		} catch (Throwable formatError) {
			// A pattern that does not fit its arguments falls back to plain joining: ("Bad %d",
			// "x") gives "Bad %dx".
			return joinArguments(pattern, params);
		}
	}

	@NotNull
	private static String joinArguments(@Nullable String message, Object... args) {
		final StringBuilder text = new StringBuilder();
		text.append(message);
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				text.append(args[i]);
				if (i != args.length - 1) {
					text.append("; ");
				}
			}
		}
		return text.toString();
	}

	@Override
	public String getMessage() {
		final String parent = super.getMessage();
		// Never null, so callers can use the message without checking.
		return parent == null ? "" : parent;
	}

	public static TranslatorException wrapCause(Throwable cause) {
		return translate(cause, null);
	}
	
	public static TranslatorException translate(@Nullable Throwable error, @Nullable String message, Object... params) {
		// The first matching check wins. A `TranslatorException` given with a message falls
		// through: a `FormattedException` is extended by the next check, any other one is wrapped
		// at the end.
		if (error instanceof TranslatorException && message == null) {
			return (TranslatorException)error;
		}
		if (error instanceof FormattedException) {
			return appendMessage((FormattedException)error, message, params);
		}
		if (error instanceof WrapperException && error.getCause() != null) {
			// Unwrapping repeats on the cause, and the message and arguments are dropped.
			return wrapCause(error.getCause());
		}
		if (error instanceof SVNException && (error instanceof SVNAuthenticationException || ((SVNException)error).getErrorMessage().getErrorCode().isAuthentication())) {
			return new AuthErrors(error, error.getMessage());
		}
		if (error instanceof TranslatorRuntimeException) {
			return WrappedRuntimeException.wrap((TranslatorRuntimeException)error);
		}
		if (error instanceof AuthenticationException || AuthenticationException.isCausedBy(error)) {
			return new AuthErrors(error, error.getMessage());
		}
		if (error instanceof TranslatorCauseException) {
			return ((TranslatorCauseException)error).getTranslatorException();
		}
		
		// A given message replaces the error's own message. The arguments reach only the final
		// constructor's formatting.
		final String localMessage = message != null ? message : (error != null ? error.getMessage() : null);
		if (error instanceof com.miratra.svngitkit.core.error.CancelledException) {
			return new CancelledException(error, localMessage);
		}
		return new TranslatorException(error, localMessage, params);
	}
	
	private static FormattedException appendMessage(@NotNull FormattedException e, @Nullable String message, Object... params) {
		// A blank formatted message returns `e` itself unchanged.
		final String format = formatMessage(message, params);
		if (format == null || "".equals(format.trim())) {
			return e;
		}
		
		final StringBuilder text = new StringBuilder(format);
		
		// strip at most ten trailing line breaks
		int i = 0;
		while (i < 10 && text.toString().endsWith("\n")) {
			text.setLength(text.length() - "\n".length()); 
			i++;
		}
		
		// For example, "Sync failed\n" over "disk full" gives "Sync failed\n\ndisk full". The new
		// exception carries no cause.
		text.append("\n\n");
		text.append(e.getMessage());
		
		return new FormattedException(text.toString());
	}

	/**
	 * Wraps a cause as translate does; an existing TranslatorException is returned as is.
	 */
	public static TranslatorException wrap(@Nullable Throwable cause) {
		return translate(cause, null);
	}

	public static TranslatorException create(@Nullable String message, Object... params) {
		return new TranslatorException(message, params);
	}

	public static TranslatorException ofCause(@Nullable Throwable cause, @Nullable String message, Object... params) {
		return new TranslatorException(cause, message, params);
	}

	public static TranslatorException withCause(@Nullable Throwable cause, @Nullable String message, Object... params) {
		return new TranslatorException(cause, message, params);
	}
}
