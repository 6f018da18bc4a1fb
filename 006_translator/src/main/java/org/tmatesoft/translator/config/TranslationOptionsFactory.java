/*
 * Builds the options for one named translation by merging per-translation settings with defaults
 * from the source builder. build asks the source for a fresh LocationOptionsBuilder and derives
 * the repository layout through buildLayout. It chains the author and committer identity resolvers
 * through the configured mapping files, resolves the time zone, and checks include and exclude
 * patterns before copying the remaining flags. Several options take the settings value only when
 * the settings carry it, and otherwise use the source's value. Checks that fail raise
 * TranslatorException or FormattedException; the @SneakyThrows helpers throw these checked
 * exceptions without declaring them.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.internal.ignore.glob.GlobPattern;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TimeZone;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;
import com.miratra.svngitkit.core.internal.editor.PathFilter;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.repository.PersonIdentFactory;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.graph.RefNameFilter;
import org.tmatesoft.translator.graph.CommitFilter;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Combines TranslatorSettings with an SettingsBuilder to build the locator options and the branch
 * layout for the named translation.
 */
public class TranslationOptionsFactory {
    @NotNull
    private final SettingsBuilder source;
    @NotNull
    private final TranslatorSettings settings;
    @NotNull
    private final String name;

    /**
     * Stores the three references as given. Nothing is read from them until build or buildLayout
     * is called.
     */
    public TranslationOptionsFactory(SettingsBuilder source, TranslatorSettings settings, String name) {
        this.source = source;
        this.settings = settings;
        this.name = name;
    }

