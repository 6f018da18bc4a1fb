/*
 * Collects one location's settings through setters, many of which return the builder for chaining,
 * and build() turns them into a LocationOptions that reads each value back through this class's
 * getters. The constructor seeds the translation flags, mostly from LocationOptions' DEFAULT_
 * constants, and creates the pattern and auth-name lists. Fields it leaves alone keep Java's
 * defaults (null, false, 0) until a setter runs. The lists are handed to LocationOptions as the
 * same objects, so entries added after build() appear in every instance already built from this
 * builder.
 */
package org.tmatesoft.translator.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.miratra.svngitkit.core.internal.authors.IdentityResolver;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.hook2.RevisionProperties;
import org.tmatesoft.translator.graph.CommitFilter;

public class LocationOptionsBuilder {
    /**
     * Returned by getRepositoryId and stored by LocationOptions as the location id, which takes
     * part in equals and hashCode.
     */
    private final String serverUrl;

    /**
     * Null until setTranslationRootPath runs.
     */
    private String translationRootPath;
    /**
     * Null until setLayoutValue runs; the value reaches Log.notNull in LocationOptions.
     */
    private RepositoryLayout layoutValue;


    private File gitRepositoryDir;
    private IdentityResolver authorMappingValue;
    private boolean mapGitCommitterFlag;
    private IdentityResolver committerMappingValue;
    /**
     * LocationOptions reads this flag into processAllBranches. translateEolsFlag below is the one
     * that feeds processEols.
     */
    private boolean processEolsFlag;


    /**
     * Null until setPathEncodingValue runs; build() hands the value to Log.notNull.
     */
    private String pathEncodingValue;

    private String pathPrefixValue;

    private boolean processExternalsFlag;

    private boolean translateEolsFlag;

    private boolean translateRenamesFlag;

    private boolean translateIgnoresFlag;


    private boolean translateOtherPropertiesFlag;
    private boolean translateTagsFlag;

    private boolean useGlueFetchFlag;
    private boolean allowForcePushFlag;


    /**
     * Starts as LocationOptions.DEFAULT_BRANCH_REPLACEMENT_POLICY (REJECT_ALL).
     */
    private CommitFilter branchReplacementPolicy;

    /**
     * Starts as LocationOptions.DEFAULT_BRANCH_DELETION_POLICY (ACCEPT_ALL).
     */
    private CommitFilter branchDeletionPolicy;

    private boolean cleanStaleRefLocksFlag;

    /**
     * The constructor does not assign this flag, so it starts false. useSubGitLockFlag and
     * cleanStaleRefLocksFlag start false the same way.
     */
    private boolean followFirstParentFlag;
    private boolean createEmptySvnCommitsFlag;
    private boolean createEmptyGitCommitsFlag;
    private boolean useSubGitLockFlag;
    private boolean keepGitCommitTimeFlag;

    /**
     * 0 until setGcThresholdValue runs.
     */
    private int gcThresholdValue;
    @NotNull
    private final List<String> ignoreList;

    @NotNull
    private final List<String> includeList;
    @NotNull
    private final List<String> excludeList;


    @Nullable
    private RevisionProperties revisionPropertiesValue;

    @Nullable
    private CommitMessageTemplate svnCommitMessageValue;
    @Nullable
    private CommitMessageTemplate gitCommitMessageValue;

    /**
     * Created at its declaration and final, so getJavaOptionsList never returns null.
     */
    @NotNull
    private final List<String> javaOptionsList = new ArrayList<String>();

    private int logWindowSizeValue;
    private boolean optimizeExcludePathFlag;
    /**
     * Set to -1 by the constructor and passed to LocationOptions unchanged.
     */
    private long minimalRevisionLong;
    private int streamFileThresholdValue;
    private String timeZoneValue;
    /**
     * Only assigned in the constructor. addAllAuthNames keeps it free of duplicates.
     */
    @NotNull
    private List<String> authNameList;
    @Nullable
    private File workingDirectoryValue;

