/*
 * Reads and writes an authors file of 'canonical = Name <email>' lines, turning it into an
 * AuthorMapping and back. The static overloads fill in a null fallback or null encoding and create
 * an AuthorsFile for the path. A null encoding means the platform default charset. Reading goes
 * line by line through parseLine, which drops blank, '#' and ';' lines and any line it cannot
 * split, without raising an error. File open and charset failures are wrapped in GitKitException2,
 * and the file stream or writer is closed quietly in the finally blocks.
 */
package com.miratra.svngitkit.core.internal.author;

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

public class AuthorsFile {

	private final File file;

	public static AuthorMapping read(File path) throws GitKitException2 {
		return read(path, (String) null);
	}

	public static AuthorMapping read(File path, AuthorResolver fallback) throws GitKitException2 {
		return read(path, fallback, null);
	}

	public static void write(AuthorMapping mapping, File path) throws GitKitException2 {
		write(mapping, path, null);
	}

	public static AuthorMapping read(File path, String encoding) throws GitKitException2 {
		return read(path, null, encoding);
	}

	public static AuthorMapping read(File path, AuthorResolver fallback, String encoding) throws GitKitException2 {
		return new AuthorsFile(path).read(fallback, encoding);
	}

	public static void write(AuthorMapping mapping, File path, String encoding) throws GitKitException2 {
		new AuthorsFile(path).write(mapping, encoding);
	}

	/**
	 * The stream is not closed here; the caller owns it. The instance read below closes the stream
	 * it opened itself.
	 */
	public static AuthorMapping read(InputStream in, AuthorResolver fallback, String encoding) throws IOException {
		InputStreamReader inputStreamReader;
		if (encoding == null) {
			inputStreamReader = new InputStreamReader(in);
		} else {
			inputStreamReader = new InputStreamReader(in, encoding);
		}
		BufferedReader reader = new BufferedReader(inputStreamReader);
		return readEntries(reader, fallback);
	}

	public AuthorsFile(File file) {
		this.file = file;
	}

	public AuthorMapping read(AuthorResolver fallback, String encoding) throws GitKitException2 {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			return read(in, fallback, encoding);
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		} finally {
			FileUtil.closeQuietly((Closeable) in);
		}
	}

	public void write(AuthorMapping mapping, String encoding) throws GitKitException2 {
		PrintWriter out = null;
		try {
			// A PrintWriter on a File truncates an existing file or creates a new one, so previous
			// content is replaced.
			out = encoding == null ? new PrintWriter(file) : new PrintWriter(file, encoding);
			// PrintWriter does not throw on write errors but sets its error flag, so only open and
			// charset failures reach the catch blocks.
			writeEntries(out, mapping);
		} catch (FileNotFoundException e) {
			throw GitKitException2.wrap(e);
		} catch (UnsupportedEncodingException e) {
			throw GitKitException2.wrap(e);
		} finally {
			FileUtil.closeQuietly(out);
		}
	}

	private static AuthorMapping readEntries(BufferedReader reader, AuthorResolver fallback) throws IOException {
		final AuthorMappingBuilder result = new AuthorMappingBuilder();
		// With no fallback, the builder keeps null, and unmatched lookups in the result return
		// null.
		if (fallback != null) {
			result.setFallback(fallback);
		}
		String line;
		while ((line = reader.readLine()) != null) {
			handleLine(line, result);
		}
		return result.build();
	}

	private static void writeEntries(PrintWriter out, AuthorMapping mapping) {
		for (AuthorEntry entry : mapping) {
			writeEntry(out, entry);
		}
	}

	private static void handleLine(String line, AuthorMappingBuilder result) {
		parseLine(line, result);
	}

	private static void writeEntry(PrintWriter out, AuthorEntry entry) {
		String line = formatLine(entry.getCanonicalName(), entry.getName(), entry.getEmail());
		out.println(line);
	}

	private static void parseLine(String line, AuthorMappingBuilder result) {
		// Trimming first means indented comment lines and whitespace-only lines are also dropped.
		line = line.trim();
		if (line.length() == 0) return;
		if (line.startsWith("#")) return;
		if (line.startsWith(";")) return;

		// Splits at the first '=', so the canonical name cannot contain '=' while the rest of the
		// line may.
		int canonicalEnd = line.indexOf('=');
		if (canonicalEnd == -1) return;
		String canonicalName = line.substring(0, canonicalEnd).trim();
		line = line.substring(canonicalEnd + "=".length()).trim();

		// The rest must end with '>' and contain '<'; otherwise the line is skipped without error.
		if (!line.endsWith(">")) return;
		int mailStart = line.indexOf('<');
		if (mailStart == -1) return;
		String name = line.substring(0, mailStart).trim();
		String mail = line.substring(mailStart + "=".length(), line.length() - ">".length()).trim();

		result.addEntry(canonicalName, name, mail);
	}

	private static String formatLine(String canonicalName, String name, String email) {
		return canonicalName + " = " + name + " <" + email + ">";
	}
}
