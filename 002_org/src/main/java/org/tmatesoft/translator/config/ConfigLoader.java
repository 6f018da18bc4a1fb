/*
 * Turns one TranslationSettings section into a LocationOptionsBuilder registered under a path on a
 * RepositoryConfigBuilder. build copies each option across and validates the parts that can be
 * malformed: the layout entries, the exclude globs, the include and exclude paths and the time
 * zone. Errors are thrown as TranslatorException or ContextException naming the offending option.
 * The author mapping chain is built by wrapping the builder's base resolver with one mapper per
 * authors file.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;
import com.miratra.svngitkit.core.internal.editor.PathFilter;
import com.miratra.svngitkit.core.internal.ignore.glob.GlobPattern;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TimeZone;

import org.tmatesoft.translator.graph.CommitFilter;
import org.tmatesoft.translator.graph.RefNameFilter;
import org.tmatesoft.translator.repository.GitRepoLayout;
import org.tmatesoft.translator.repository.PersonIdentFactory;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.TranslatorException;

public class ConfigLoader {

    private final RepositoryConfigBuilder source;
    private final TranslationSettings options;
    private final String path;

    public ConfigLoader(RepositoryConfigBuilder source, TranslationSettings options, String path) {
        this.source = source;
        this.options = options;
        this.path = path;
    }

    /**
     * The repository layout is built before the branch replacement and deletion policies because
     * both filters match ref names through it. The Git directory is set only when the section
     * names a repository.
     */
    public LocationOptionsBuilder build() throws TranslatorException {

        LocationOptionsBuilder builder = source.addLocation(path);

        File repository = options.getRepository();
        if (repository != null) {
            GitRepoLayout repoLayout = GitRepoLayout.discover(repository);
            builder.setGitRepositoryDir(repoLayout.getGitDir());
        }

        builder.setTranslationRootPath(options.getTranslationRoot());

        RepositoryLayout repositoryLayout = buildLayout();
        builder.setLayoutValue(repositoryLayout);

        builder.setAuthorMappingValue(buildEditorChain());
        builder.setPathEncodingValue(options.getPathEncoding());
        builder.setProcessExternalsFlag(options.isTranslateExternals());
        builder.setTranslateEolsFlag(options.isTranslateEols());
        builder.setTranslateIgnoresFlag(options.isTranslateIgnores());
        builder.setTranslateOtherPropertiesFlag(options.isTranslateOtherProperties());
        builder.setTranslateTagsFlag(options.isTranslateTags());
        builder.setTranslateRenamesFlag(options.isTranslateRenames());
        builder.setFollowFirstParentFlag(options.isFollowFirstParent());
        builder.setBranchReplacementPolicy(toLayoutOption(options.isAllowBranchReplacementValue(), repositoryLayout, options.getAllowReplacementBranches()));
        builder.setBranchDeletionPolicy(toLayoutOption(options.isAllowBranchDeletionValue(), repositoryLayout, options.getAllowDeletionBranches()));
        builder.setAllowForcePushFlag(options.isAllowForcePush());
        builder.setCleanStaleRefLocksFlag(options.isCleanStaleRefLocks());
        builder.setUseGlueFetchFlag(options.isUseGlueFetch());
        builder.setKeepGitCommitTimeFlag(options.isKeepGitCommitTime());
        builder.setGcThresholdValue(options.getTriggerGitGcThreshold());
        builder.setCreateEmptySvnCommitsFlag(options.isCreateEmptySvnCommits());
        builder.setCreateEmptyGitCommitsFlag(options.isCreateEmptyGitCommits());
        // The section getter receives the global threshold from the builder.
        builder.setStreamFileThresholdValue(options.getStreamFileThreshold(source.getStreamFileThreshold()));
        builder.setTimeZoneValue(resolveTimeZone(options.getTimeZone(), Setting.translateTimezone));

        List<String> javaOptions;
        // The section's hooks Java options replace the global ones entirely; the two lists are never merged.
        if (options.hasHooksJavaOptions()){
            javaOptions = options.getHooksJavaOptions();
        } else{
            javaOptions = source.getJavaOptions();
        }
        for (String javaOption : javaOptions) {
            builder.addRawOption(javaOption);
        }

        builder.setMinimalRevisionLong(options.getMinimalRevision());
        builder.addAllAuthNames(options.getAuthNames());

        List<String> messagePatterns = options.getSkipList();
        for (String pattern : messagePatterns) {
            builder.addIgnore(pattern);
        }

        List<String> includeList = options.getIncludePathList();
        List<String> excludeList = options.getExcludePathList();
        // This call only validates the patterns. The original strings are what the builder
        // receives below.
        applyPathFilters(includeList, excludeList);

        for (String included : includeList) {
            builder.addInclude(included);
        }

        for (String excluded : excludeList) {
            builder.addExclude(excluded);
        }

        builder.setRevisionPropertiesValue(options.getRevisionProperties());
        builder.setSvnCommitMessageValue(options.getSvnCommitMessage());
        builder.setGitCommitMessageValue(options.getGitCommitMessage());
        builder.setWorkingDirectoryValue(options.getHooksDirectory());

        return builder;
    }

    private CommitFilter toLayoutOption(boolean needAll, RepositoryLayout repositoryLayout, List<String> refNames) {
        if (needAll) {
            return CommitFilter.ACCEPT_ALL;
        } else if (refNames.isEmpty()) {
            return CommitFilter.REJECT_ALL;
        } else {
            return new RefNameFilter(repositoryLayout, refNames);
        }
    }

    /**
     * Counts only word lengths, not separators. Once the running total passes 80, a newline goes
     * before the word and the count restarts at that word's length. The separator stays at the end
     * of the previous line. For words of length 30, 30 and 30, the totals are 30, 60 and 90, so
     * the third word starts a new line with a count of 30.
     */
    private static String joinWrapped(String join, String[] words) {
        int lineSize = 80;
        StringBuilder builder = new StringBuilder();
        int size = 0;
        for (int i = 0; i < words.length; ++i) {
            if (i > 0) {
                builder.append(join);
            }
            size += words[i].length();
            if (size > lineSize) {
                builder.append('\n');
                size = words[i].length();
            }
            builder.append(words[i]);
        }
        return builder.toString();
    }

    /**
     * Null means no time zone. A known ID is returned unchanged. Otherwise GMT+N or UTC+N is
     * rewritten to Etc/GMT-N and GMT-N or UTC-N to Etc/GMT+N, and the rewritten name must then be
     * known. For example, "UTC+3" becomes "Etc/GMT-3". Using "GMT+".length() works for the UTC
     * forms too, since both prefixes are four characters. The error reports the name after any
     * rewrite, followed by every available ID.
     */
    private String resolveTimeZone(String timezone, Setting option) throws TranslatorException {
        if (timezone == null) {
            return null;
        }

        String[] all = TimeZone.getAvailableIDs();
        List<String> allList = Arrays.asList(all);
        if (allList.contains(timezone)) {
            return timezone;
        }

        // Etc/GMT zone names carry the inverted sign of the offset
        boolean updated = false;
        if (timezone.startsWith("GMT+") || timezone.startsWith("UTC+")) {
            timezone = "Etc/GMT-" + timezone.substring("GMT+".length());
            updated = true;
        } else if (timezone.startsWith("GMT-") || timezone.startsWith("UTC-")) {
            timezone = "Etc/GMT+" + timezone.substring("GMT-".length());
            updated = true;
        }
        if (updated) {
            if (allList.contains(timezone)) {
                return timezone;
            }
        }

        throw ContextException.create("Invalid translation option '%s': invalid timezone name '%s'.\n" +
                "Valid values are: %s", option, timezone, joinWrapped(", ", all));
    }

    /**
     * Parses the trunk, branches, shelves and tags entries, validates them and assembles the
     * layout with the exclude lists. Validation runs in this order: the trunk must not be a
     * wildcard, then branches and tags are checked for pattern errors, then shelves, when set,
     * must be a wildcard, then the empty-SVN-path rule is applied, and last the exclude globs are
     * checked.
     */
    public RepositoryLayout buildLayout() throws TranslatorException {
        final String root = options.getTranslationRoot();
        String trunkPath = options.getTrunk();
        List<String> branchPaths = options.getBranchList();
        String shelvesPath = options.getShelves();
        List<String> tagPaths = options.getTagList();

        // With none of the four layout options set, trunk defaults to an empty SVN path mapped to
        // refs/heads/master.
        if (trunkPath == null && branchPaths.isEmpty() && shelvesPath == null && tagPaths.isEmpty()) {
            trunkPath = ":refs/heads/master";
        }
        // When branches, shelves or tags are set but trunk is not, this throws because trunk is
        // missing.
        trunkPath = requireOption(trunkPath, options.getKey(TranslationSettings.TRUNK));

        final BranchBinding trunk = parseLayoutEntry(trunkPath, RepositoryLayout.TRUNK);
        final List<BranchBinding> branches = parseLayoutEntries(branchPaths, RepositoryLayout.BRANCHES);
        final BranchBinding shelves = parseLayoutEntry(shelvesPath, RepositoryLayout.SHELVES);
        final List<BranchBinding> tags = parseLayoutEntries(tagPaths, RepositoryLayout.TAGS);

        List<String> excludeBranches = options.getExcludeBranches();
        List<String> excludeTags = options.getExcludeTags();


        validateRefOption(options.getKey(TranslationSettings.TRUNK), trunk);
        validateLayoutEntries(options.getKey(TranslationSettings.BRANCHES), branches);
        validateBranchOption(options.getKey(TranslationSettings.SHELVES), shelves);
        validateLayoutEntries(options.getKey(TranslationSettings.TAGS), tags);
        checkLayoutOptions(trunk, branches, shelves, tags);
        validateGlobs(options.getKey(TranslationSettings.EXCLUDE_BRANCHES), excludeBranches);
        validateGlobs(options.getKey(TranslationSettings.EXCLUDE_TAGS), excludeTags);

        return new RepositoryLayout(root, trunk, branches, shelves, tags, excludeBranches, excludeTags);
    }

    /**
     * Null values are skipped. ':' and ';' are rejected before parsing. Any PatternException, from this check or
     * from GlobPattern.parseAll, becomes a TranslatorException that names the option.
     */
    private void validateGlobs(Setting option, List<String> values) {
        try {
            for (String value : values) {
                if (value == null) {
                    continue;
                }

                if (value.contains(":") || value.contains(";")) {
                    throw new PatternException("\"" + value + "\" pattern should not contain ':' or ';' characters");
                }
                GlobPattern.parseAll(value);
            }
        } catch (PatternException e) {
            throw TranslatorException.withCause(e, "'%s' option value has unsupported format\n" +
                    e.getMessage(), option.getName());
        }
    }

    private void checkLayoutOptions(BranchBinding trunk, List<BranchBinding> branches, BranchBinding shelves, List<BranchBinding> tags) {
        List<BranchBinding> all = new ArrayList<BranchBinding>();
        if (trunk != null) {
            all.add(trunk);
        }
        all.addAll(branches);
        if (shelves != null) {
            all.add(shelves);
        }
        all.addAll(tags);

        // SVN *paths* with empty or "." value are equivalent
        List<BranchBinding> emptyPathEntries = new ArrayList<BranchBinding>(all.size());
        for (BranchBinding entry : all) {
            String svnPath = entry.getSvnPattern();

            if (".".equals(svnPath) || "".equals(svnPath)) { // both are valid values
                emptyPathEntries.add(entry);
            }
        }

        if (emptyPathEntries.size() == 0) {
            // everything is OK, there are no layout options with empty SVN paths
            return;
        }
        if (emptyPathEntries.size() > 1) {
            // more than one entry where SVN path is "." or empty
            StringBuilder entryList = new StringBuilder();
            entryList.append("There are too many layout options with empty SVN part:\n");
            for (BranchBinding entry : emptyPathEntries) {
                entryList.append("\n  ").append(entry);
            }
            entryList.append("\n\nOnly trunk option may have empty SVN part.");
            throw TranslatorException.of(entryList.toString());
        }
        if (all.size() > 1) {
            // exactly one entry with "." SVN path and something else. This is illegal!
            StringBuilder entryList = new StringBuilder();
            entryList.append("There is one layout option with empty SVN part:\n");
            for (BranchBinding entry : emptyPathEntries) {
                entryList.append("\n  ").append(entry);
            }
            entryList.append("\n\nIn this case only trunk option is allowed, please remove layout options with non-empty SVN part:\n");
            for (BranchBinding entry : all) {
                if (!emptyPathEntries.contains(entry)) {
                    entryList.append("\n  ").append(entry);
                }
            }
            throw TranslatorException.of(entryList.toString());
        }
    }

    /**
     * Null input gives null. A value without ':' is paired with baseEntry.getGitReference().getName(). Otherwise the
     * whole value is parsed, and any Throwable from that is rethrown as a TranslatorException.
     */
    private BranchBinding parseLayoutEntry(String rawValue, BranchBinding baseEntry) {
        if (rawValue == null) {
            return null;
        }

        if (rawValue.indexOf(":") < 0) {
            return new BranchBinding(rawValue, baseEntry.getGitReference().getName());
        } else {
            try {
                return new BranchBinding(rawValue);
            } catch (Throwable e) {
                throw TranslatorException.wrap(e);
            }
        }
    }

    /**
     * The LinkedHashSet drops entries that BranchBinding treats as equal, keeping the first
     * occurrence in order.
     */
    private List<BranchBinding> parseLayoutEntries(List<String> values, BranchBinding baseEntry) {
        LinkedHashSet<BranchBinding> result = new LinkedHashSet<BranchBinding>(values.size());
        for (String value : values) {
            result.add(parseLayoutEntry(value, baseEntry));
        }
        return new ArrayList<BranchBinding>(result);
    }


    /**
     * Expects a non-null entry, which build ensures through requireOption. Pattern errors and
     * wildcard entries are both rejected, since trunk names a single ref.
     */
    public void validateRefOption(Setting option, BranchBinding entry) {
        try {
            entry.validate();
        } catch (PatternException e) {
            throw invalidLayoutError(option, e);
        }
        if (entry.isWildcard()) {
            throw layoutFormatError(option);
        }
    }

    /**
     * Shelves are optional, so null passes. A set value must map to a wildcard Git ref.
     */
    private void validateBranchOption(Setting option, BranchBinding entry) {
        if (entry == null) {
            return;
        }

        try {
            entry.validate();
        } catch (PatternException e) {
            throw invalidLayoutError(option, e);
        }
        if (!isWildcardEntry(entry)) {
            throw layoutWildcardError(option);
        }
    }

    private void validateLayoutEntries(Setting option, List<BranchBinding> entry) {
        for (BranchBinding branch : entry) {
            try {
                branch.validate();
            } catch (PatternException e) {
                throw invalidLayoutError(option, e);
            }
        }
    }

    /**
     * Any failure while reading the Git ref name is rethrown as a TranslatorException.
     */
    private boolean isWildcardEntry(BranchBinding entry) throws TranslatorException {
        String value;
        try {
            value = entry.getGitReference().getName();
        } catch (Throwable e) {
            throw TranslatorException.wrap(e);
        }
        if (!isWildcardPath(value)) {
            return false;
        }

        return true;
    }

    private boolean isWildcardPath(String path) {
        if (!path.endsWith("/*") && !path.equals("*")) {
            return false;
        }

        String subpath = path.substring(0, path.length() - "*".length());
        if (subpath.contains("*")) {
            return false;
        }

        return true;
    }

    private TranslatorException layoutFormatError(Setting option) {
        return TranslatorException.of("Layout option '%s' should have format 'svnPath' or 'svnPath:refs/gitPath'.", option.getName());
    }

    private TranslatorException layoutWildcardError(Setting translationRoot) {
        return TranslatorException.of("Layout option '%s' should have format 'svnPath/*' or 'svnPath/*:refs/gitPath/*'.",
                translationRoot.getName());
    }

    private TranslatorException invalidLayoutError(Setting option, PatternException e) {
        return TranslatorException.of("Invalid layout option '%s': %s.", option, e.getMessage());
    }

    /**
     * Parses into a throwaway PathFilter only to surface errors. Includes are checked before excludes, and
     * the parsed filter is discarded.
     */
    private void applyPathFilters(List<String> incPaths, List<String> excPaths) {
        PathFilter pathFilter = new PathFilter();
        try {
            for (String path : incPaths) {
                pathFilter.addInclude(path);
            }
        } catch (PatternException e) {
            throw ContextException.wrap(e, e.getMessage());
        }

        try {
            for (String path : excPaths) {
                pathFilter.addExclude(path);
            }
        } catch (PatternException e) {
            throw ContextException.wrap(e, e.getMessage());
        }
    }

    private String requireOption(String value, Setting option) throws TranslatorException {
        if (value != null) {
            return value;
        }
        throw TranslatorException.of("Layout is not specified properly; '%s' option is missing.", option);
    }

    /**
     * Starts from the builder's resolver, or a PersonIdentFactory when there is none. Each authors
     * file wraps the chain built so far, so the last file in the list becomes the outermost
     * mapper. An executable file becomes an ExternalAuthorsMapper run against the repository
     * directory. Any other file becomes a CachedAuthorsMapper reading that path.
     */
    private IdentityResolver buildEditorChain() {
        IdentityResolver chain = source.getMapper();
        if (chain == null) {
            chain = new PersonIdentFactory();
        }

        List<CredentialHelper> helpers = options.getAuthorsFiles();
        String encoding = options.getAuthorsFileEncoding();

        for (CredentialHelper helper : helpers) {
            if (helper.isExecutable()) {
                File repository = options.getRepository();
                chain = new ExternalAuthorsMapper(repository, helper, encoding, chain);
            } else {
                chain = new CachedAuthorsMapper(helper.getPath(), encoding, chain);
            }
        }

        return chain;
    }


}
