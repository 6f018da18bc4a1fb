/*
 * Converts ref names to branch names and back, segment by segment. Characters that must be escaped
 * are percent-encoded, while spaces become a chosen escape string. Four shared instances differ
 * only in that string: plus, %20, dot or underscore. fromEscape picks one by its string, and
 * validatePath accepts a name only if converting it to a ref and back gives the same name.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.BranchName;
import com.miratra.svngitkit.core.fetch.Ref2;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;

public class RefNameEscaper implements RefNameCodec {
	/**
	 * Linear search over the four instances by exact string equality; any other string, such as an
	 * empty one, throws.
	 */
	public static RefNameEscaper fromEscape(String escape) throws GitKitException2 {
		for (RefNameEscaper value : ESCAPES) {
			if (escape.equals(value.escape)) {
				return value;
			}
		}
		throw new GitKitException2("Unsupported ref whitespace character: '" + escape + "'");
	}

	private static final String PLUS = "+";
	private static final String ASTERISK_CODE = "%2A";
	private static final String DOT_CODE = "%2E";
	private static final String UNDERSCORE_CODE = "%5F";
	private static final String PLUS_CODE = "%2B";
	private static final String SPACE_CODE = "%20";
	public static RefNameEscaper SPACE_ESCAPE = new RefNameEscaper(PLUS);
	private static RefNameEscaper PERCENT_SPACE_ESCAPE = new RefNameEscaper(SPACE_CODE);
	private static RefNameEscaper DOT_ESCAPE = new RefNameEscaper(".");
	private static RefNameEscaper UNDERSCORE_ESCAPE = new RefNameEscaper("_");
	/**
	 * fromEscape searches only this array, so an instance left out of it cannot be chosen by its
	 * escape string.
	 */
	private static RefNameEscaper[] ESCAPES = new RefNameEscaper[]{
		SPACE_ESCAPE,
		PERCENT_SPACE_ESCAPE,
		DOT_ESCAPE,
		UNDERSCORE_ESCAPE,
	};
	/**
	 * The text written for a space. When it is a single character, that character is also escaped
	 * wherever it occurs literally, so it cannot be confused with a space.
	 */
	private final String escape;

	private RefNameEscaper(String escape) {
		this.escape = escape;
	}

	/**
	 * Splits the ref name into path segments, escapes characters within each segment, and rejoins
	 * the segments with slashes.
	 */
	@SneakyThrows
	@NotNull
	@Override
	public BranchName toPath(@NotNull Ref2 ref) {
		String refName = ref.getName();
		if (refName.length() == 0) {
			throw new PatternException("Empty reference name");
		}
		try {
			Iterable<String> segments = PathUtils.segments(refName);
			StringBuilder buffer = new StringBuilder();
			for (String segment : segments) {
				for (int charIndex = 0, segmentLength = segment.length(); charIndex < segmentLength; charIndex++) {
					char ch = segment.charAt(charIndex);
					// A literal plus is never escaped through needsEscape. It is escaped only when
					// plus is itself the escape character, as in SPACE_ESCAPE, where plus goes
					// through URLEncoder and becomes %2B.
					if (ch != '+' && PathUtils.needsEscape(segment, charIndex, ch) || escape.length() == 1 && ch == escape.charAt(0)) {
						String code;
						// A space that needs escaping becomes the escape string. For example, with
						// DOT_ESCAPE, "a b" becomes "a.b", while a literal dot becomes %2E.
						if (ch == ' ') {
							code = escape;
						} else {
							switch (ch) {
								case '*':
									code = ASTERISK_CODE;
									break;
								case '.':
									code = DOT_CODE;
									break;
								case '_':
									code = UNDERSCORE_CODE;
									break;
								default:
									// Any other escaped character is URL-encoded in UTF-8, so one
									// character can yield several percent triplets.
									code = URLEncoder.encode(String.valueOf(ch), "UTF-8");
									break;
							}
						}
						buffer.append(code);
					} else {
						buffer.append(ch);
					}
				}
				buffer.append('/');
			}
			// Removes the slash added after the last segment.
			buffer.deleteCharAt(buffer.length() - 1);
			return BranchName.of(buffer.toString());
		} catch (UnsupportedEncodingException e) {
			throw new PatternException(e);
		}
	}

	@SneakyThrows
	@NotNull
	@Override
	public Ref2 fromPath(@NotNull BranchName name) {
		String branchName = name.getName();
		if (branchName.length() == 0) {
			throw new PatternException("Empty reference name");
		}
		try {
			Iterable<String> segments = PathUtils.segments(branchName);
			StringBuilder buffer = new StringBuilder();
			for (String segment : segments) {
				// Keep literal plus signs from being decoded as spaces
				if (!PLUS.equals(escape)) {
					// URLDecoder reads plus as a space, so a literal plus is protected as %2B
					// unless plus is the escape. With SPACE_ESCAPE, "a+b%2Bc" decodes to "a b+c".
					segment = segment.replace(PLUS, PLUS_CODE);
				}
				if (!SPACE_CODE.equals(escape)) {
					// The escape string becomes %20 so the decoder turns it into a space. With
					// DOT_ESCAPE, "a.b%2Ec" becomes "a%20b%2Ec", which decodes to "a b.c".
					segment = segment.replace(escape, SPACE_CODE);
				}
				String decoded = URLDecoder.decode(segment, "UTF-8");
				buffer.append(decoded);
				buffer.append('/');
			}
			buffer.deleteCharAt(buffer.length() - 1);
			return Ref2.fromName(buffer.toString());
		} catch (IllegalArgumentException e) {
			throw new PatternException(e);
		} catch (UnsupportedEncodingException e) {
			throw new PatternException(e);
		}
	}

	@Override
	public void validatePath(@NotNull BranchName name) throws PatternException {
		String branchName = name.getName();
		if (!PathUtils.isAsciiOnly(branchName)) {
			throw new PatternException("'" + branchName + "' reference name contains non-ASCII characters");
		}
		try {
			if (toPath(fromPath(name)).equals(name)) { // Make sure that external -> internal -> external conversion is idempotent
				return;
			}
		} catch (Throwable ignored) {
		}
		throw new PatternException("'" + branchName + "' reference name contains unsupported characters");
	}
}
