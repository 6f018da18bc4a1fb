package com.miratra.svngitkit.core.internal.eol2;

import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.StringCodec;
import com.miratra.svngitkit.core.internal.encoding.TextSource;
import com.miratra.svngitkit.core.internal.filter.BlobContent;
import com.miratra.svngitkit.core.internal.ignore.AttrValue;
import com.miratra.svngitkit.core.internal.EolConvertingStream;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides various utility methods for handling Git-specific attribute values
 *
 * Escaped or URL-encoded strings are used for all values in the .gitattributes file.
 */
public class StringEscaper {
	/**
	 * Splits on LF, CR or CRLF and decodes each line with textSource. An empty line between two
	 * breaks is kept as "", while a trailing break adds no empty last line. Example: "a\r\n\nb\n"
	 * gives ["a", "", "b"].
	 */
	public static List<String> splitLines(byte[] content, TextSource textSource) {
		final List<String> lines = new ArrayList<>();

		int lineStart = 0;

		// The loop runs to content.length inclusive, so a last line without a trailing break is
		// still emitted.
		for (int i = 0; i <= content.length; ++i) {
			if (i == content.length
					|| content[i] == '\n'
					|| content[i] == '\r')
			{
				final int lineLength = i - lineStart;
				if (lineLength > 0) {
					final byte[] lineBytes = new byte[lineLength];
					System.arraycopy(content, lineStart, lineBytes, 0, lineLength);
					lines.add(textSource.decode(lineBytes));
				} else if (i != content.length) {
					lines.add("");
				}

				// skip LF after CR
				if (i + 1 < content.length
						&& content[i] == '\r'
						&& content[i + 1] == '\n') {
					i++;
				}

				lineStart = i + 1;
			}
		}
		return lines;
	}
	private static final String CRLF = "\r\n";
	private static final String LF = "\n";

	/**
	 * Removes a single trailing CRLF or LF. A lone trailing CR is kept.
	 */
	public static String stripTrailingNewline(String s) {
		if (s.endsWith(CRLF)) {
			return s.substring(0, s.length() - CRLF.length());
		}
		if (s.endsWith("\n")) {
			return s.substring(0, s.length() - LF.length());
		}
		return s;
	}

	/**
	 * Converts each LF that is not preceded by a CR into CRLF.
	 */
	public static String toCrlf(final String value) {
		return value.replaceAll("(?<!\r)\n", "\r\n");
	}

	/**
	 * Remove CRs from CR LF
	 *
	 * A lone CR is not removed.
	 */
	public static String toLf(final String value) {
		return value.replace("\r\n", "\n");
	}

	/**
	 * @param eol         first value
	 * @param crlf        second value
	 * @param isUnchecked if set, no value is created
	 * @return both values joined into a single attribute value, or <code>null</code> if isUnchecked is set
	 */
	public static AttrValue parseOptionalPair(final String eol, final String crlf, final boolean isUnchecked) {
		if (isUnchecked) {
			return null;
		}

		return createAttributeValue(eol, crlf);
	}

	/**
	 * Returns the decoded value before the '#' separator
	 *
	 * @see #getTrailingValue(AttrValue)
	 */
	@Nullable
	public static String getLeadingValue(@NotNull final AttrValue attrValue) {
		final String value = attrValue.getRaw();
		// Only the first '#' splits. encodePath escapes '#' as %23, so values made by
		// createAttributeValue contain exactly one.
		final int index = value.indexOf("#");

		if (index == -1) {
			return null;
		}

		final String result = value.substring(0, index);

		// "unset" is how createAttributeValue writes null, so it is checked before decoding and
		// turned back into null.
		if ("unset".equals(result)) {
			return null;
		}

		return StringCodec.urlDecodeQuietly(result);
	}

	/**
	 * Returns the decoded value after the '#' separator
	 *
	 * @see #getLeadingValue(AttrValue)
	 */
	@Nullable
	public static String getTrailingValue(@NotNull final AttrValue attrValue) {
		final String value = attrValue.getRaw();
		// Only the first '#' splits, matching getLeadingValue.
		final int index = value.indexOf("#");

		if (index == -1) {
			return null;
		}

		final String result = value.substring(index + 1);

		if ("unset".equals(result)) {
			return null;
		}

		return StringCodec.urlDecodeQuietly(result);
	}

	/**
	 * @param first  first value
	 * @param second second value
	 * @return both values encoded and joined by '#' into a single attribute value
	 */
	@NotNull
	public static AttrValue createAttributeValue(@Nullable final String first, @Nullable final String second) {
		// null is written as the literal "unset", which getLeadingValue and getTrailingValue read
		// back as null.
		final String firstValue = first != null ? first : "unset";
		final String secondValue = second != null ? second : "unset";

		return AttrValue.of(encodePath(firstValue) + "#" + encodePath(secondValue));
	}

	public static BlobContent applyEolFilter(final BlobContent content, final TextAttribute attr, final SvnEolStyle eolStyle) {
		// Text unset means binary, so the content passes through untouched whatever eolStyle is.
		if (attr == TextAttribute.UNSET) {
			return content;
		}

		final EolStyle style;

		// NATIVE converts to LF. Any style other than CRLF, LF or NATIVE reaches Log.fail and
		// throws InternalError.
		switch (eolStyle) {
			case CRLF:
				style = EolStyle.CRLF;
				break;
			case NATIVE:
			case LF:
				style = EolStyle.LF;
				break;
			default:
				Log.fail("Internal error: check the eol translation tables");
				throw new InternalError();
		}

		return BlobContent.wrap(new EolConvertingStream(content.getStream(), style), content);
	}

	/**
	 * @return slash-separated segments, each escaped, joined by "/" and with "#" escaped as "%23"
	 */
	@NotNull
	private static String encodePath(@NotNull final String str) {
		final Iterable<String> parts = PathUtils.segments(str);

		final StringBuilder sb = new StringBuilder();

		for (final String part : parts) {
			final String escape = StringCodec.urlEncodeQuietly(part);
			sb.append(escape);
			sb.append('/');
		}

		// Drops the trailing '/'. The result is empty when str has no segments.
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}

		return sb.toString().replace("#", "%23");
	}
}
