/*
 * Holds one translation location's settings as final fields copied from a LocationOptionsBuilder.
 * The package-private constructor reads each builder value once. It passes the location id,
 * layout, both identity resolvers and the path encoding through Log.notNull. Callers read the
 * settings through plain getters and through a second layer of alias getters that forward to those
 * getters under other names, a few of them negated. equals and hashCode work over the same
 * thirteen fields, so options that differ only in other settings, such as include patterns or
 * branch policies, compare equal. List-valued settings are the builder's own list objects, held by
 * reference.
 */
package org.tmatesoft.translator.config;

import java.io.File;
import java.util.List;

import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.hook2.RevisionProperties;
import org.tmatesoft.translator.graph.CommitFilter;
import org.tmatesoft.translator.util.TranslatorException;

public class LocationOptions {

    /**
     * Starting value of the builder's processExternalsFlag, which LocationOptions reads into
     * processExternals.
     */
    public static final boolean DEFAULT_PROCESS_EXTERNALS = false;
    /**
     * Starting value of the builder's translateEolsFlag. That flag becomes processEols, so it also
     * drives isTranslateEol and isTranslateAttributes.
     */
    public static final boolean DEFAULT_TRANSLATE_EOLS = true;
    /**
     * Starting value of the builder's translateRenamesFlag, read into processRenames.
     */
    public static final boolean DEFAULT_TRANSLATE_RENAMES = true;

    /**
     * Starting value of the builder's translateIgnoresFlag. Because it is false, a builder left
     * alone yields isProcessIgnores false and isIgnoreDisabled true.
     */
    public static final boolean DEFAULT_TRANSLATE_IGNORES = false;
    /**
     * Starting value of the builder's translateOtherPropertiesFlag, which also answers
     * isTranslateSvnAttributes.
     */
    public static final boolean DEFAULT_TRANSLATE_OTHER_PROPERTIES = false;

    public static final boolean DEFAULT_FOLLOW_FIRST_PARENT = true;
    /**
     * Starting value of the builder's processEolsFlag. The constructor below reads that flag into
     * processAllBranches, not into processEols.
     */
    public static final boolean DEFAULT_PROCESS_EOLS = false;
    /**
     * Starting value of the builder's optimizeExcludePathFlag.
     */
    public static final boolean DEFAULT_OPTIMIZE_EXCLUDE_PATH = false;

    /**
     * Starting policy of the builder's branchReplacementPolicy, exposed through
     * getAllowBranchReplacement, getReplacementFilter and getReplacementPolicy.
     */
    public static final CommitFilter DEFAULT_BRANCH_REPLACEMENT_POLICY = CommitFilter.REJECT_ALL;

    public static final boolean DEFAULT_ALLOW_BRANCH_REPLACEMENT = true;

    /**
     * Starting policy of the builder's branchDeletionPolicy, exposed through
     * getAllowBranchDeletion, getDeletionFilter and getDeletionPolicy.
     */
    public static final CommitFilter DEFAULT_BRANCH_DELETION_POLICY = CommitFilter.ACCEPT_ALL;

    public static final boolean DEFAULT_ALLOW_BRANCH_DELETION = true;

    /**
     * Starting value of the builder's allowForcePushFlag, returned by isAllowForcePush,
     * isIgnoreNonFastForward and isForcePushAllowed.
     */
    public static final boolean DEFAULT_ALLOW_FORCE_PUSH = true;

    public static final boolean DEFAULT_ALLOW_TAG_REPLACEMENT = true;

    /**
     * Starting value of the builder's createEmptySvnCommitsFlag.
     */
    public static final boolean DEFAULT_CREATE_EMPTY_SVN_COMMITS = true;

    /**
     * Starting value of the builder's createEmptyGitCommitsFlag, also returned by
     * isFetchEmptyCommits.
     */
    public static final boolean DEFAULT_CREATE_EMPTY_GIT_COMMITS = true;


