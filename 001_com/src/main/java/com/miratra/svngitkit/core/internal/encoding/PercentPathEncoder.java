/*
 * Converts path strings to bytes in a configured charset, UTF-8 by default, using %-escapes so
 * text the charset cannot carry survives both ways. encode writes charset bytes where the encoder
 * accepts a char and lowercase UTF-8 hex escapes otherwise, and turns an existing %00XX into the
 * raw byte XX. decode runs the charset decoder, writes undecodable bytes and ASCII control chars
 * as %00XX, and turns escapes in the decoded text back into chars. The lazily built encoder and
 * decoder live in fields shared by all calls on an instance.
 */
package com.miratra.svngitkit.core.internal.encoding;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;

public class PercentPathEncoder implements TextSource {

	/**
	 * Not checked here; an unknown name fails only when a coder or conversion first needs it, as
	 * GitKitException2.
	 */
	private final String charsetName;
	private CharsetEncoder encoder;
	private CharsetDecoder decoder;

	public PercentPathEncoder(@Nullable String encoding) {
		charsetName = encoding == null ? "UTF-8" : encoding;
		encoder = null;
	}

	/**
	 * An unsupported charset thrown sneakily from writeDefaultCharset becomes GitKitException2;
	 * other stream write failures become PatternException.
	 */
	@Override
	@NotNull
	public byte[] encode(@NotNull String s) throws GitKitException2 {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			encodeAll(s, baos);
			return baos.toByteArray();
		} catch (UnsupportedEncodingException e) {
			throw wrapCharsetError(e);
		} catch (IOException e) {
			throw new PatternException(e);
		} finally {
			FileUtil.closeQuietly(baos);
		}
	}

	@Override
	@NotNull
	public String decode(@NotNull byte[] b) {
		StringBuilder decoded = new StringBuilder();
		decodeAll(b, decoded);
		return decoded.toString();
	}

	/**
	 * Reads the encoded bytes back as plain charset text, not through decode, so escapes written
	 * by encode stay in the result.
	 */
	@Override
	public String roundTrip(String ref) throws GitKitException2 {
		try {
			return new String(encode(ref), charsetName);
		} catch (UnsupportedEncodingException e) {
			throw wrapCharsetError(e);
		} catch (UnsupportedCharsetException e) {
			throw wrapCharsetError(e);
		} catch (IllegalCharsetNameException e) {
			throw wrapIllegalCharsetName(e);
		}
	}

	private void encodeAll(@NotNull String ref, @NotNull ByteArrayOutputStream baos) throws IOException {
		// Each step returns the next index: one char on, two for a surrogate pair, five for a
		// %00XX escape.
		int at = 0;
		while (at < ref.length()) {
			at = encodeAt(ref, at, baos);
		}
	}

	private int encodeAt(@NotNull String ref, int at, @NotNull ByteArrayOutputStream baos) {
		final char c = ref.charAt(at);
		if (isPercentChar(c)) {
			return encodePercentAt(ref, at, baos);
		}
		// A valid surrogate pair is handled as one code point so it is never escaped as two
		// halves.
		if (Character.isHighSurrogate(c) && at + 1 < ref.length() && Character.isLowSurrogate(ref.charAt(at + 1))) {
			final String pair = ref.substring(at, at + 2);
			if (getEncoder().canEncode(pair)) {
				final byte[] pairBytes = pair.getBytes(getCharset());
				baos.write(pairBytes, 0, pairBytes.length);
			} else {
				writeUtf8Escaped(pair, baos);
			}
			return at + 2;
		}
		// Chars PathUtils.isAscii accepts, other than ASCII control chars, go out as one byte;
		// other chars use the charset when its encoder accepts them; ASCII control chars always
		// fall through to the escape below.
		if (isControlChar(c) && !SVNEncodingUtil.isASCIIControlChar(c)) {
			writeAscii(c, baos);
			return at + 1;
		}
		if (canEncodeChar(c) && !SVNEncodingUtil.isASCIIControlChar(c)) {
			writeDefaultCharset(c, baos);
			return at + 1;
		}
		// Example: U+0001 fails both tests above and becomes the bytes of "%0001".
		writeUtf8Escaped(c, baos);
		return at + 1;
	}

	/**
	 * A '%' starts an escape only when four hex digits follow: "%00e9" writes the byte 0xE9 and
	 * skips five chars, while "%1234" writes "%0025", which decode turns back into a lone '%', and
	 * leaves "1234" to later steps; any other '%' is written as is.
	 */
	@SneakyThrows
	private int encodePercentAt(@NotNull String ref, int at, @NotNull ByteArrayOutputStream baos) {
		if (isHexQuadAt(ref, at + 1)) {
			if (isZeroPairAt(ref, at + 1)) {
				final byte b = parseHexByteRange(ref, at + 1 + ZERO_PAIR.length(), at + 1 + ZERO_PAIR.length() + BYTE_HEX_LENGTH);
				baos.write(b);
				return at + 1 + ZERO_PAIR.length() + BYTE_HEX_LENGTH;
			} else {
				baos.write(ENCODED_PERCENT.getBytes());
			}
		} else {
			baos.write('%');
		}
		return at + 1;
	}

	private byte parseHexByteRange(@NotNull String str, int start, int end) {
		return parseHexByte(str.subSequence(start, end));
	}

	private boolean isZeroPairAt(@NotNull String str, int at) {
		return str.charAt(at) == ZERO_PAIR.charAt(0)
			&& str.charAt(at + 1) == ZERO_PAIR.charAt(1);
	}

	private boolean isHexQuadAt(@NotNull String s, int at) {
		if (at + ESCAPE_QUAD_LENGTH > s.length()) {
			return false;
		}

		return allHex(s.substring(at, at + ESCAPE_QUAD_LENGTH));
	}

	private boolean allHexRange(@NotNull String ref, int at, int maxLen) {
		for (int i = at; i < at + maxLen; i += 1) {
			if (!isHexDigit(ref.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private boolean allHex(@NotNull String decoded) {
		for (int i = 0; i < decoded.length(); i += 1) {
			if (!isHexDigit(decoded.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private boolean isHexDigit(char c) {
		return c >= '0' && c <= '9'
			|| c >= 'a' && c <= 'f'
			|| c >= 'A' && c <= 'F';
	}

	private boolean isControlChar(char c) {
		return PathUtils.isAscii(c);
	}

	private boolean isPercentChar(char c) {
		return c == '%';
	}

	private void writeAscii(char c, @NotNull ByteArrayOutputStream baos) {
		baos.write(c);
	}

	@SneakyThrows
	private void writeDefaultCharset(char c, @NotNull ByteArrayOutputStream baos) {
		baos.write(String.valueOf(c).getBytes(getCharsetName()));
	}

	@SneakyThrows
	private void writeUtf8Escaped(char c, @NotNull ByteArrayOutputStream baos) {
		writeUtf8Escaped(String.valueOf(c), baos);
	}

	/**
	 * Pads with "00" pairs up to two bytes, so a one-byte char gives %00XX, the form
	 * encodePercentAt reads as a raw byte; longer UTF-8 forms are unpadded, e.g. "€" gives
	 * "%e282ac".
	 */
	@SneakyThrows
	private void writeUtf8Escaped(@NotNull String s, @NotNull ByteArrayOutputStream baos) {
		final byte[] bytes = s.getBytes("UTF-8");
		Log.require(bytes.length <= MAX_UTF8_BYTES);
		baos.write('%');
		for (int i = 0; i < HEX_DIGITS_PER_BYTE - bytes.length; i += 1) {
			writeHexDigit((byte) 0, baos);
			writeHexDigit((byte) 0, baos);
		}
		for (byte b : bytes) {
			byte high = highNibble(b);
			byte low = lowNibble(b);
			writeHexDigit(high, baos);
			writeHexDigit(low, baos);
		}
	}

	/**
	 * The mask drops sign-extension bits: 0xE9, which is -23 as a byte, gives 14.
	 */
	private static byte highNibble(byte b) {
		return (byte) ((b >> 4) & 0x0f);
	}

	private static byte lowNibble(byte b) {
		return (byte) (b & 0x0f);
	}

	private void writeHexDigit(byte digit, @NotNull ByteArrayOutputStream baos) {
		baos.write((byte) Character.forDigit(digit, 16));
	}

	/**
	 * Each pass decodes what the charset accepts, passes those chars to appendDecoded, then
	 * escapes the bytes reported malformed or unmappable, or the incomplete tail left unread,
	 * before going on.
	 */
	private void decodeAll(@NotNull byte[] percentEncoded, @NotNull StringBuilder decoded) {
		final ByteBuffer bytesBuffer = ByteBuffer.wrap(percentEncoded);
		final int charsPerByte = "%".length() + ZERO_PAIR.length() + HEX_DIGITS_PER_BYTE;
		final CharBuffer charsBuffer = CharBuffer.allocate(bytesBuffer.limit() * charsPerByte);

		getDecoder().reset();

		while (bytesBuffer.hasRemaining()) {
			charsBuffer.clear();

			final CoderResult result = getDecoder().decode(bytesBuffer, charsBuffer, false);

			charsBuffer.flip();
			appendDecoded(charsBuffer, decoded);

			if (result.isError()) {
				decodeRawBytes(bytesBuffer, result.length(), decoded); // malformed or unmappable bytes, escape them
			} else if (result.isUnderflow()) {
				decodeRawBytes(bytesBuffer, bytesBuffer.remaining(), decoded); // incomplete tail, escape remaining bytes
			}

			// The reset lets the next pass start cleanly after the bytes just escaped.
			getDecoder().reset();
		}

		getDecoder().decode(bytesBuffer, charsBuffer, true); // final bytes, mark end of input
		getDecoder().flush(charsBuffer);
	}

	private void decodeRawBytes(ByteBuffer bytesBuffer, int bytesCount, StringBuilder decoded) {
		for (int i = 0; i < bytesCount; i += 1) {
			final byte b = bytesBuffer.get();
			appendEscapedByte(b, decoded);
		}
	}

	/**
	 * Collects this pass's chars, then lets decodeAt rewrite escapes and control chars among them
	 * into dest.
	 */
	private void appendDecoded(CharBuffer bytesBuffer, StringBuilder dest) {
		final StringBuilder decoded = new StringBuilder();
		for (int i = 0; i < bytesBuffer.limit(); i += 1) {
			decoded.append(bytesBuffer.get());
		}
		int at = 0;
		while (at < decoded.length()) {
			at = decodeAt(at, decoded.toString(), dest);
		}
	}

	private void appendEscapedByte(byte b, StringBuilder dest) {
		dest.append('%');
		dest.append(ZERO_PAIR);
		dest.append(Character.forDigit(highNibble(b), 16));
		dest.append(Character.forDigit(lowNibble(b), 16));
	}

	private int decodeAt(int at, @NotNull String decoded, @NotNull StringBuilder dest) {
		char c = decoded.charAt(at);
		// Four hex digits must follow inside the string, which also guarantees the five chars
		// decodeEscapeAt compares exist.
		if (isPercentChar(c)) {
			if (at + ESCAPE_QUAD_LENGTH < decoded.length()
				&& allHexRange(decoded, at + 1, ESCAPE_QUAD_LENGTH)) {
				return decodeEscapeAt(at, decoded, dest);
			}
			return appendPercent(at, dest);
		} else if (SVNEncodingUtil.isASCIIControlChar(c)) {
			final byte b = (byte) c;
			final byte high = highNibble(b);
			final byte low = lowNibble(b);
			appendChar(0, dest, '%');
			appendChar(0, dest, ZERO_PAIR.charAt(0));
			appendChar(0, dest, ZERO_PAIR.charAt(1));
			appendChar(0, dest, Character.forDigit(high, 16));
			appendChar(0, dest, Character.forDigit(low, 16));
			return at + 1;
		} else {
			return appendChar(at, dest, c);
		}
	}

	private int appendChar(int at, @NotNull StringBuilder dest, char c) {
		dest.append(c);
		return at + 1;
	}

	private int appendPercent(int at, @NotNull StringBuilder dest) {
		return appendChar(at, dest, '%');
	}

	/**
	 * @param at index of %
	 * @return index after the consumed escape sequence
	 */
	private int decodeEscapeAt(int at, @NotNull String svn, @NotNull StringBuilder dest) {
		// %0025 is the escaped percent written by encodePercentAt.
		if (isEncodedPercentAt(at, svn)) {
			dest.append('%');
			return at + ENCODED_PERCENT.length();
		} else if (isEncodedNulPrefixAt(at, svn)) {
			int at1 = at + ENCODED_PERCENT_PREFIX.length();
			int read = decodeEscapeRun(at1, svn, dest, HEX_DIGITS_PER_BYTE);
			if (read != -1) {
				return at1 + (read * HEX_DIGITS_PER_BYTE);
			}
		}
		// Pairs right after '%' are decoded as UTF-8: "%c3a9" appends 'é' and consumes five chars;
		// if no char results, '%' is kept and scanning resumes after it.
		int at1 = at + "%".length();
		int read = decodeEscapeRun(at1, svn, dest, Integer.MAX_VALUE);
		if (read == -1) {
			dest.append('%');
			return at1;
		}
		return at1 + (read * HEX_DIGITS_PER_BYTE);
	}

	/**
	 * Reads hex pairs until a non-hex pair, maxChars pairs, the end of the string or twelve digits
	 * (six bytes), then UTF-8 decodes them regardless of the instance charset. Returns the bytes
	 * used by the single char appended, or -1 if none came out.
	 */
	private int decodeEscapeRun(int at, String svn, StringBuilder dest, int maxChars) {
		int maxBytes = Math.min(
			Math.min((svn.length() - at), MAX_DECODE_CHARS) / HEX_DIGITS_PER_BYTE, maxChars
		);
		int read = 0;
		int filled = 0;
		final byte[] bytes = new byte[maxBytes];
		while (filled < bytes.length) {
			CharSequence pair = svn.subSequence(at + read * HEX_DIGITS_PER_BYTE, at + (read + 1) * HEX_DIGITS_PER_BYTE);
			if (!isHexDigit(pair.charAt(0)) || !isHexDigit(pair.charAt(1))) {
				break;
			}
			bytes[read] = (byte) Integer.parseInt(String.valueOf(pair), 16);
			read += 1;
			filled += 1;
		}

		final ByteBuffer bytesBuffer = ByteBuffer.wrap(bytes, 0, filled);
		// A one-char buffer stops the decoder after one char, so the position that follows counts
		// only that char's bytes.
		final CharBuffer tmpCharBuffer = CharBuffer.allocate(1);
		final CharsetDecoder decoder = lookupCharset("UTF-8").newDecoder();
		decoder.reset();
		decoder.decode(bytesBuffer, tmpCharBuffer, true);
		final int decodedBytes = bytesBuffer.position();
		tmpCharBuffer.flip();
		if (tmpCharBuffer.limit() == 0) {
			return -1;
		}
		dest.append(tmpCharBuffer.get());
		return decodedBytes;
	}

	private byte parseHexByte(@NotNull CharSequence csq) {
		final int b = Integer.parseInt(String.valueOf(csq), 16);
		return (byte) b;
	}

	private boolean isEncodedPercentAt(int at, @NotNull String svn) {
		for (int i = 0; i < ENCODED_PERCENT.length(); i += 1) {
			if (svn.charAt(i + at) != ENCODED_PERCENT.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	private boolean isEncodedNulPrefixAt(int at, @NotNull String svn) {
		for (int i = 0; i < ENCODED_PERCENT_PREFIX.length(); i += 1) {
			if (svn.charAt(i + at) != ENCODED_PERCENT_PREFIX.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	@NotNull
	private String getCharsetName() {
		return charsetName;
	}

	private boolean canEncodeChar(char c) {
		return getEncoder().canEncode(String.valueOf(c));
	}

	/**
	 * Created on first call and then kept; the reset calls in decodeAll clear its state between
	 * uses.
	 */
	@NotNull
	private CharsetDecoder getDecoder() {
		if (decoder == null) {
			decoder = getCharset().newDecoder();
		}
		return decoder;
	}

	@NotNull
	private CharsetEncoder getEncoder() {
		if (encoder == null) {
			encoder = getCharset().newEncoder();
		}
		return encoder;
	}

	@NotNull
	private Charset getCharset() {
		return lookupCharset(getCharsetName());
	}

	@NotNull
	@SneakyThrows
	private Charset lookupCharset(@NotNull String charsetName) {
		try {
			return Charset.forName(charsetName);
		} catch (IllegalCharsetNameException e) {
			throw wrapIllegalCharsetName(e);
		} catch (UnsupportedCharsetException e) {
			throw wrapCharsetError(e);
		}
	}

	private GitKitException2 wrapCharsetError(Exception e) {
		return new GitKitException2("Unsupported path encoding '" + getCharsetName() + "', please check the repository configuration", e);
	}

	private GitKitException2 wrapIllegalCharsetName(IllegalCharsetNameException e) {
		return new GitKitException2("Illegal path encoding '" + getCharsetName() + "', please check the repository configuration", e);
	}

	/**
	 * MAX_DECODE_CHARS caps one escape run at twelve hex digits, six bytes.
	 */
	private static final int MAX_UTF8_BYTES = 6;
	private static final int HEX_DIGITS_PER_BYTE = 2;
	private static final int MAX_DECODE_CHARS = 12;
	private static final int ESCAPE_QUAD_LENGTH = 4;
	private static final String ENCODED_PERCENT = "%0025";
	private static final String ENCODED_PERCENT_PREFIX = "%00";
	private static final String ZERO_PAIR = "00";
	private static final int BYTE_HEX_LENGTH = 2;
}
