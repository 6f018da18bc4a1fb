/*
 * Writes SVNKit debug logging to a PrintStream, one line per entry. The three log overloads and
 * both stream factories go through logMessage, or return early when no output stream was given. A
 * null stream turns all logging off. Each line holds a wall-clock timestamp, the milliseconds
 * since startMillis right-aligned to nine characters, the thread name with its identity hash, and
 * the message. Any Basic authorization credentials in the message are replaced by X characters. A
 * throwable's stack trace follows its line, and the stream is flushed after every entry.
 */
package com.miratra.svngitkit.core.internal;

import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import org.tmatesoft.svn.util.SVNDebugLogAdapter;
import org.tmatesoft.svn.util.SVNLogType;

public class DebugLogger extends SVNDebugLogAdapter {

	private final PrintStream output;
	/**
	 * Reference point in epoch milliseconds; each line shows the difference between the current
	 * time and this value.
	 */
	private final long startMillis;

	public DebugLogger(PrintStream output, long startMillis) {
		this.output = output;
		this.startMillis = startMillis;
	}

	/**
	 * The log type and level are not consulted. A throwable whose message is null is still logged;
	 * the concatenation prints that text part as "null", and the stack trace follows.
	 */
	public void log(SVNLogType logType, Throwable err, Level logLevel) {
		logMessage(err.getMessage(), err);
	}

	public void log(SVNLogType logType, String message, Level logLevel) {
		logMessage(message, null);
	}

	public void log(SVNLogType logType, String message, byte[] data) {
		if (output == null) {
			return;
		}
		// The bytes are decoded with the platform default charset. CR and LF become spaces so the
		// quoted data stays on the same single log line as the message.
		logMessage(message + ": '" + new String(data).replace('\n', ' ').replace('\r', ' ') + "'", null);
	}

	public OutputStream createInputLogStream() {
		// With no output stream this returns null so no traffic stream is created; otherwise the
		// superclass supplies it.
		return (output != null ? super.createInputLogStream() : null);
	}

	public OutputStream createOutputLogStream() {
		return (output != null ? super.createOutputLogStream() : null);
	}

	public void logMessage(String message, Throwable err) {
		if (this.output == null) {
			return;
		}
		message = maskAuthorization(message);
		final long millis = System.currentTimeMillis();
		// Example: with startMillis 1000 and a current time of 2234, the elapsed text "1234" is
		// padded to "     1234" (nine characters). Values longer than nine digits are printed as
		// they are.
		final String output = startTime.format(new Date(millis)) + " "
				+ padInsert(String.valueOf(millis - startMillis), /*length*/9, 0, ' ') + " " +
				"[" + Thread.currentThread().getName() + identityString(Thread.currentThread()) + "] " +
				message;
		this.output.println(output);
		if (err != null) {
			err.printStackTrace(this.output);
		}
		// Flushing after each entry, stack trace included, makes the line visible at once even
		// when the stream is buffered.
		this.output.flush();
	}

	private static final DateFormat startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Masks the credentials of a basic authorization header within a single line; multi-line header values are not handled.
	 */
	private static String maskAuthorization(
			final String message) {
		final String authorizationString = "authorization:";
		final String basicString = "basic";
		String lowerCaseMessage = message != null ? message.toLowerCase() : "";
		if (!lowerCaseMessage.contains(authorizationString)) {
			return message;
		}
		int authOccurence = lowerCaseMessage.indexOf(authorizationString) + authorizationString.length();
		if (!lowerCaseMessage.substring(authOccurence).trim().startsWith(basicString)) {
			return message;
		}
		// Example: "Authorization: Basic abc123 more" passes both checks, and maskStart lands on
		// 'a' after the spaces are skipped. The next space ends the span, giving "Authorization:
		// Basic XXXXXX more". A message that ends right after "basic" and its spaces is returned
		// unchanged.
		int maskStart = lowerCaseMessage.indexOf(basicString, authOccurence) + basicString.length();
		while (maskStart < lowerCaseMessage.length() && lowerCaseMessage.charAt(maskStart) == ' ') {
			maskStart++;
		}
		if (maskStart == lowerCaseMessage.length()) {
			return message;
		}
		final int spaceAfterCredentials = lowerCaseMessage.indexOf(' ', maskStart);
		// With no space after the credentials, the mask runs to the end of the message.
		final int maskEnd = (spaceAfterCredentials == -1 ? lowerCaseMessage.length() : spaceAfterCredentials) - 1; //Inclusive

		return message.substring(0, maskStart) + padRight("", maskEnd - maskStart + 1, 'X') + message.substring(maskEnd + 1);
	}

	/**
	 * Brings str up to len characters by inserting ch at pos. A string already at or beyond len
	 * comes back unchanged. An empty string is padded on the right, because pos 0 is not below its
	 * length.
	 */
	private static String padInsert(String str, int len, int pos, char ch) {
		if (str.length() == len) {
			return str;
		}
		final StringBuffer buffer = new StringBuffer(len);
		buffer.append(str);
		padBufferAt(buffer, len, pos, ch);
		return buffer.toString();
	}

	private static String padRight(String str, int len, char ch) {
		if (str.length() == len) {
			return str;
		}
		final StringBuffer buffer = new StringBuffer(len);
		buffer.append(str);
		padBufferRight(buffer, len, ch);
		return buffer.toString();
	}

	private static StringBuffer padBufferRight(StringBuffer buffer, int len, char ch) {
		return padBufferAt(buffer, len, -1, ch);
	}

	/**
	 * A pos inside the current text inserts repeatedly at that spot, so pos 0 gives left padding.
	 * A negative or out-of-range pos appends ch on the right instead.
	 */
	private static StringBuffer padBufferAt(StringBuffer buffer, int len, int pos, char ch) {
		buffer.ensureCapacity(len);
		if (pos >= 0 && pos < buffer.length()) {
			while (buffer.length() < len) {
				buffer.insert(pos, ch);
			}
		} else {
			while (buffer.length() < len) {
				buffer.append(ch);
			}
		}
		return buffer;
	}

	private static String identityString(Object obj) {
		// The uppercase hex identity hash tells apart threads that share a name.
		return "@" + Integer.toHexString(System.identityHashCode(obj)).toUpperCase();
	}

}