    /**
     * The builder's starting value for logWindowSizeValue.
     */
    public static final int DEFAULT_LOG_WINDOW_SIZE = 8192;
    public static final boolean DEFAULT_PROCESS_ALL_BRANCHES = false;

    /**
     * The URL string the builder was constructed with, reached through getRepositoryId. getName
     * returns it too, and it is part of equals and hashCode.
     */
    @NotNull
    private final String locationId;

    /**
     * Null when the builder's translation root was never set. equals and hashCode treat null as a
     * value of its own; getSvnPath returns the same field.
     */
    @Nullable
    private final String translationRoot;
    @NotNull
    private final RepositoryLayout layout;


    /**
     * Null unless setGitRepositoryDir gave a directory. getGitRepositoryRootOrFail turns that null
     * into a TranslatorException.
     */
    @Nullable
    private final File gitRepositoryRoot;
    @NotNull
    private final IdentityResolver authorMapping;

    private final boolean mapGitCommitter;

    @NotNull
    private final IdentityResolver committerMapping;

    /**
     * Filled from the builder's processEolsFlag, so it is false unless setProcessEolsFlag(true)
     * ran. isCommitterCheckIgnored returns it and isAllowInvalidCommitters returns its negation.
     */
    private final boolean processAllBranches;

    @NotNull
    private final String pathEncoding;
    /**
     * Null unless setPathPrefixValue ran. getRefPrefix returns this field.
     */
    @Nullable
    private final String pathPrefix;
    private final boolean useGlueFetch;

    private final boolean processExternals;
    private final boolean processEols;
    private final boolean processIgnores;
    private final boolean processOtherProperties;
    private final boolean processTags;

    private final boolean processRenames;
    private final boolean followFirstParent;

    /**
     * Holds a CommitFilter rather than a flag. It is CommitFilter.REJECT_ALL unless the builder's
     * policy was replaced.
     */
    private final CommitFilter allowBranchReplacement;

    /**
     * Holds a CommitFilter, CommitFilter.ACCEPT_ALL unless the builder's policy was replaced.
     */
    private final CommitFilter allowBranchDeletion;

    private final boolean allowForcePush;

    private final boolean cleanStaleRefLocks;
    private final boolean useSubGitLock;
    private final boolean createEmptySvnCommits;

    private final boolean createEmptyGitCommits;

    /**
     * Same list object the builder filled through addRawOption. Its contents take part in equals
     * and hashCode.
     */
    @NotNull
    private final List<String> javaOptions;

    /**
     * -1 unless the builder's setter ran. It is compared first in equals and folded into 32 bits
     * in hashCode.
     */
    private final long minimalRevision;

    private final int logWindowSize;

    private final boolean optimizeExcludePath;

    private final boolean keepGitCommitTime;

    /**
     * 0 unless setGcThresholdValue ran, because the builder's constructor never assigns it.
     */
    private final int gcThreshold;

    /**
     * 0 unless setStreamFileThresholdValue ran.
     */
    private final int streamFileThreshold;

    /**
     * Null unless setTimeZoneValue ran.
     */
    private final String timeZone;

    /**
     * Same list object as the builder's ignoreList, so an addIgnore call on that builder after
     * build() also shows here.
     */
    @NotNull
    private final List<String> ignorePatterns;

    /**
     * Include and exclude lists are the builder's own lists too, duplicates kept in the order they
     * were added.
     */
    private final List<String> includePatterns;
    private final List<String> excludePatterns;
    /**
     * The builder's authNameList, free of duplicates when filled only through addAllAuthNames.
     */
    private final List<String> authNames;
    @Nullable
    private final RevisionProperties revisionProperties;

    @Nullable
    private final CommitMessageTemplate svnCommitMessage;
    @Nullable
    private final CommitMessageTemplate gitCommitMessage;
    /**
     * Null unless the builder's setter ran. getWorkingDirectory, getHooksDir and getHooksDirectory
     * all return it.
     */
    private final File workingDirectory;

