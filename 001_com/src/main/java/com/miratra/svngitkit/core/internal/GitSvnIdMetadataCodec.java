/*
 * Turns commit metadata (root URL, revision and path) into a "git-svn-id" property header in a
 * message string, and reads it back. mapName builds "<URL>@<revision> <path>" and passes it with
 * the original name to PropertyHeader.withValue. parseName finds that header and hands its value
 * to parseLocation, which splits it again. unmapName removes the header. The repoRoot given at
 * construction is appended when formatting and stripped when parsing, so both sides need the same
 * repoRoot.
 */
package com.miratra.svngitkit.core.internal;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

public class GitSvnIdMetadataCodec implements NameMapper {
  @NotNull
  public static PropertyHeader createCodec() {
    // Returns a header bound to the same key that every instance method uses.
    return new PropertyHeader(METADATA_KEY);
  }

  private static final String METADATA_KEY = "git-svn-id";

  private final String repoRoot;

  public GitSvnIdMetadataCodec() {
    this("");
  }

  public GitSvnIdMetadataCodec(@NotNull String repoRoot) {
    this.repoRoot = repoRoot;
  }

  @NotNull
  @Override
  public String mapName(String originalName, @NotNull Metadata metadata) {
      return new PropertyHeader(METADATA_KEY)
          .withValue(originalName, formatLocation(metadata));
  }

  @NotNull
  @Override
  public Metadata parseName(@NotNull String message) throws PatternException {
    final String value = new PropertyHeader(METADATA_KEY).getValue(message);
    // A message without the header cannot be mapped back, so parsing fails instead of producing
    // partial metadata.
    if (value == null) {
      throw new PatternException("Cannot parse metadata of the message: " + message);
    }

    return parseLocation(value);
  }

  @NotNull
  @Override
  public String unmapName(@NotNull String str) {
    return new PropertyHeader(METADATA_KEY).removeValue(str);
  }

  @NotNull
  private String formatLocation(@NotNull Metadata metadata) {
    try {
      return metadata.getRootUrl().appendPathWithFlag(repoRoot, false).toString() +
          "@" + metadata.getRevision() +
          " " + metadata.getPath();
    } catch (PatternException e) {
      return metadata.getRootUrl().toString() + "/" + repoRoot +
          "@" + metadata.getRevision() +
          " " + metadata.getPath();
    }
  }

  @NotNull
  @SneakyThrows
  private Metadata parseLocation(@NotNull String encoded) {
    // The encoded URL holds no space, so the first space ends the revision and the last '@' before
    // it ends the URL. The path is the remainder and may itself contain spaces.
    final int spaceIndex = encoded.indexOf(' ');
    final int atIndex = encoded.lastIndexOf('@', spaceIndex);
    if (atIndex == -1 || spaceIndex == -1) {
      throw new PatternException("Cannot parse log message");
    }

    SVNURL url;
    try {
      String s = encoded.substring(0, atIndex);
      final String encodedRoot = SVNEncodingUtil.uriEncode(repoRoot);
      // The repoRoot suffix is removed only on an exact match with its URI-encoded form. Otherwise
      // the whole string is kept as the root URL.
      if (s.endsWith(encodedRoot)) {
        s = s.substring(0, s.length() - encodedRoot.length());
      }
      url = SVNURL.parseURIEncoded(s);
    } catch (SVNException e) {
      throw new PatternException("Cannot parse url in the log message", e);
    }

    long revision;
    try {
      // Text between the '@' and the space that is not a long, such as an empty string, is
      // reported as a PatternException.
      revision = Long.parseLong(encoded.substring(atIndex + 1, spaceIndex));
    } catch (NumberFormatException e) {
      throw new PatternException("Cannot parse revision number in the log message", e);
    }

    final String path = encoded.substring(spaceIndex + 1);

    return new Metadata(RepositoryLocation.wrap(url), revision, path);
  }
}