    public LocationOptionsBuilder(@NotNull final String serverUrl) {
        this.serverUrl = serverUrl;
        processExternalsFlag = LocationOptions.DEFAULT_PROCESS_EXTERNALS;
        translateEolsFlag = LocationOptions.DEFAULT_TRANSLATE_EOLS;
        translateRenamesFlag = LocationOptions.DEFAULT_TRANSLATE_RENAMES;
        translateIgnoresFlag = LocationOptions.DEFAULT_TRANSLATE_IGNORES;
        translateOtherPropertiesFlag = LocationOptions.DEFAULT_TRANSLATE_OTHER_PROPERTIES;
        // A literal: no DEFAULT_ constant exists for tags, so this line alone sets that default.
        translateTagsFlag = true;
        allowForcePushFlag = LocationOptions.DEFAULT_ALLOW_FORCE_PUSH;
        branchReplacementPolicy = LocationOptions.DEFAULT_BRANCH_REPLACEMENT_POLICY;
        branchDeletionPolicy = LocationOptions.DEFAULT_BRANCH_DELETION_POLICY;
        // Starts true, the default of the mapGitCommitter setting.
        mapGitCommitterFlag = true;
        processEolsFlag = LocationOptions.DEFAULT_PROCESS_EOLS;
        logWindowSizeValue = LocationOptions.DEFAULT_LOG_WINDOW_SIZE;
        optimizeExcludePathFlag = LocationOptions.DEFAULT_OPTIMIZE_EXCLUDE_PATH;
        // The value getMinimalRevision returns when setMinimalRevisionLong is never called.
        minimalRevisionLong = -1;
        // Starts false, the default of the useGlueFetch setting.
        useGlueFetchFlag = false;
        createEmptySvnCommitsFlag = LocationOptions.DEFAULT_CREATE_EMPTY_SVN_COMMITS;
        createEmptyGitCommitsFlag = LocationOptions.DEFAULT_CREATE_EMPTY_GIT_COMMITS;
        // Starts false, as does useGlueFetchFlag above; both are literals rather than DEFAULT_
        // constants.
        keepGitCommitTimeFlag = false;

        ignoreList = new ArrayList<String>();

        includeList = new ArrayList<String>();
        excludeList = new ArrayList<String>();


        // These explicit nulls repeat Java's defaults, so the three values are null until their
        // setters run.
        revisionPropertiesValue = null;

        svnCommitMessageValue = null;
        gitCommitMessageValue = null;
        authNameList = new ArrayList<String>();
    }

    public void setUseGlueFetchFlag(final boolean value) {
        useGlueFetchFlag = value;
    }

    public boolean isUseGlueFetchFlag() {
        return useGlueFetchFlag;
    }

    public void setKeepGitCommitTimeFlag(final boolean value) {
        keepGitCommitTimeFlag = value;
    }

    public boolean isKeepGitCommitTimeFlag() {
        return keepGitCommitTimeFlag;
    }

    public void setGcThresholdValue(final int value) {
        gcThresholdValue = value;
    }

    public int getGcThresholdValue() {
        return gcThresholdValue;
    }

    public List<String> getAuthNameList() {
        return authNameList;
    }

    /**
     * Appends each value not already present, keeping first-seen order. A duplicate inside values
     * is also skipped, because its earlier copy was already added: [a] plus [a, b, b] gives [a,
     * b]. Each contains call scans the whole list. A null collection throws NullPointerException
     * from the loop.
     */
    public void addAllAuthNames(Collection<String> values) {
        for (String value : values) {
            if (!authNameList.contains(value)) {
                authNameList.add(value);
            }
        }
    }

    /**
     * Unlike addAllAuthNames, this keeps duplicates; the list is returned as is.
     */
    public LocationOptionsBuilder addIgnore(final String ignore) {
        ignoreList.add(ignore);
        return this;
    }

    public List<String> getIgnoreList() {
        return ignoreList;
    }

    public LocationOptionsBuilder addInclude(final String include) {
        // Appends even if the pattern is already in the list, then returns this for chaining.
        includeList.add(include);
        return this;
    }

    public List<String> getIncludeList() {
        return includeList;
    }

    public LocationOptionsBuilder addExclude(final String exclude) {
        // Same as addInclude: duplicates kept, builder returned.
        excludeList.add(exclude);
        return this;
    }

    public List<String> getExcludeList() {
        return excludeList;
    }


    @Nullable
    public RevisionProperties getRevisionPropertiesValue() {
        return revisionPropertiesValue;
    }

    public void setRevisionPropertiesValue(@Nullable final RevisionProperties value) {
        // A null value leaves LocationOptions.getMetadataFormat returning null.
        revisionPropertiesValue = value;
    }

    public CommitMessageTemplate getSvnCommitMessageValue() {
        return svnCommitMessageValue;
    }

    public void setSvnCommitMessageValue(@Nullable final CommitMessageTemplate value) {
        svnCommitMessageValue = value;
    }

    public CommitMessageTemplate getGitCommitMessageValue() {
        return gitCommitMessageValue;
    }

    public void setGitCommitMessageValue(final CommitMessageTemplate value) {
        gitCommitMessageValue = value;
    }


    @Nullable
    public String getRepositoryId() {
        // The serverUrl given to the constructor, which becomes LocationOptions' location id.
        return serverUrl;
    }