    /**
     * The Subversion URL of the translation section the location was loaded from; null when the
     * section names none.
     */
    @Nullable
    private final com.miratra.svngitkit.core.fetch.RepositoryLocation svnBaseUrl;
    /**
     * True unless setEnabledFlag(false) was called on the builder.
     */
    private final boolean enabled;

    /**
     * Package-private, so code outside this package gets instances through
     * LocationOptionsBuilder.build(). Every value is read once here, so setter calls made later on
     * the builder do not reach an object already built. The shared lists are the one exception.
     */
    LocationOptions(@NotNull LocationOptionsBuilder builder) {
        svnBaseUrl = builder.getSvnBaseUrlValue();
        enabled = builder.isEnabledFlag();
        // locationId, layout, authorMapping, committerMapping and pathEncoding pass through
        // Log.notNull. Their getters are @NotNull and equals/hashCode dereference several of
        // them directly.
        locationId = readLocationId(builder);
        translationRoot = readTranslationRoot(builder);
        layout = readLayout(builder);

        gitRepositoryRoot = readGitRepositoryRoot(builder);
        authorMapping = readAuthorMapping(builder);
        mapGitCommitter = builder.isMapGitCommitterFlag();
        committerMapping = readCommitterMapping(builder);
        // processAllBranches takes the builder's processEolsFlag, which defaults to false through
        // DEFAULT_PROCESS_EOLS. isProcessAllBranches and the two committer-check aliases at the
        // end of the class all depend on this value.
        processAllBranches = builder.isProcessEolsFlag();
        pathEncoding = readPathEncoding(builder);
        pathPrefix = readPathPrefix(builder);
        processExternals = readProcessExternals(builder);
        // processEols comes from translateEolsFlag (default true), which is a different builder
        // flag from the one read into processAllBranches above.
        processEols = readProcessEols(builder);
        processIgnores = readProcessIgnores(builder);
        processOtherProperties = readProcessOtherProperties(builder);
        processTags = readProcessTags(builder);
        processRenames = readProcessRenames(builder);
        // The builder's constructor never assigns followFirstParentFlag, so this is false unless
        // setFollowFirstParentFlag ran.
        followFirstParent = builder.isFollowFirstParentFlag();
        allowBranchReplacement = builder.getBranchReplacementPolicy();
        allowBranchDeletion = builder.getBranchDeletionPolicy();
        allowForcePush = builder.isAllowForcePushFlag();
        cleanStaleRefLocks = builder.isCleanStaleRefLocksFlag();
        // The list is taken by reference, not copied.
        javaOptions = readJavaOptions(builder);
        logWindowSize = builder.getLogWindowSizeValue();
        optimizeExcludePath = builder.isOptimizeExcludePathFlag();
        // Stays -1 when the builder's setter never ran.
        minimalRevision = readMinimalRevision(builder);
        streamFileThreshold = builder.getStreamFileThresholdValue();

        // May be null, and neither this class nor the builder checks it.
        timeZone = builder.getTimeZoneValue();
        useGlueFetch = readUseGlueFetch(builder);
        keepGitCommitTime = readKeepGitCommitTime(builder);

        gcThreshold = readGcThreshold(builder);
        ignorePatterns = readIgnorePatterns(builder);
        includePatterns = readIncludePatterns(builder);
        excludePatterns = readExcludePatterns(builder);
        createEmptySvnCommits = readCreateEmptySvnCommits(builder);
        createEmptyGitCommits = readCreateEmptyGitCommits(builder);
        useSubGitLock = readUseSubGitLock(builder);
        // Taken by reference, like the pattern lists above.
        authNames = builder.getAuthNameList();

        revisionProperties = readRevisionProperties(builder);
        svnCommitMessage = builder.getSvnCommitMessageValue();
        gitCommitMessage = builder.getGitCommitMessageValue();
        workingDirectory = readWorkingDirectory(builder);

    }

