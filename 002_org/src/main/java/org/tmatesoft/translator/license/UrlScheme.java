package org.tmatesoft.translator.license;

import org.tmatesoft.translator.util.TranslatorException;

public class UrlScheme extends RegistryScheme {

  private final String prefix;

  public UrlScheme(String prefix) {
    super(prefix);
    this.prefix = prefix;
  }

  /**
   * Case-sensitive prefix test; a null url throws.
   */
  public boolean hasPrefix(String url) {
    return url.startsWith(prefix);
  }

  public RegistryUrl toRegistryUrl(String url) throws TranslatorException {
    if (!hasPrefix(url)) {
      throw TranslatorException.of("Invalid registry scheme '%s'", url);
    }

    return new RegistryUrl(this, stripPrefix(url));
  }

  /**
   * Input without the prefix is returned unchanged.
   */
  public String stripPrefix(String url) {
    if (hasPrefix(url)) {
      return url.substring(prefix.length());
    }
    return url;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    UrlScheme that = (UrlScheme) o;

    return !(prefix != null ? !prefix.equals(that.prefix) : that.prefix != null);

  }

  @Override
  public int hashCode() {
    return prefix != null ? prefix.hashCode() : 0;
  }

  @Override
  public String toString() {
    return prefix;
  }

}
