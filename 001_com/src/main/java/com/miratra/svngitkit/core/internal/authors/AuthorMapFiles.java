/*
 * Reads and writes author map files. Static overloads bind an instance to a file, which opens a
 * stream and closes it in a finally block. I/O errors are wrapped in GitKitException2. A stream is
 * read line by line into an AuthorMapBuilder, which sets the fallback and strict flag and then
 * builds the map. Writing prints every entry of the map in the same line form that parsing
 * accepts.
 */
package com.miratra.svngitkit.core.internal.authors;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Can be used to read and write author map files with lines like {@code svnName = Git Name <email>}.
 */
public class AuthorMapFiles {

	@NotNull
	public static AuthorMap read(@NotNull File file) throws GitKitException2 {
		// The cast picks the charset overload, so this reads in the platform default charset with
		// no fallback and non-strict matching.
		return read(file, (String) null);
	}

	@NotNull
	public static AuthorMap read(@NotNull File file, @Nullable IdentityResolver fallback) throws GitKitException2 {
		return read(file, fallback, null, false);
	}

	public static void write(@NotNull AuthorMap map, @NotNull File file) throws GitKitException2 {
		write(map, file, null);
	}

	@NotNull
	public static AuthorMap read(@NotNull File file, @Nullable String charsetName) throws GitKitException2 {
		return read(file, null, charsetName, false);
	}

	@NotNull
	public static AuthorMap read(
			@NotNull File file, @Nullable IdentityResolver fallback, @Nullable String charsetName,
			boolean strict)
			throws GitKitException2 {
		return new AuthorMapFiles(file).read(fallback, charsetName, strict);
	}

	public static void write(@NotNull AuthorMap map, @NotNull File file, @Nullable String charsetName) throws GitKitException2 {
		new AuthorMapFiles(file).write(map, charsetName);
	}

	@NotNull
	public static AuthorMap read(
			@NotNull InputStream inputStream, @Nullable IdentityResolver fallback, @Nullable String charsetName,
			boolean strict)
			throws IOException {
		// A null charset name falls back to the platform default. An unknown name throws
		// UnsupportedEncodingException, which is an IOException.
		InputStreamReader streamReader;
		if (charsetName == null)
			streamReader = new InputStreamReader(inputStream);
		else
			streamReader = new InputStreamReader(inputStream, charsetName);
		BufferedReader reader = new BufferedReader(streamReader);
		// The caller owns the stream: neither it nor the readers wrapped around it are closed
		// here.
		return read(reader, fallback, strict);
	}

	public AuthorMapFiles(@NotNull File file) {
		this.file = file;
	}

	@NotNull
	public AuthorMap read(@Nullable IdentityResolver fallback, @Nullable String charsetName, boolean strict) throws GitKitException2 {
		FileInputStream inputStream = null;
		try {
			// Any IOException, including a missing file or one raised while parsing, is wrapped.
			// The stream is closed in every case, even if opening failed and it is still null.
			inputStream = new FileInputStream(file);
			return read(inputStream, fallback, charsetName, strict);
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		} finally {
			FileUtil.closeQuietly((Closeable) inputStream);
		}
	}

	public void write(@NotNull AuthorMap map, @Nullable String charsetName) throws GitKitException2 {
		PrintWriter writer = null;
		try {
			// PrintWriter creates the file or truncates an existing one before the entries are
			// written.
			if (charsetName == null)
				writer = new PrintWriter(file);
			else
				writer = new PrintWriter(file, charsetName);
			write(writer, map);
		} catch (FileNotFoundException e) {
			throw GitKitException2.wrap(e);
		} catch (UnsupportedEncodingException e) {
			throw GitKitException2.wrap(e);
		} finally {
			FileUtil.closeQuietly(writer);
		}
	}

	@NotNull
	private static AuthorMap read(
			@NotNull BufferedReader reader, @Nullable IdentityResolver fallback, boolean strict)
			throws IOException {
		AuthorMapBuilder builder = new AuthorMapBuilder();
		builder.setFallback(fallback);
		builder.setStrict(strict);
		// Parsing runs until readLine returns null at end of input, so an empty file yields a map
		// with no entries.
		do {
			String line = reader.readLine();
			if (line == null)
				return builder.build();
			parseLine(line, builder);
		} while (true);
	}

	private static void write(@NotNull PrintWriter writer, @NotNull AuthorMap map) {
		for (AuthorEntry entry : map)
			write(writer, entry);
	}

	private static void parseLine(@NotNull String line, @NotNull AuthorMapBuilder builder) {
		parseEntry(line, builder);
	}

	private static void write(@NotNull PrintWriter writer, @NotNull AuthorEntry entry) {
		writer.println(formatEntry(entry.getSvnName(), entry.getGitName(), entry.getEmail()));
	}

	private static void parseEntry(@NotNull String line, @NotNull AuthorMapBuilder builder) {
		line = line.trim();
		if (line.length() == 0)
			return;
		if (line.startsWith(COMMENT) || line.startsWith(COMMENT2))
			return;
		// The first "=" splits the line, so an SVN name containing "=" cannot be read back. Later
		// "=" characters stay part of the rest of the line.
		int delimPos = line.indexOf(DELIM_CHR);
		if (delimPos == -1)
			return;
		String svnUser = line.substring(0, delimPos).trim();
		line = line.substring(delimPos + DELIM_STR.length()).trim();
		if (!line.endsWith(EMAIL_END))
			return;
		int emailBeginPos = line.indexOf(EMAIL_BEGIN_CHR);
		if (emailBeginPos == -1)
			return;
		String gitUser = line.substring(0, emailBeginPos).trim();
		// The email lies between the first "<" and the trailing ">". The start offset adds
		// DELIM_STR's length, which equals EMAIL_BEGIN_STR's length of one.
		String email = line.substring(
				emailBeginPos + DELIM_STR.length(),
				line.length() - EMAIL_END.length()).trim();
		builder.addEntry(svnUser, gitUser, email);
	}

	@NotNull
	private static String formatEntry(
			@NotNull String key, @NotNull String name, @NotNull String email) {
		// This produces "svnName = Git Name <email>", the same form parseEntry accepts, so written
		// entries read back unchanged as long as the Git name contains no "<".
		return key + " " + DELIM_STR + " " + name + " " + EMAIL_BEGIN_STR + email + EMAIL_END;
	}

	private static final String COMMENT = "#";
	private static final String COMMENT2 = ";";
	private static final char DELIM_CHR = '=';
	private static final String DELIM_STR = DELIM_CHR + "";
	private static final char EMAIL_BEGIN_CHR = '<';
	private static final String EMAIL_BEGIN_STR = EMAIL_BEGIN_CHR + "";
	private static final String EMAIL_END = ">";
	private final File file;

}