    /**
     * Returns the builder's minimal revision as a long.
     */
    private long readMinimalRevision(@NotNull final LocationOptionsBuilder builder) {
        return builder.getMinimalRevisionLong();
    }

    @NotNull
    private List<String> readJavaOptions(@NotNull final LocationOptionsBuilder builder) {
        return builder.getJavaOptionsList();
    }


    @NotNull
    private String readLocationId(@NotNull LocationOptionsBuilder builder) {
        // The id is the builder's serverUrl constructor argument, since getRepositoryId returns
        // that field.
        return Log.notNull(builder.getRepositoryId());
    }

    @Nullable
    private String readTranslationRoot(@NotNull final LocationOptionsBuilder builder) {
        // Passed through without a null check, so the field may stay null.
        return builder.getTranslationRootPath();
    }

    @Nullable
    private File readGitRepositoryRoot(@NotNull final LocationOptionsBuilder builder) {
        // Null when setGitRepositoryDir was never called or was called with null.
        return builder.getGitRepositoryDir();
    }

    @NotNull
    private RepositoryLayout readLayout(@NotNull final LocationOptionsBuilder builder) {
        return Log.notNull(builder.getLayoutValue());
    }

    @NotNull
    private IdentityResolver readAuthorMapping(@NotNull final LocationOptionsBuilder builder) {
        return Log.notNull(builder.getAuthorMappingValue());
    }

    @NotNull
    private IdentityResolver readCommitterMapping(@NotNull final LocationOptionsBuilder builder) {
        return Log.notNull(builder.getCommitterMappingValue());
    }

    private String readPathEncoding(final LocationOptionsBuilder builder) {
        // The builder assigns no path encoding on its own, so the value comes only from
        // setPathEncodingValue.
        return Log.notNull(builder.getPathEncodingValue());
    }

    private String readPathPrefix(final LocationOptionsBuilder builder) {
        return builder.getPathPrefixValue();
    }

    private boolean readProcessExternals(@NotNull final LocationOptionsBuilder builder) {
        return builder.isProcessExternalsFlag();
    }

    private boolean readProcessEols(@NotNull final LocationOptionsBuilder builder) {
        // Reads translateEolsFlag, not the builder's processEolsFlag.
        return builder.isTranslateEolsFlag();
    }

    private boolean readProcessIgnores(@NotNull final LocationOptionsBuilder builder) {
        return builder.isTranslateIgnoresFlag();
    }

    private boolean readProcessOtherProperties(@NotNull final LocationOptionsBuilder builder) {
        return builder.isTranslateOtherPropertiesFlag();
    }

    private boolean readProcessTags(@NotNull final LocationOptionsBuilder builder) {
        // The builder starts this flag at true, so tags are processed unless it is turned off.
        return builder.isTranslateTagsFlag();
    }

    private boolean readProcessRenames(@NotNull final LocationOptionsBuilder builder) {
        return builder.isTranslateRenamesFlag();
    }

    private boolean readUseGlueFetch(@NotNull final LocationOptionsBuilder builder) {
        return builder.isUseGlueFetchFlag();
    }

    private boolean readCreateEmptySvnCommits(@NotNull final LocationOptionsBuilder builder) {
        return builder.isCreateEmptySvnCommitsFlag();
    }

    private boolean readCreateEmptyGitCommits(@NotNull final LocationOptionsBuilder builder) {
        return builder.isCreateEmptyGitCommitsFlag();
    }

    private boolean readUseSubGitLock(@NotNull final LocationOptionsBuilder builder) {
        return builder.isUseSubGitLockFlag();
    }

    private boolean readKeepGitCommitTime(@NotNull final LocationOptionsBuilder builder) {
        return builder.isKeepGitCommitTimeFlag();
    }

    private int readGcThreshold(@NotNull final LocationOptionsBuilder builder) {
        return builder.getGcThresholdValue();
    }

    private List<String> readIgnorePatterns(@NotNull final LocationOptionsBuilder builder) {
        // Returns the builder's live list, not a copy.
        return builder.getIgnoreList();

    }