    @Nullable
    public String getTranslationRootPath() {
        return translationRootPath;
    }

    @NotNull
    public LocationOptionsBuilder setTranslationRootPath(@Nullable final String value) {
        translationRootPath = value;
        return this;
    }

    @Nullable
    public RepositoryLayout getLayoutValue() {
        return layoutValue;
    }

    @NotNull
    public LocationOptionsBuilder setLayoutValue(@NotNull final RepositoryLayout value) {
        layoutValue = value;
        return this;
    }

    public LocationOptionsBuilder addRawOption(@NotNull final String option) {
        // Appends the option as given, duplicates included. The resulting list is compared and
        // hashed by LocationOptions.
        javaOptionsList.add(option);
        return this;
    }

    @NotNull
    public List<String> getJavaOptionsList() {
        return javaOptionsList;
    }

    public int getLogWindowSizeValue() {
        return logWindowSizeValue;
    }

    public void setLogWindowSizeValue(final int value) {
        // Replaces the 8192 set from DEFAULT_LOG_WINDOW_SIZE.
        logWindowSizeValue = value;
    }

    public boolean isOptimizeExcludePathFlag() {
        return optimizeExcludePathFlag;
    }

    public void setOptimizeExcludePathFlag(final boolean value) {
        optimizeExcludePathFlag = value;
    }

    public void setMinimalRevisionLong(final long value) {
        minimalRevisionLong = value;
    }

    public long getMinimalRevisionLong() {
        return minimalRevisionLong;
    }

    @Nullable
    public File getGitRepositoryDir() {
        return gitRepositoryDir;
    }

    @NotNull
    public LocationOptionsBuilder setGitRepositoryDir(final File value) {
        // Accepts null, which leaves getGitRepositoryRootOrFail throwing.
        gitRepositoryDir = value;
        return this;
    }

    @Nullable
    public IdentityResolver getAuthorMappingValue() {
        return authorMappingValue;
    }

    public void setPathEncodingValue(final String value) {
        // Returns void, unlike the chaining setters.
        pathEncodingValue = value;
    }

    public String getPathEncodingValue() {
        return pathEncodingValue;
    }

    public String getPathPrefixValue() {
        return pathPrefixValue;
    }

    public void setPathPrefixValue(final String value) {
        pathPrefixValue = value;
    }

    @NotNull
    public LocationOptionsBuilder setAuthorMappingValue(@NotNull IdentityResolver value) {
        authorMappingValue = value;
        return this;
    }

    public boolean isMapGitCommitterFlag() {
        return mapGitCommitterFlag;
    }

    public LocationOptionsBuilder setMapGitCommitterFlag(final boolean value) {
        mapGitCommitterFlag = value;
        return this;
    }

    public IdentityResolver getCommitterMappingValue() {
        return committerMappingValue;
    }

    public LocationOptionsBuilder setCommitterMappingValue(final IdentityResolver value) {
        // Carries no annotation; a null here reaches Log.notNull when build() runs.
        committerMappingValue = value;
        return this;
    }

    public boolean isProcessEolsFlag() {
        return processEolsFlag;
    }

    public LocationOptionsBuilder setProcessEolsFlag(final boolean value) {
        // Sets the value LocationOptions returns from isProcessAllBranches and
        // isCommitterCheckIgnored, and negates in isAllowInvalidCommitters.
        processEolsFlag = value;
        return this;
    }


    public boolean isProcessExternalsFlag() {
        return processExternalsFlag;
    }

    @NotNull
    public LocationOptionsBuilder setProcessExternalsFlag(final boolean value) {
        processExternalsFlag = value;
        return this;
    }

    public boolean isTranslateEolsFlag() {
        return translateEolsFlag;
    }

    @NotNull
    public LocationOptionsBuilder setTranslateEolsFlag(final boolean value) {
        // Controls LocationOptions.processEols, and with it isTranslateEol and
        // isTranslateAttributes.
        translateEolsFlag = value;
        return this;
    }

    public boolean isTranslateRenamesFlag() {
        return translateRenamesFlag;
    }

    @NotNull
    public LocationOptionsBuilder setTranslateIgnoresFlag(final boolean value) {
        // True makes LocationOptions.isIgnoreDisabled return false.
        translateIgnoresFlag = value;
        return this;
    }


    public boolean isTranslateIgnoresFlag() {
        return translateIgnoresFlag;
    }

    @NotNull
    public LocationOptionsBuilder setTranslateOtherPropertiesFlag(final boolean value) {
        translateOtherPropertiesFlag = value;
        return this;
    }