    /**
     * Each call gets a new builder for this name from the source and fills it. The layout computed
     * here is also passed to the branch replacement and deletion filters, so those filters match
     * refs against the same trunk, branch, shelf and tag bindings.
     */
    public LocationOptionsBuilder build() throws TranslatorException {
        LocationOptionsBuilder locator = source.createLocationOptionsBuilder(name);

        locator.setTranslationRootPath(settings.getTranslationRoot());
        locator.setGitRepositoryDir(settings.getRepositoryDir());

        // Layout options.
        RepositoryLayout layout = buildLayout();
        locator.setLayoutValue(layout);

        // Authors mapping options.
        IdentityResolver authorMapping = source.getAuthorsMapping();
        // A missing authors mapping falls back to AuthorMapper, while a missing committers mapping
        // uses IdentityResolver.DEFAULT.
        if (authorMapping == null) {
            // Fall back to the default author mapping.
            authorMapping = new PersonIdentFactory();
        }
        // The file-based mappers are layered on top of whichever fallback was chosen above. False
        // is passed as the committer flag to each cached mapper in this chain.
        authorMapping = wrapFilters(false, authorMapping);
        locator.setAuthorMappingValue(authorMapping);

        // Committer mapping options.
        IdentityResolver committerMapping = source.getCommittersMapping();
        if (committerMapping == null) {
            committerMapping = IdentityResolver.DEFAULT;
        }

        // The has-check tells an absent key apart from an explicit false, so a false in the
        // settings still overrides a true from the source.
        if (settings.hasMapGitCommitter()) {
            locator.setMapGitCommitterFlag(settings.isMapGitCommitter());
        } else {
            locator.setMapGitCommitterFlag(source.isMapGitCommitter());
        }

        // The same authors files are walked again, building a second, separate chain whose cached
        // mappers receive true as the committer flag.
        committerMapping = wrapFilters(true, committerMapping);
        locator.setCommitterMappingValue(committerMapping);

        if (settings.hasRejectUnmappedGitAuthor()) {
            locator.setProcessEolsFlag(settings.isRejectUnmappedGitAuthor());
        } else {
            locator.setProcessEolsFlag(source.isRejectUnmappedGitAuthor());
        }

        // Path encoding properties.
        locator.setPathEncodingValue(settings.getPathEncoding());
        locator.setPathPrefixValue(settings.getRefWhitespaceReplacement());

        // Miscellaneous options.
        locator.setProcessExternalsFlag(settings.isTranslateExternals());
        locator.setTranslateEolsFlag(settings.isTranslateEols());
        locator.setTranslateIgnoresFlag(settings.isTranslateIgnores());
        locator.setTranslateOtherPropertiesFlag(settings.isTranslateOtherProperties());
        locator.setTranslateTagsFlag(settings.isTranslateTags());
        locator.setTranslateRenamesFlag(settings.isTranslateRenames());
        locator.setFollowFirstParentFlag(settings.isFollowFirstParent());

        locator.setBranchReplacementPolicy(buildFilter(settings.isAllowBranchReplacement(), layout, settings.getReplacementBranches()));
        locator.setBranchDeletionPolicy(buildFilter(settings.isAllowBranchDeletion(), layout, settings.getDeletionBranches()));
        locator.setAllowForcePushFlag(settings.isAllowForcePush());
        locator.setCleanStaleRefLocksFlag(settings.isCleanStaleRefLocks());
        locator.setUseGlueFetchFlag(settings.isUseGlueFetch());
        locator.setKeepGitCommitTimeFlag(settings.isKeepGitCommitTime());
        locator.setGcThresholdValue(settings.getGcThreshold());
        locator.setUseSubGitLockFlag(settings.isUseSubGitLock());
        locator.setCreateEmptySvnCommitsFlag(settings.isCreateEmptySvnCommits());
        locator.setCreateEmptyGitCommitsFlag(settings.isCreateEmptyGitCommits());
        // The source supplies the default that settings fall back to for the stream file threshold.
        locator.setStreamFileThresholdValue(settings.getStreamFileThreshold(source.getDefaultMaxFileSize()));
        // A null time zone setting passes null through. An unknown name stops build with an error
        // that lists the valid IDs.
        locator.setTimeZoneValue(resolveTimeZone(settings.getTimeZone(), OptionName.propTimezone));

        List<String> rawOptions;
        // The section's JVM options replace the source's list as a whole rather than being merged
        // with it.
        if (settings.hasJvmOptions()) {
            rawOptions = settings.getJvmOptions();
        } else {
            rawOptions = source.getJvmOptions();
        }
        // Options are added one at a time in list order. An empty list adds none.
        for (String rawOption : rawOptions) {
            locator.addRawOption(rawOption);
        }

        locator.setLogWindowSizeValue(settings.getLogWindowSize());
        locator.setOptimizeExcludePathFlag(settings.isOptimizeExcludePath());
        locator.setMinimalRevisionLong(settings.getMinimalRevision());
        locator.addAllAuthNames(settings.getAuthors());

        {
            // Each skip-path entry becomes an ignore entry on the builder, unchanged and in order.
            List<String> ignoreFilters = settings.getSkipPaths();
            for (String filter : ignoreFilters) {
                locator.addIgnore(filter);
            }
        }

        List<String> includePaths = settings.getIncludePaths();
        List<String> excludePaths = settings.getExcludePaths();
        // Patterns are parsed into a throwaway PathFilter first. A malformed include or exclude
        // therefore fails here, before any of them is added to the builder.
        validateSvnPaths(includePaths, excludePaths);

        for (String includePath : includePaths) {
            locator.addInclude(includePath);
        }

        for (String excludePath : excludePaths) {
            locator.addExclude(excludePath);
        }

        {
            locator.setWorkingDirectoryValue(settings.getGitDir());
        }

        locator.setRevisionPropertiesValue(settings.getRevisionProperties());
        locator.setSvnCommitMessageValue(settings.getSvnCommitMessage());

        locator.setGitCommitMessageValue(settings.getGitCommitMessage());

        return locator;
    }

    /**
     * Allowing the operation accepts every ref, and a forbidden operation with no names rejects
     * every ref. Otherwise only the listed refs pass, matched against the layout; for example, a
     * list of ["master"] builds a RefNameFilter limited to that entry.
     */
    private CommitFilter buildFilter(boolean skipFilter, RepositoryLayout layout, List<String> list) {
        if (skipFilter) {
            return CommitFilter.ACCEPT_ALL;
        }
        if (list.isEmpty()) {
            return CommitFilter.REJECT_ALL;
        }
        return new RefNameFilter(layout, list);
    }