    private List<String> readIncludePatterns(@NotNull final LocationOptionsBuilder builder) {
        return builder.getIncludeList();
    }

    private List<String> readExcludePatterns(@NotNull final LocationOptionsBuilder builder) {
        return builder.getExcludeList();
    }

    private File readWorkingDirectory(@NotNull final LocationOptionsBuilder builder) {
        return builder.getWorkingDirectoryValue();
    }

    private RevisionProperties readRevisionProperties(@NotNull final LocationOptionsBuilder builder) {
        return builder.getRevisionPropertiesValue();
    }

    public List<String> getAuthNames() {
        // Deduplicated in first-seen order when the builder filled it through addAllAuthNames.
        return authNames;
    }

    public int getStreamFileThreshold() {
        // 0 when the builder's threshold was never set.
        return streamFileThreshold;
    }

    public String getTimeZone() {
        return timeZone;
    }


    @NotNull
    public String getLocationId() {
        return locationId;
    }


    @NotNull
    public List<String> getJavaOptions() {
        return javaOptions;
    }

    public long getMinimalRevision() {
        // -1 when no minimal revision was given to the builder.
        return minimalRevision;
    }

    public int getLogWindowSize() {
        // DEFAULT_LOG_WINDOW_SIZE (8192) unless the builder's value was changed.
        return logWindowSize;
    }

    public boolean isOptimizeExcludePath() {
        return optimizeExcludePath;
    }

    @Nullable
    public String getTranslationRoot() {
        return translationRoot;
    }

    @NotNull
    public RepositoryLayout getLayout() {
        return layout;
    }

    @Nullable
    public File getGitRepositoryRoot() {
        return gitRepositoryRoot;
    }

    @NotNull
    public File getGitRepositoryRootOrFail() throws TranslatorException {
        // Used by callers that need a Git repository. A null root becomes a TranslatorException
        // with a configuration message instead of a null return.
        if (gitRepositoryRoot == null) {
            throw TranslatorException.create("Path to Git repository is not specified in configuration file");
        }
        return gitRepositoryRoot;
    }

    @NotNull
    public IdentityResolver getAuthorMapping() {
        return authorMapping;
    }

    public boolean isMapGitCommitter() {
        return mapGitCommitter;
    }

    @NotNull
    public IdentityResolver getCommitterMapping() {
        return committerMapping;
    }

    public boolean isProcessAllBranches() {
        // Holds the builder's processEolsFlag value (see the constructor).
        return processAllBranches;
    }

    @NotNull
    public String getPathEncoding() {
        return pathEncoding;
    }

    @Nullable
    public String getPathPrefix() {
        return pathPrefix;
    }

    public boolean isProcessExternals() {
        return processExternals;
    }

    public boolean isProcessEols() {
        return processEols;
    }

    public boolean isProcessIgnores() {
        return processIgnores;
    }

    public boolean isProcessOtherProperties() {
        return processOtherProperties;
    }

    public boolean isProcessTags() {
        return processTags;
    }

    public boolean isProcessRenames() {
        return processRenames;
    }

    public boolean isFollowFirstParent() {
        return followFirstParent;
    }

    public CommitFilter getAllowBranchReplacement() {
        // Callers get the policy object itself, REJECT_ALL by default.
        return allowBranchReplacement;
    }

    public CommitFilter getAllowBranchDeletion() {
        // Returns the policy object itself, ACCEPT_ALL by default.
        return allowBranchDeletion;
    }

    public boolean isAllowForcePush() {
        return allowForcePush;
    }

    public boolean isCleanStaleRefLocks() {
        return cleanStaleRefLocks;
    }

    public boolean isUseGlueFetch() {
        return useGlueFetch;
    }

    public boolean isKeepGitCommitTime() {
        return keepGitCommitTime;
    }

    public int getGcThreshold() {
        // 0 unless the builder's threshold was set.
        return gcThreshold;
    }

