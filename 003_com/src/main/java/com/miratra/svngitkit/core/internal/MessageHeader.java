/*
 * Reads, replaces and removes a "Name: value" line inside a commit message. Such a line counts
 * only at the start of the message or right after a newline. getValue returns the text after the
 * prefix up to the next newline. setValue appends a new header after a blank line, or replaces an
 * existing one: it cuts the message at the header, trims newlines from the head, appends the new
 * line and copies the rest through indentLines. indentLines drops every later line of the same
 * header. removeValue is setValue with a null value, so only the dropping happens.
 */
package com.miratra.svngitkit.core.internal;

public class MessageHeader {

	private final String header;

	public MessageHeader(String header) {
		// The stored header already includes ": ", so lookups match "Name: " exactly and getValue
		// skips the prefix by its length.
		this.header = headerPrefix(header);
	}

	public String getValue(String message) {
		if (message == null) {
			return null;
		}
		// Example: for header "Key" and message "Subject\n\nKey: v1\nmore", pos is 9 and the value
		// "v1" ends at the next newline. A header on the last line runs to the end of the message.
		int pos = findHeader(message);
		if (pos == -1) {
			return null;
		}
		final int indexOfValueStart = pos + header.length();
		pos = indexOfNewline(message, pos);
		if (pos == -1) {
			return message.substring(indexOfValueStart);
		}
		return message.substring(indexOfValueStart, pos);
	}

	public String setValue(String message, String value) {
		if (message == null) {
			message = "";
		}
		final int pos = findHeader(message);
		if (pos == -1) {
			return buildHeader(message, value);
		} else {
			// Example: "Subject\n\nKey: old\n\nmore" with value "new" gives "Subject\n\nKey:
			// new\n\nmore".
			return insertHeader(pos, message, value);
		}
	}

	public String removeValue(String message) {
		// Example: "Subject\n\nKey: old\n\nmore" becomes "Subject\nmore", because the head loses
		// its trailing newlines and no header is appended.
		return setValue(message, null);
	}

	private String insertHeader(int pos, String message, String value) {
		final String head = message.substring(0, pos);
		final String rest = message.substring(pos);
		StringBuilder builder = removeTrailingNewlines(new StringBuilder(head));
		if (value != null) {
			builder = appendHeader(builder, value);
		}
		return indentLines(builder, rest).toString();
	}

	private StringBuilder indentLines(StringBuilder builder, String message) {
		int pos = 0;
		while (true) {
			final int h = indexOfNewline(message, pos);
			if (h == -1) {
				return builder;
			}
			// Each pass skips one header line. Text before the next occurrence of the header is
			// copied with its trailing newlines trimmed, and the next pass starts at that
			// occurrence, so repeated header lines all vanish.
			pos = indexOfHeader(message, h);
			final int b = nextLineEnd(message, h);
			if (pos == -1) {
				return builder.append(message.substring(b));
			}
			builder = removeTrailingNewlines(builder.append(substringRange(message,
					b, pos)));
		}
	}

	private int nextLineEnd(String s, int pos) {
		Log.assertTrue(s.charAt(pos) == '\n');
		// A newline that ends the text or is followed by another newline is skipped. A single
		// newline is kept, so the copied rest still starts on its own line.
		if (pos == s.length() - 1 || s.charAt(pos + 1) == '\n') {
			return pos + "\n".length();
		} else {
			return pos;
		}
	}

	private String substringRange(String message, int from, int to) {
		return message.substring(from, to);
	}

	private int indexOfNewline(String s, int pos) {
		return s.indexOf("\n", pos);
	}

	private int indexOfHeader(String message, int from) {
		// A from of -1 first checks the very start of the message. String.indexOf treats the
		// negative start as 0, and the returned index is one past the newline, at the header
		// itself.
		if (from == -1 && message.startsWith(header)) {
			return 0;
		}

		final int pos = message.indexOf("\n" + header, from);
		if (pos == -1) {
			return -1;
		}
		return pos + 1;
	}

	private StringBuilder removeTrailingNewlines(StringBuilder b) {
		return removeLastNewline(removeLastNewline(b));
	}

	private String buildHeader(String message, String value) {
		StringBuilder builder = new StringBuilder(message);
		builder = appendHeader(builder, value);
		return builder.toString();
	}

	private StringBuilder appendHeader(StringBuilder builder, String value) {
		if (value == null) {
			return builder;
		}
		final String line = header + value;

		// An empty message becomes just the header line, without a newline. Otherwise a blank
		// line, the header and a closing newline are appended.
		if (builder.length() == 0) {
			builder.append(line);
		} else {
			builder = appendBlankLine(builder);
			builder.append(line);
			builder = appendNewline(builder);
		}
		return builder;
	}

	private StringBuilder appendNewline(StringBuilder builder) {
		builder.append('\n');
		return builder;
	}

	private StringBuilder appendBlankLine(StringBuilder builder) {
		builder = appendNewline(builder);
		builder = appendNewline(builder);
		return builder;
	}

	private int findHeader(String message) {
		return indexOfHeader(message, -1);
	}

	private StringBuilder removeLastNewline(StringBuilder builder) {
		final int len = builder.length();
		// Empty builders are returned as they are; at most one newline is removed per call.
		if (len - 1 >= 0) {
			if (builder.charAt(len - 1) == '\n') {
				builder = builder.deleteCharAt(len - 1);
			}
		}
		return builder;
	}

	private static String headerPrefix(String header) {
		return header + ": ";
	}
}
