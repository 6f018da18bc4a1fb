/*
 * Finds the cherry-pick merge info attached to a commit and writes it back into messages. The info
 * travels in a "git-svn-cherry-pick" message property handled by PropertyHeader, as entries joined
 * by ';' with encoded paths. Entries are split, decoded and joined by newlines before
 * MergeRanges.parse, and buildMessage reverses this. A commit without the property falls back to
 * SVN metadata parsed from its message through NameMapper.NO_MAPPING. A matching path entry then
 * yields one revision on the bound SVN pattern. Commits the commit handler finds a ref for get
 * EMPTY.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.CommitId;

import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CherryPickResolver implements CommitLookup {
    private final static String propertyKey = "git-svn-cherry-pick";
    private final static String separator = ";";

    /**
     * A message without the property gives null from extractProperty and so EMPTY.
     */
    @NotNull
    public static OptionalChange parseMarker(@NotNull String message) {
        return fromMessage(extractProperty(message));
    }

    @NotNull
    public static PropertyHeader createProperties() {
        return new PropertyHeader(propertyKey);
    }

    @NotNull
    public static String readProperty(@NotNull String value, @NotNull PropertyHeader header) {
        return header.removeValue(value);
    }

    @NotNull
    public static String buildMessage(@NotNull OptionalChange cherryPick, @NotNull String message) {
        return formatProperty(message, formatEntries(cherryPick));
    }

    private final GitSvnRepository repository;

    public CherryPickResolver(GitSvnRepository repository) {
        this.repository = repository;
    }

    @Override
    @NotNull
    public OptionalChange findCommit(@NotNull CommitId commitId) {
        RevCommit commit = repository.getRevCommit(commitId);
        if (hasMarker(commitId)) {
            return OptionalChange.EMPTY;
        }
        return findInMessage(commit.getFullMessage());
    }

    private boolean hasMarker(@NotNull CommitId commitId) {
        return repository.getCommitHandler().findRef(commitId) != null;
    }

    @NotNull
    private OptionalChange findInMessage(String message) {
        // The property wins; SVN metadata is consulted only when it is absent.
        String value = extractProperty(message);
        if (value != null) {
            return fromMessage(value);
        } else {
            return fromSvnMessage(message);
        }
    }

    @NotNull
    private static OptionalChange fromMessage(@Nullable String value) {
        return OptionalChange.of(parseEntries(value));
    }

    /**
     * A message the name pattern rejects yields EMPTY instead of an exception.
     */
    @NotNull
    private OptionalChange fromSvnMessage(@NotNull String message) {
        Metadata metadata;
        try {
            metadata = NameMapper.NO_MAPPING.parseName(message);
        } catch (PatternException e) {
            return OptionalChange.EMPTY;
        }
        return OptionalChange.of(resolveEntry(metadata));
    }

    /**
     * Returns null when no path entry matches the metadata; otherwise the merge info holds the
     * metadata's revision on the target's SVN pattern, rooted at the base path of the entry's
     * remote fetch state.
     */
    @Nullable
    private MergeRanges resolveEntry(@NotNull Metadata metadata) {
        PathEntry entry = repository.resolvePathEntry(metadata);
        if (entry == null) {
            return null;
        }
        RemoteInfo source = entry.getSource();
        FetchState state = repository.getFetchState(source);
        long targetLastChange = metadata.getRevision();
        MergeInfoBuilder builder = new MergeInfoBuilder(state.getBasePath());
        builder.addRevision(entry.getTarget().getSvnPattern(), targetLastChange);
        return builder.build();
    }

    @Nullable
    private static String extractProperty(@Nullable String message) {
        return createProperties().getValue(message);
    }

    @NotNull
    private static String formatProperty(String message, @Nullable String value) {
        return createProperties().withValue(message, value);
    }

    /**
     * Splits on ';'; String.split drops trailing empty strings, so length 0 happens only for text
     * made of separators, such as ";;". Each entry is decoded onto its own line and the final
     * newline removed.
     */
    @Nullable
    private static MergeRanges parseEntries(@Nullable String message) {
        if (message == null) {
            return null;
        }
        String[] branches = message.split(separator);
        if (branches.length == 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (String branch : branches) {
            appendEntry(branch, builder);
            builder.append('\n');
        }
        // Remove last '\n'
        builder.deleteCharAt(builder.length() - "\n".length());
        return MergeRanges.parse(builder.toString());
    }

    /**
     * Reverses parseEntries: the formatted merge info is trimmed, split into lines, each line
     * encoded and the lines joined by ';'. Returns null for an empty OptionalChange.
     */
    @Nullable
    private static String formatEntries(@NotNull OptionalChange cherryPick) {
        MergeRanges entries = cherryPick.getValue();
        if (entries == null) {
            return null;
        }
        String mergeInfo = entries.formatMergeInfo();
        String[] branches = mergeInfo.trim().split("\n");
        if (branches.length == 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (String branch : branches) {
            appendEntryEscaped(builder, branch);
            builder.append(separator);
        }
        // Remove last separator.
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    private static StringBuilder appendEntry(@NotNull String branch, @NotNull StringBuilder builder) {
        // lastIndexOf keeps any earlier colon in the path, and the revision part keeps its colon.
        // For "branches/x:4-6" the path is "branches/x" and the revisions ":4-6". The leading
        // slash is stripped and one slash added back, so "a:1" and "/a:1" give the same result.
        int revisionStart = branch.lastIndexOf(":");
        try {
            if (revisionStart >= 0) {
                String path = branch.substring(0, revisionStart);
                String revisions = branch.substring(revisionStart);
                String branchPath = PathUtils.stripLeadingSlash(path);
                String name = PathUtils.decodePath(branchPath);
                builder.append('/');
                builder.append(name);
                builder.append(revisions);
            } else {
                String name = PathUtils.decodePath(branch);
                builder.append(name);
            }
        } catch (PatternException ignored) {
        }
        return builder;
    }

    /**
     * Mirrors appendEntry with encodePath, including the slash rule; an encoding failure is not
     * caught here.
     */
    private static StringBuilder appendEntryEscaped(StringBuilder builder, String branch) {
        int revisionStart = branch.lastIndexOf(":");
        if (revisionStart >= 0) {
            String path = branch.substring(0, revisionStart);
            String revisions = branch.substring(revisionStart);
            String branchPath = PathUtils.stripLeadingSlash(path);
            String name = PathUtils.encodePath(branchPath);
            builder.append('/');
            builder.append(name);
            builder.append(revisions);
        } else {
            String name = PathUtils.encodePath(branch);
            builder.append(name);
        }
        return builder;
    }
}