    @NotNull
    public List<String> getIgnorePatterns() {
        // The builder's own list, never null because the builder creates it in its constructor.
        return ignorePatterns;
    }

    @NotNull
    public List<String> getIncludePatterns() {
        return includePatterns;
    }

    @NotNull
    public List<String> getExcludePatterns() {
        return excludePatterns;
    }

    public boolean isUseSubGitLock() {
        return useSubGitLock;
    }

    public boolean isCreateEmptySvnCommits() {
        return createEmptySvnCommits;
    }

    public boolean isCreateEmptyGitCommits() {
        return createEmptyGitCommits;
    }

    @Nullable
    public RevisionProperties getRevisionProperties() {
        return revisionProperties;
    }

    @Nullable
    public CommitMessageTemplate getSvnCommitMessage() {
        return svnCommitMessage;
    }

    @Nullable
    public CommitMessageTemplate getGitCommitMessage() {
        return gitCommitMessage;
    }

    public File getWorkingDirectory() {
        // Null unless the builder's working directory was set.
        return workingDirectory;
    }

    /**
     * Compares thirteen fields: the minimal revision, five process flags, the author mapping, the
     * Git root, the Java options, the layout, the location id, the path encoding and the
     * translation root. Settings outside that set, such as processRenames, the committer mapping,
     * the branch policies or the pattern lists, do not change the result.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass() rather than instanceof keeps equals symmetric, because an instance of a
        // subclass never equals a plain LocationOptions.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        LocationOptions other = (LocationOptions) obj;

        // Primitive fields are checked first, and the first mismatch returns false.
        if (minimalRevision != other.minimalRevision) {
            return false;
        }

        if (processEols != other.processEols) {
            return false;
        }
        if (processExternals != other.processExternals) {
            return false;
        }
        if (processIgnores != other.processIgnores) {
            return false;
        }
        if (processOtherProperties != other.processOtherProperties) {
            return false;
        }
        if (processTags != other.processTags) {
            return false;
        }
        if (!authorMapping.equals(other.authorMapping)) {
            return false;
        }
        if (!org.eclipse.jgit.util.a.a(gitRepositoryRoot, other.gitRepositoryRoot)) {
            return false;
        }
        // javaOptions is the builder's final list created at its declaration, so this call never
        // runs on null.
        if (!javaOptions.equals(other.javaOptions)) {
            return false;
        }
        if (!layout.equals(other.layout)) {
            return false;
        }
        if (!locationId.equals(other.locationId)) {
            return false;
        }
        if (!pathEncoding.equals(other.pathEncoding)) {
            return false;
        }
        // Two null roots match, while a null and a non-null root do not.
        if (translationRoot != null ? !translationRoot.equals(other.translationRoot) : other.translationRoot != null) {
            return false;
        }

        return true;
    }

    /**
     * Mixes the same thirteen fields equals compares, so equal options hash equally. Each step
     * multiplies the running result by 31 and adds the next field's hash, with booleans adding 1
     * or 0 and null references adding 0.
     */
    @Override
    public int hashCode() {
        int result = locationId.hashCode();
        result = 31 * result + (translationRoot != null ? translationRoot.hashCode() : 0);
        result = 31 * result + layout.hashCode();
        result = 31 * result + (gitRepositoryRoot != null ? gitRepositoryRoot.hashCode() : 0);
        result = 31 * result + authorMapping.hashCode();
        result = 31 * result + pathEncoding.hashCode();
        result = 31 * result + (processExternals ? 1 : 0);
        result = 31 * result + (processEols ? 1 : 0);
        result = 31 * result + (processIgnores ? 1 : 0);
        result = 31 * result + (processOtherProperties ? 1 : 0);
        result = 31 * result + (processTags ? 1 : 0);
        result = 31 * result + javaOptions.hashCode();
        // Folds the 64-bit revision into 32 bits the way Long.hashCode does. For the default -1,
        // -1 ^ (-1 >>> 32) is 0xFFFFFFFF00000000, whose int cast adds 0.
        result = 31 * result + (int) (minimalRevision ^ (minimalRevision >>> 32));
        return result;
    }

