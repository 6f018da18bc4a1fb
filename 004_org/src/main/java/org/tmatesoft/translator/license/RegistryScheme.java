package org.tmatesoft.translator.license;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.util.TranslatorException;

public class RegistryScheme {

	private final String prefix;

	public RegistryScheme(String prefix) {
		this.prefix = prefix;
	}

	public boolean matches(@NotNull String registryUrl) {
		return registryUrl.startsWith(this.prefix);
	}

	@NotNull
	public RegistryUrl parseUrl(@NotNull String registryUrl) throws TranslatorException {
		if (!this.matches(registryUrl)) {
			throw TranslatorException.of("Invalid registry scheme '%s'", registryUrl);
		}

		String path = this.stripPrefix(registryUrl);
		return new RegistryUrl(this, path);
	}

	/**
	 * Input without the prefix is returned unchanged rather than rejected.
	 */
	public String stripPrefix(@NotNull String registryUrl) {
		if (this.matches(registryUrl)) {
			return registryUrl.substring(this.prefix.length());
		}
		return registryUrl;
	}

	@SuppressWarnings("SimplifiableIfStatement")
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		RegistryScheme that = (RegistryScheme) o;

		if (prefix != null ? !prefix.equals(that.prefix) : that.prefix != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return prefix != null ? prefix.hashCode() : 0;
	}

	@Override
	public String toString() {
		return this.prefix;
	}
}