    /**
     * Joins the strings and breaks lines near 80 characters. The running width counts only the
     * strings, not the separators. For lengths 30, 30 and 30, the third item brings the width to
     * 90. A newline then follows the second ", ", and the width restarts at 30.
     */
    private static String joinWrapped(String separator, String[] strings) {
        final int maxLineWidth = 80;
        int lineWidth = 0;
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < strings.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            lineWidth += strings[i].length();
            if (lineWidth > maxLineWidth) {
                builder.append('\n');
                lineWidth = strings[i].length();
            }
            builder.append(strings[i]);
        }
        return builder.toString();
    }


    // Etc/GMT zone ids carry the inverted sign of GMT+/UTC+ offsets
    private String resolveTimeZone(String rawTimeZone, OptionName name) throws TranslatorException {
        // Null means the option is unset and returns null without a lookup. An exact available ID
        // is returned as it stands; otherwise the prefix is rewritten and the result is checked
        // once more. For example, UTC+3 becomes Etc/GMT-3, and GMT-5 becomes Etc/GMT+5.
        if (rawTimeZone != null) {
            final String[] timeZones = TimeZone.getAvailableIDs();
            final List<String> list = Arrays.asList(timeZones);
            if (list.contains(rawTimeZone)) {
                return rawTimeZone;
            }
            String fixedTimeZone = rawTimeZone;
            if (rawTimeZone.startsWith("GMT+") || rawTimeZone.startsWith("UTC+")) {
                // The length of "GMT+" equals that of "UTC+" and of the minus forms. This one
                // substring therefore strips four characters from any of the four prefixes.
                fixedTimeZone = "Etc/GMT-" + rawTimeZone.substring("GMT+".length());
            } else if (rawTimeZone.startsWith("GMT-") || rawTimeZone.startsWith("UTC-")) {
                fixedTimeZone = "Etc/GMT+" + rawTimeZone.substring("GMT-".length());
            }
            if (list.contains(fixedTimeZone)) {
                return fixedTimeZone;
            }
            // The message reports the rewritten name, which differs from the raw input when a
            // prefix matched. It lists every available ID, wrapped by joinWrapped.
            throw FormattedException.create("Invalid translation option '%s': invalid timezone name '%s'.\nValid values are: %s", name, fixedTimeZone, joinWrapped(", ", timeZones));

        }
        return null;
    }

    @NotNull
    public RepositoryLayout buildLayout() throws TranslatorException {
        // The translation root, not the trunk setting, becomes the layout's first constructor
        // argument.
        String trunk = settings.getTranslationRoot();
        String trunkPath = settings.getTrunk();
        List<String> branches = settings.getBranchesList();
        String shelvesPath = settings.getShelves();
        List<String> tags = settings.getTagsList();

        // With no layout option at all, trunk defaults to an empty SVN part bound to
        // refs/heads/master. checkEmptySvnPath accepts this because it is then the only binding.
        if (trunkPath == null && branches.isEmpty() && shelvesPath == null && tags.isEmpty()) {
            trunkPath = ":refs/heads/master";
        }

        // This fails only when trunk is absent while some branches, shelves or tags option is set.
        trunkPath = requireOption(trunkPath, settings.getOptionName(TranslatorSettings.TRUNK_KEY));

        // A shelves value of null yields a null binding. The list conversions return an empty list
        // for an empty input.
        BranchBinding trunkLayout = toLayoutOption(trunkPath, RepositoryLayout.TRUNK);
        List<BranchBinding> branchLayouts = toLayoutOptions(branches, RepositoryLayout.BRANCHES);
        BranchBinding shelfLayout = toLayoutOption(shelvesPath, RepositoryLayout.SHELVES);
        List<BranchBinding> tagLayouts = toLayoutOptions(tags, RepositoryLayout.TAGS);

        List<String> excludeBranches = settings.getExcludeBranches();
        List<String> excludeTags = settings.getExcludeTags();

        // Trunk must not be a wildcard, shelves must be a wildcard, and branches and tags are
        // checked only for pattern syntax.
        validateSvnPathOption(settings.getOptionName(TranslatorSettings.TRUNK_KEY), trunkLayout);
        validateRefOptions(settings.getOptionName(TranslatorSettings.BRANCHES_KEY), branchLayouts);
        validateRefOption(settings.getOptionName(TranslatorSettings.SHELVES_KEY), shelfLayout);
        validateRefOptions(settings.getOptionName(TranslatorSettings.TAGS_KEY), tagLayouts);
        checkEmptySvnPath(trunkLayout, branchLayouts, shelfLayout, tagLayouts);

        checkPatterns(settings.getOptionName(TranslatorSettings.EXCLUDE_BRANCHES_KEY), excludeBranches);
        checkPatterns(settings.getOptionName(TranslatorSettings.EXCLUDE_TAGS_KEY), excludeTags);

        return new RepositoryLayout(trunk, trunkLayout, branchLayouts, shelfLayout, tagLayouts, excludeBranches, excludeTags);
    }

    @SneakyThrows
    private void checkPatterns(@NotNull OptionName name, @NotNull final List<String> excludeBranches) {
        // Null entries are skipped. ':' and ';' are refused before glob parsing, and a
        // PatternException from either check is rethrown with the option name in front of its
        // message.
        try {
            for (String pattern : excludeBranches) {
                if (pattern != null) {
                    if (pattern.contains(":") || pattern.contains(";")) {
                        throw new PatternException("\"" + pattern + "\" pattern should not contain ':' or ';' characters");
                    }
                    GlobPattern.parseAll(pattern);
                }
            }
        } catch (PatternException e) {
            throw TranslatorException.withCause(e, "'%s' option value has unsupported format\n" + e.getMessage(), name.getName());
        }
    }

    @SneakyThrows
    private void checkEmptySvnPath(BranchBinding trunkLayout, List<BranchBinding> branchLayouts, BranchBinding shelfLayout, List<BranchBinding> tagLayouts) {
        // Collects the non-null bindings in the order trunk, branches, shelves, tags; this order
        // is used when listing the offending options.
        List<BranchBinding> layouts = new ArrayList<BranchBinding>();
        if (trunkLayout != null) {
            layouts.add(trunkLayout);
        }
        layouts.addAll(branchLayouts);
        if (shelfLayout != null) {
            layouts.add(shelfLayout);
        }
        layouts.addAll(tagLayouts);

        List<BranchBinding> emptySvnPaths = new ArrayList<BranchBinding>(layouts.size());
        for (BranchBinding layout : layouts) {
            final String svnPath = layout.getSvnPattern();
            // Both "." and "" count as an empty SVN part.
            if (".".equals(svnPath) || "".equals(svnPath)) {
                emptySvnPaths.add(layout);
            }
        }

        if (emptySvnPaths.size() == 0) {
            return;
        }
        if (emptySvnPaths.size() > 1) {
            StringBuilder sb = new StringBuilder();
            sb.append("There are too many layout options with empty SVN part:\n");
            for (BranchBinding blankMapping : emptySvnPaths) {
                sb.append("\n  " + blankMapping);
            }
            sb.append("\n\n");
            sb.append("Only trunk option may have empty SVN part.");
            throw TranslatorException.create(sb.toString());
        }

        if (layouts.size() > 1) {
            StringBuilder sb = new StringBuilder();
            sb.append("There is one layout option with empty SVN part:\n");
            for (BranchBinding blankMapping : emptySvnPaths) {
                sb.append("\n  " + blankMapping);
            }
            sb.append("\n\n");
            sb.append("In this case only trunk option is allowed, please remove layout options with non-empty SVN part:\n");
            for (BranchBinding layoutOption : layouts) {
                if (!emptySvnPaths.contains(layoutOption)) {
                    sb.append("\n  " + layoutOption);
                }
            }
            throw TranslatorException.create(sb.toString());
        }
    }

    @SneakyThrows
    private BranchBinding toLayoutOption(@Nullable String value, @NotNull BranchBinding defaultMapping) {
        if (value == null) {
            return null;
        }
        // Without a colon, the value is taken as the SVN side and paired with the git ref name of
        // the given default binding. With a colon, the whole string is parsed by BranchBinding,
        // and any failure is wrapped as TranslatorException.
        if (value.indexOf(":") < 0) {
            String branchPath = defaultMapping.getGitReference().getName();
            return new BranchBinding(value, branchPath);
        }

        try {
            return new BranchBinding(value);
        } catch (Throwable e) {
            throw TranslatorException.wrap(e);
        }
    }

    private List<BranchBinding> toLayoutOptions(@NotNull List<String> branchOptions, @NotNull BranchBinding defaultMapping) {
        // Duplicates, as judged by BranchBinding equality, collapse to one while configuration
        // order is kept.
        LinkedHashSet<BranchBinding> set = new LinkedHashSet<BranchBinding>(branchOptions.size());
        for (String branchOption : branchOptions) {
            set.add(toLayoutOption(branchOption, defaultMapping));
        }
        return new ArrayList<BranchBinding>(set);
    }

    @SneakyThrows
    public void validateSvnPathOption(@NotNull OptionName opName, @NotNull BranchBinding opValue) {
        // Syntax is checked before the wildcard test, so a malformed value reports the pattern
        // error rather than the format message.
        try {
            opValue.validate();
        } catch (PatternException e) {
            throw invalidOptionError(opName, e);
        }

        if(opValue.isWildcard()) {
            throw formatError(opName);
        }
    }

    @SneakyThrows
    private void validateRefOption(@NotNull OptionName opName, @Nullable BranchBinding opValue) {
        if (opValue == null) {
            return;
        }

        try {
            opValue.validate();
        } catch (PatternException e) {
            throw invalidOptionError(opName, e);
        }

        if (!isWildcardLayout(opValue)) {
            throw wildcardFormatError(opName);
        }
    }

    @SneakyThrows
    private void validateRefOptions(@NotNull OptionName opName, @NotNull List<BranchBinding> opValue) {
        for (BranchBinding layoutOption : opValue) {
            try {
                layoutOption.validate();
            } catch (PatternException e) {
                throw invalidOptionError(opName, e);
            }
        }
    }

    private boolean isWildcardLayout(BranchBinding opValue) throws TranslatorException {
        String rawRefPath;
        try {
            // Any failure while reading the ref name is wrapped, so callers see only
            // TranslatorException.
            rawRefPath = opValue.getGitReference().getName();
        } catch (Throwable e) {
            throw TranslatorException.wrap(e);
        }

        if (!isWildcardPath(rawRefPath)) {
            return false;
        }

        return true;
    }

    private boolean isWildcardPath(@NotNull String rep) {
        final String singleAsterisk = "*";
        // should be at the end
        if (!rep.endsWith("/" + singleAsterisk) && !rep.equals(singleAsterisk)) {
            return false;
        }

        // should not be any other asterisks
        final String withoutAsterisk = rep.substring(0, rep.length() - singleAsterisk.length());
        if (withoutAsterisk.contains(singleAsterisk)) {
            return false;
        }

        return true;
    }

    private TranslatorException formatError(OptionName opName) {
        return TranslatorException.create("Layout option '%s' should have format 'svnPath' or 'svnPath:refs/gitPath'.", opName.getName());
    }

    private TranslatorException wildcardFormatError(OptionName opName) {
        return TranslatorException.create("Layout option '%s' should have format 'svnPath/*' or 'svnPath/*:refs/gitPath/*'.", opName.getName());
    }

    private TranslatorException invalidOptionError(OptionName opName, PatternException e) {
        return TranslatorException.create("Invalid layout option '%s': %s.", opName, e.getMessage());
    }

    @SneakyThrows
    private void validateSvnPaths(@NotNull List<String> includes, @NotNull List<String> excludes) {
        // All includes are added before any exclude, and the first bad pattern stops the check.
        // Its message is reused as the error text.
        final PathFilter p = new PathFilter();
        try {
            for (String include : includes) {
                p.addInclude(include);
            }
        } catch (PatternException e) {
            throw FormattedException.wrap(e, e.getMessage());
        }
        try {
            for (String exclude : excludes) {
                p.addExclude(exclude);
            }
        } catch (PatternException e) {
            throw FormattedException.wrap(e, e.getMessage());
        }
    }

    @NotNull
    private String requireOption(@Nullable String option, @NotNull OptionName name) throws TranslatorException {
        // Only null counts as missing; an empty string is returned as is.
        if (option == null) {
            throw TranslatorException.create("Layout is not specified properly; '%s' option is missing.", name);
        }
        return option;
    }

    @NotNull
    private IdentityResolver wrapFilters(boolean committer, @NotNull IdentityResolver mapping) {
        // Each mapping file wraps the resolver built so far, so the last file is outermost. For
        // files [A, B], the result is B wrapping A wrapping the fallback. With no files, the
        // fallback is returned unchanged.
        List<CredentialHelper> authorsFiles = settings.getAuthorsFiles();
        String fileEncoding = settings.getAuthorsFileEncoding();

        for (CredentialHelper mappingFile : authorsFiles) {
            if (mappingFile.isScript()) {
                // Script mappers get the configured repository directory, or the context's default
                // directory when none is set.
                File storage = settings.getRepositoryDir();
                if (storage == null) {
                    storage = settings.getContext().getDefaultRepositoryDir();
                }
                mapping = new ScriptAuthorsMapper(storage, mappingFile, fileEncoding, mapping);
            } else {
                mapping = new CachedAuthorsMapper(mappingFile.getFile(), fileEncoding, mapping, committer);
            }
        }
        return mapping;
    }
}