    /**
     * Covers the identity fields, the process and translate flags, both branch policies, force
     * push, the Java options and the minimal revision. The committer mapping, patterns,
     * thresholds, templates and directories are not printed.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("LocationOptions");
        sb.append("[locationId='").append(locationId).append('\'');
        sb.append(", translationRoot='").append(translationRoot).append('\'');
        sb.append(", layout=").append(layout);
        sb.append(", gitRepositoryRoot=").append(gitRepositoryRoot);

        sb.append(", authorMapping=").append(authorMapping);

        sb.append(", pathEncoding='").append(pathEncoding).append('\'');
        sb.append(", processExternals=").append(processExternals);
        sb.append(", processEols=").append(processEols);
        sb.append(", processIgnores=").append(processIgnores);
        sb.append(", processOtherProperties=").append(processOtherProperties);
        sb.append(", processTags=").append(processTags);
        sb.append(", processRenames=").append(processRenames);
        sb.append(", followFirstParent=").append(followFirstParent);
        sb.append(", allowBranchReplacement=").append(allowBranchReplacement);
        sb.append(", allowBranchDeletion=").append(allowBranchDeletion);
        sb.append(", allowForcePush=").append(allowForcePush);
        sb.append(", javaOptions=").append(javaOptions);
        sb.append(", minimalRevision=").append(minimalRevision);
        sb.append(']');
        return sb.toString();
    }

    @Nullable
    public com.miratra.svngitkit.core.fetch.RepositoryLocation getSvnBaseUrl() {
        // Null when the translation section names no Subversion URL.
        return svnBaseUrl;
    }

    public boolean isEnabled() {
        // The builder's enabledFlag starts true, so options are enabled unless it was cleared.
        return enabled;
    }

    // The options under the names the 002 translator (repository.SyncLocation, config) calls.

    @NotNull
    public RepositoryLayout getLayoutModel() {
        return getLayout();
    }

    public CommitFilter getReplacementFilter() {
        // Same policy object as getAllowBranchReplacement, REJECT_ALL by default.
        return getAllowBranchReplacement();
    }

    public CommitFilter getDeletionFilter() {
        return getAllowBranchDeletion();
    }

    public boolean isIgnoreNonFastForward() {
        // Returns allowForcePush unchanged, true by default through DEFAULT_ALLOW_FORCE_PUSH.
        return isAllowForcePush();
    }

    @Nullable
    public File gitRepositoryRoot() {
        return getGitRepositoryRoot();
    }

    public String getPathEncodingName() {
        return getPathEncoding();
    }

    public List<String> getIgnoredPatterns() {
        return getIgnorePatterns();
    }

    public boolean isIgnoreDisabled() {
        // A negation: with DEFAULT_TRANSLATE_IGNORES false, an untouched builder gives
        // processIgnores false, so this returns true.
        return !isProcessIgnores();
    }

    public IdentityResolver getIdentityEngine() {
        // Returns the author mapping, not the committer mapping.
        return getAuthorMapping();
    }

    /**
     * The [hooks] directory of this location (002 callers' name for getWorkingDirectory()).
     */
    public File getHooksDir() {
        // Null unless the builder's working directory was set.
        return getWorkingDirectory();
    }

    // The options under the names 006 hook2.TranslationLocation calls (each over the field that
    // holds the same setting).

    @NotNull
    public String getName() {
        return getLocationId();
    }

    /**
     * The Subversion path of the location below the repository root (the translation root).
     */
    @Nullable
    public String getSvnPath() {
        return getTranslationRoot();
    }

    public CommitFilter getReplacementPolicy() {
        // Same value as getReplacementFilter; two alias names lead to one field.
        return getAllowBranchReplacement();
    }

    public CommitFilter getDeletionPolicy() {
        return getAllowBranchDeletion();
    }

