package org.tmatesoft.translator.license;

import java.io.File;

import org.tmatesoft.translator.util.TranslationException;

public class RegistryUrl {

    public static void main(String[] args) {
        String s1 = "/a/a/a/a/a";
        String s2 = "\\a\\a\\a\\a\\a";
        String s3 = "/a\\a/a/a/a";
        RegistryUrl u1 = new RegistryUrl(RegistryUrl.FILE_SCHEME,"/a/a/a/a/a");
        RegistryUrl u2 = new RegistryUrl(RegistryUrl.FILE_SCHEME,"\\a\\a\\a\\a\\a");
        RegistryUrl u3 = new RegistryUrl(RegistryUrl.FILE_SCHEME,"/a\\a/a/a/a");
        System.out.println("u1 = " + u1);
        System.out.println("u2 = " + u2);
        System.out.println("u3 = " + u3);
    }


  public static RegistryUrl fromUrl(String value) throws TranslationException {
    if (value == null || "".equals(value)) {
      return null;
    }
    if (FILE_SCHEME.hasPrefix(value)) {
      return FILE_SCHEME.toRegistryUrl(value);
    }

    throw TranslationException.of("Unknown registry URL '%s'", value);
  }

  public static final UrlScheme FILE_SCHEME = new UrlScheme("file://");

  private final UrlScheme scheme;
  private final String url;

  public RegistryUrl(UrlScheme scheme, String url) {
    this.scheme = scheme;

    // Other schemes keep the text exactly as given.
    if (FILE_SCHEME.equals(scheme)) {
      this.url = normalize(url);
    } else {
      this.url = url;
    }
  }

  private String normalize(String url) {
    // Backslashes are replaced on every platform, so "\\a\\b" and "/a/b" give the same url and
    // compare equal.
    return url.replace('\\', '/')
              .replace(File.separatorChar, '/');
  }

  public UrlScheme getScheme() {
    return scheme;
  }

  public String getUrl() {
    return url;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    RegistryUrl that = (RegistryUrl) o;

    if (url != null ? !url.equals(that.url) : that.url != null) return false;
    if (scheme != null ? !scheme.equals(that.scheme) : that.scheme != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = scheme != null ? scheme.hashCode() : 0;
    result = 31 * result + (url != null ? url.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return scheme + url;
  }

}
