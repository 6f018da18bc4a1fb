/*
 * Reads, sets and removes one "name: value" header line inside a newline-separated block of text.
 * A header is recognised only at the very start of the text or right after a newline. Setting a
 * value removes every existing line of that header and puts the new one where the first line was,
 * with a blank line before it. When the header is absent, the new line is appended at the end
 * instead.
 */
package com.miratra.svngitkit.core.internal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PropertyHeader {
	private final String prefix;

	public PropertyHeader(String name) {
		this.prefix = formatHeader(name);
	}

	@Nullable
	public String getValue(@Nullable String properties) {
		if (properties == null) {
			return null;
		}

		int propertyIndex = findHeader(properties);
		if (propertyIndex == -1) {
			return null;
		}
		int nextIndex = propertyIndex + prefix.length();
		int index = indexOfNewline(properties, propertyIndex);
		if (index == -1) {
			return properties.substring(nextIndex);
		}
		return properties.substring(nextIndex, index);
	}

	@NotNull
	public String withValue(@Nullable String properties, @Nullable String ticket) {
		if (properties == null) {
			properties = "";
		}
		int propertyIndex = findHeader(properties);
		if (propertyIndex == -1) {
			return appendHeader(properties, ticket);
		}
		return insertValue(propertyIndex, properties, ticket);
	}

	@NotNull
	public String removeValue(@Nullable String properties) {
		return withValue(properties, null);
	}

	@NotNull
	private String insertValue(int propertyIndex, @NotNull String ticket, String mapping) {
		String newProperties1 = ticket.substring(0, propertyIndex);
		String newProperties2 = ticket.substring(propertyIndex, ticket.length());
		StringBuilder newProperties = removeTrailingBlankLine(new StringBuilder(newProperties1));
		if (mapping != null) {
			newProperties = appendHeaderTo(newProperties, mapping);
		}
		return foldLines(newProperties, newProperties2).toString();
	}

	@NotNull
	private StringBuilder foldLines(@NotNull StringBuilder properties, @NotNull String ticket) {
		int index = 0;
		while (true) {
			// Search for
			//   '\n' <prefix>...
			//   |--------| index
			// and ignore:
			//   <prefix>
			//   |------| index == 0
			int newlineIndex = indexOfNewline(ticket, index);
			if (newlineIndex == -1) {
				return properties;
			}

			index = indexOfHeader(ticket, newlineIndex);
			int previousIndex = skipNewline(ticket, newlineIndex);
			if (index == -1) {
				return properties.append(ticket.substring(previousIndex));
			}
			properties = properties.append(slice(ticket, previousIndex, index));
			properties = removeTrailingBlankLine(properties);
		}
	}

	private int skipNewline(@NotNull String ticket, int newlineIndex) {
		Log.require(ticket.charAt(newlineIndex) == '\n');
		// The newline is kept when a non-newline character follows it, and one newline is dropped
		// when it is the last character or starts a blank line.
		if (newlineIndex != ticket.length() - 1 && ticket.charAt(newlineIndex + 1) != '\n') {
			return newlineIndex;
		}
		return newlineIndex + "\n".length();
	}

	@NotNull
	private String slice(@NotNull String ticket, int from, int to) {
		return ticket.substring(from, to);
	}

	private int indexOfNewline(@NotNull String ticket, int index2) {
		return ticket.indexOf("\n", index2);
	}

	private int indexOfHeader(@NotNull String ticket, int index2) {
		// A start index of -1 is the only way a header at position 0 matches, which is how
		// findHeader checks the very start of the text. indexOf treats a negative start as 0.
		if (index2 == -1 && ticket.startsWith(prefix)) {
			return 0;
		}
		int index = ticket.indexOf("\n" + prefix, index2);
		if (index == -1) {
			return -1;
		}
		// Skips the newline so the result points at the prefix itself.
		return index + 1;
	}

	@NotNull
	private StringBuilder removeTrailingBlankLine(@NotNull StringBuilder properties) {
		return removeTrailingNewline(removeTrailingNewline(properties));
	}

	@NotNull
	private String appendHeader(@NotNull String properties, @Nullable String ticket) {
		StringBuilder sb = new StringBuilder(properties);
		sb = appendHeaderTo(sb, ticket);
		return sb.toString();
	}

	@NotNull
	private StringBuilder appendHeaderTo(@NotNull StringBuilder properties, @Nullable String ticket) {
		if (ticket == null) {
			return properties;
		}
		String header = prefix + ticket;
		// On empty text the header is written alone, with no surrounding newlines.
		if (properties.length() == 0) {
			return properties.append(header);
		}
		properties = appendBlankLine(properties);
		properties = properties.append(header);
		properties = appendNewline(properties);
		return properties;
	}

	private StringBuilder appendNewline(StringBuilder properties) {
		properties = properties.append('\n');
		return properties;
	}

	@NotNull
	private StringBuilder appendBlankLine(@NotNull StringBuilder properties) {
		properties = appendNewline(properties);
		properties = appendNewline(properties);
		return properties;
	}

	private int findHeader(@NotNull String text) {
		return indexOfHeader(text, -1);
	}

	@NotNull
	private StringBuilder removeTrailingNewline(@NotNull StringBuilder properties) {
		int lastIndex = properties.length() - 1;
		if (lastIndex >= 0 && properties.charAt(lastIndex) == '\n') {
			properties.deleteCharAt(lastIndex);
		}
		return properties;
	}

	@NotNull
	private static String formatHeader(@NotNull String name) {
		return name + ": ";
	}
}