    public boolean isTranslateOtherPropertiesFlag() {
        return translateOtherPropertiesFlag;
    }

    @NotNull
    public LocationOptionsBuilder setTranslateRenamesFlag(final boolean value) {
        translateRenamesFlag = value;
        return this;
    }


    public boolean isCreateEmptySvnCommitsFlag() {
        return createEmptySvnCommitsFlag;
    }

    @NotNull
    public LocationOptionsBuilder setCreateEmptySvnCommitsFlag(final boolean value) {
        createEmptySvnCommitsFlag = value;
        return this;
    }

    public boolean isCreateEmptyGitCommitsFlag() {
        return createEmptyGitCommitsFlag;
    }

    @NotNull
    public LocationOptionsBuilder setCreateEmptyGitCommitsFlag(final boolean value) {
        createEmptyGitCommitsFlag = value;
        return this;
    }

    public boolean isUseSubGitLockFlag() {
        return useSubGitLockFlag;
    }

    public LocationOptionsBuilder setUseSubGitLockFlag(final boolean value) {
        useSubGitLockFlag = value;
        return this;
    }

    public boolean isTranslateTagsFlag() {
        return translateTagsFlag;
    }

    @NotNull
    public LocationOptionsBuilder setTranslateTagsFlag(final boolean value) {
        // False switches off the tags flag, which starts true in the constructor.
        translateTagsFlag = value;
        return this;
    }

    public int getStreamFileThresholdValue() {
        return streamFileThresholdValue;
    }

    public String getTimeZoneValue() {
        return timeZoneValue;
    }

    public void setStreamFileThresholdValue(final int value) {
        // Returns void, so a chain of setters cannot end with this one.
        streamFileThresholdValue = value;
    }

    public void setTimeZoneValue(final String value) {
        timeZoneValue = value;
    }


    @Nullable
    public File getWorkingDirectoryValue() {
        return workingDirectoryValue;
    }

    public LocationOptionsBuilder setWorkingDirectoryValue(@Nullable final File value) {
        // Null is allowed and gives LocationOptions a null working directory.
        workingDirectoryValue = value;
        return this;
    }

    public boolean isFollowFirstParentFlag() {
        return followFirstParentFlag;
    }

    public void setFollowFirstParentFlag(final boolean value) {
        // The only way this flag becomes true, since the constructor leaves it false.
        followFirstParentFlag = value;
    }


    public CommitFilter getBranchReplacementPolicy() {
        return branchReplacementPolicy;
    }

    public void setBranchReplacementPolicy(final CommitFilter value) {
        // Replaces the REJECT_ALL policy set in the constructor; there is no null check.
        branchReplacementPolicy = value;
    }

    public CommitFilter getBranchDeletionPolicy() {
        return branchDeletionPolicy;
    }

    public void setBranchDeletionPolicy(final CommitFilter value) {
        // Replaces the ACCEPT_ALL policy set in the constructor.
        branchDeletionPolicy = value;
    }

    public boolean isAllowForcePushFlag() {
        return allowForcePushFlag;
    }

    public void setAllowForcePushFlag(final boolean value) {
        allowForcePushFlag = value;
    }


    public boolean isCleanStaleRefLocksFlag() {
        return cleanStaleRefLocksFlag;
    }

    public void setCleanStaleRefLocksFlag(final boolean value) {
        cleanStaleRefLocksFlag = value;
    }

    @NotNull
    public LocationOptions build() {
        // Each call makes a new LocationOptions from the current values. Two calls give two
        // objects that share the same list instances.
        return new LocationOptions(this);
    }

    // The Subversion URL of the translation section (set by SettingsBuilder when it hands the
    // builder out) and whether the location takes part in translation.

    @Nullable
    private com.miratra.svngitkit.core.fetch.RepositoryLocation svnBaseUrlValue;
    /**
     * Initialized at its declaration, which Java runs before the constructor body, so every new
     * builder starts enabled.
     */
    private boolean enabledFlag = true;

    @Nullable
    public com.miratra.svngitkit.core.fetch.RepositoryLocation getSvnBaseUrlValue() {
        return svnBaseUrlValue;
    }

    public LocationOptionsBuilder setSvnBaseUrlValue(@Nullable com.miratra.svngitkit.core.fetch.RepositoryLocation value) {
        // Null is allowed and gives LocationOptions.getSvnBaseUrl a null result.
        svnBaseUrlValue = value;
        return this;
    }

    public boolean isEnabledFlag() {
        return enabledFlag;
    }

    public LocationOptionsBuilder setEnabledFlag(boolean value) {
        // False makes the built options' isEnabled return false.
        enabledFlag = value;
        return this;
    }
}
