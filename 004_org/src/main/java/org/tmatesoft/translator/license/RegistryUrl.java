package org.tmatesoft.translator.license;

import java.io.File;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TranslatorException;

public class RegistryUrl {

	public static void main(String[] args) {
		String u1 = "/a/a/a/a/a";
		String u2 = "\\a\\a\\a\\a\\a";
		String u3 = "/a\\a/a/a/a";

		RegistryUrl r1 = new RegistryUrl(RegistryUrl.fileScheme, u1);
		RegistryUrl r2 = new RegistryUrl(RegistryUrl.fileScheme, u2);
		RegistryUrl r3 = new RegistryUrl(RegistryUrl.fileScheme, u3);

		System.out.println("u1 = " + r1);
		System.out.println("u2 = " + r2);
		System.out.println("u3 = " + r3);
	}

	// Parsers

	@Nullable
	public static RegistryUrl parse(@Nullable String registry) throws TranslatorException {
		if (registry == null || "".equals(registry)) {
			return null;
		}

		if (RegistryUrl.fileScheme.matches(registry)) {
			return RegistryUrl.fileScheme.parseUrl(registry);
		}

		throw TranslatorException.of("Unknown registry URL '%s'", registry);
	}

	// Schemes

	public static final RegistryScheme fileScheme = new RegistryScheme("file://");

	// Data

	private final RegistryScheme scheme;
	private final String path;

	public RegistryUrl(RegistryScheme scheme, String path) {
		this.scheme = scheme;
		if (RegistryUrl.fileScheme.equals(scheme)) {
			this.path = this.normalizeSeparators(path);
		} else {
			this.path = path;
		}
	}

	/**
	 * On Windows the separator is '\\', so the first replace already does the work; elsewhere it
	 * maps '/' to itself, and the second replace still turns "C:\\reg\\a" into "C:/reg/a" on every
	 * platform.
	 */
	private String normalizeSeparators(String path) {
		// replace sys dependent separator by unix-like slash
		path = path.replace(File.separatorChar, '/');

		// replace windows backslash by unix-like slash
		path = path.replace('\\', '/');

		return path;
	}

	public RegistryScheme getScheme() {
		return this.scheme;
	}

	public String getPath() {
		return this.path;
	}

	@SuppressWarnings("SimplifiableIfStatement")
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		RegistryUrl that = (RegistryUrl) o;

		if (path != null ? !path.equals(that.path) : that.path != null) return false;
		if (scheme != null ? !scheme.equals(that.scheme) : that.scheme != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = scheme != null ? scheme.hashCode() : 0;
		result = 31 * result + (path != null ? path.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return scheme + this.path;
	}
}
