package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.commit.RefSpec;
import lombok.SneakyThrows;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;

/**
 * Writes and reads the git-svn-id metadata of a commit message.
 * The value has the form 'URL@REVISION PATH'.
 */
public class GitSvnIdCodec implements RefNameMapper {

	/**
	 * Key of the header line in commit messages whose value is 'URL@REVISION PATH'.
	 */
	private static final String METADATA_KEY = "git-svn-id";

	private final String basePath;

	public static MessageHeader createParser() {
		return new MessageHeader(METADATA_KEY);
	}

	public GitSvnIdCodec() {
		this("");
	}

	public GitSvnIdCodec(String basePath) {
		this.basePath = basePath;
	}

	@Override
	public String formatMessage(String message, RepoBinding binding) {
		MessageHeader messageHeader = new MessageHeader(METADATA_KEY);
		String value = formatLocation(binding);
		return messageHeader.setValue(message, value);
	}

	@Override
	public RepoBinding parseMessage(String message) throws PatternException {
		MessageHeader messageHeader = new MessageHeader(METADATA_KEY);
		String value = messageHeader.getValue(message);
		// A message without a git-svn-id header cannot be mapped to a binding.
		if (value == null) {
			throw new PatternException("Cannot parse metadata of the message: " + message);
		}
		return parseLocation(value);
	}

	@Override
	public String extractMetadata(String message) {
		MessageHeader messageHeader = new MessageHeader(METADATA_KEY);
		return messageHeader.removeValue(message);
	}

	private String formatLocation(RepoBinding binding) {
		String path;
		try {
			path = binding.getRepoRef().appendPathEncoded(basePath, false).toString();
		} catch (PatternException e) {
			// If the encoded append fails, basePath is joined to the location with a plain '/'.
			path = binding.getRepoRef().toString() + "/" + basePath;
		}
		// For example, location '.../repo', base 'trunk', revision 42 and path 'src' give
		// '.../repo/trunk@42 src'.
		return path + "@" + binding.getRevision() + " " + binding.getPath();
	}

	/**
	 * Lets PatternException and its wrapped causes leave without a throws clause.
	 */
	@SneakyThrows
	private RepoBinding parseLocation(String location) {
		// The encoded URL holds no space, so the first space ends the revision and the path after it
		// may contain spaces of its own; the last '@' before that space starts the revision.
		int pathMark = location.indexOf(' ');
		int revMark = location.lastIndexOf('@', pathMark);
		if (revMark == -1 || pathMark == -1) {
			throw new PatternException("Cannot parse log message");
		}

		SVNURL url;
		try {
			String urlString = location.substring(0, revMark);
			String encodedBasePath = SVNEncodingUtil.uriEncode(basePath);
			// Undoes formatLocation by cutting the encoded basePath off the URL before parsing it.
			if (urlString.endsWith(encodedBasePath)) {
				urlString = urlString.substring(0, urlString.length() - encodedBasePath.length());
			}
			url = SVNURL.parseURIEncoded(urlString);
		} catch (SVNException e) {
			throw new PatternException("Cannot parse url in the log message", e);
		}

		long revision;
		try {
			// Text between '@' and the first following space must be a decimal long.
			revision = Long.parseLong(location.substring(revMark + 1, pathMark));
		} catch (NumberFormatException e) {
			throw new PatternException("Cannot parse revision number in the log message", e);
		}

		String path = location.substring(pathMark + 1);

		return new RepoBinding(RefSpec.wrap(url), revision, path);
	}
}