    public boolean isForcePushAllowed() {
        // Same value as isIgnoreNonFastForward and isAllowForcePush.
        return isAllowForcePush();
    }

    @NotNull
    public IdentityResolver getCommitterResolver() {
        // Committer mapping, distinct from the author mapping that getIdentityEngine and
        // getAuthorsResolver return.
        return getCommitterMapping();
    }

    @NotNull
    public IdentityResolver getAuthorsResolver() {
        return getAuthorMapping();
    }

    /**
     * The ref whitespace replacement; null when ref names are used as they are.
     */
    @Nullable
    public String getRefPrefix() {
        return getPathPrefix();
    }

    @NotNull
    public List<String> getExcludedPaths() {
        // The builder's exclude list, duplicates kept.
        return getExcludePatterns();
    }

    @NotNull
    public List<String> getIncludedPaths() {
        return getIncludePatterns();
    }

    public boolean isTranslateEol() {
        // Reads processEols, which the builder fills from translateEolsFlag (default true).
        return isProcessEols();
    }

    public boolean isTranslateIgnores() {
        return isProcessIgnores();
    }

    /**
     * .gitattributes carries the translated eol settings.
     */
    public boolean isTranslateAttributes() {
        return isProcessEols();
    }

    /**
     * .gitsvnattributes carries the other translated properties.
     */
    public boolean isTranslateSvnAttributes() {
        return isProcessOtherProperties();
    }

    /**
     * The createEmptyGitCommits setting (same as isCreateEmptyGitCommits()).
     */
    public boolean isFetchEmptyCommits() {
        // Defaults to true through DEFAULT_CREATE_EMPTY_GIT_COMMITS.
        return isCreateEmptyGitCommits();
    }

    /**
     * The template of the Git commit messages of fetched revisions (gitCommitMessage).
     */
    @Nullable
    public CommitMessageTemplate getCommitMessageTemplate() {
        return getGitCommitMessage();
    }

    /**
     * The template of the Subversion commit messages of pushed commits (svnCommitMessage).
     */
    @Nullable
    public CommitMessageTemplate getMessageTemplate() {
        return getSvnCommitMessage();
    }

    /**
     * The hooks directory of this location (the name TranslationLocation, RebuildTask and
     * RepositorySync call).
     */
    @Nullable
    public File getHooksDirectory() {
        // Null when the builder never set a working directory.
        return getHooksDir();
    }

    /**
     * Whether pushed commits whose Git author has no authors mapping are let through: the
     * opposite of rejectUnmappedGitAuthor, which the builder keeps in this location's
     * all-branches flag.
     */
    public boolean isAllowInvalidCommitters() {
        // Always the opposite of isCommitterCheckIgnored, since both read processAllBranches. With
        // the builder's default false, this returns true.
        return !isProcessAllBranches();
    }

    /**
     * The Git repository of this location (002 callers' name for getGitRepositoryRoot()).
     */
    public File getGitDirectory() {
        return getGitRepositoryRoot();
    }

    // TranslationLocation's push and fetch options (p006g), each over the field the builder fills
    // from the setting named (see TranslationOptionsFactory and LocationOptionsBuilder).

    /**
     * Whether pushed commits are checked for an authors mapping of their Git author
     * (rejectUnmappedGitAuthor, kept in this location's all-branches flag): TranslationLocation
     * then puts the author mapping check in front of the committer limit check.
     */
    public boolean isCommitterCheckIgnored() {
        // Returns processAllBranches itself, false unless the builder's processEolsFlag was set.
        return isProcessAllBranches();
    }

    /**
     * The revision properties pushed revisions get (revisionProperties), in the form the push
     * engine takes; null when the setting was not read.
     */
    @Nullable
    public org.tmatesoft.translator.repository.RevisionPropertyMapping getMetadataFormat() {
        // The getter is read twice, but it returns a final field, so the null test still covers
        // the toPropertyMapping call.
        return getRevisionProperties() == null ? null : getRevisionProperties().toPropertyMapping();
    }
}
