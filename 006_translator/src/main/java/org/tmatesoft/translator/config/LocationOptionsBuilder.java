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

/**
 * Mutable, single-use collector for LocationOptions. The constructor seeds most fields from the
 * LocationOptions defaults. The lists handed to the built object are the same instances this
 * builder holds, so reusing the builder after build() changes options already built.
 */
public class LocationOptionsBuilder {
    private final String serverUrl;

    private String translationRootPath;
    private RepositoryLayout layoutValue;


    private File gitRepositoryDir;
    private IdentityResolver authorMappingValue;
    private boolean processFirstParentFlag;
    private IdentityResolver committerMappingValue;
    private boolean processEolsFlag;


    private String pathEncodingValue;

    private String pathPrefixValue;

    private boolean processExternalsFlag;

    private boolean processIgnoresFlag;

    private boolean processOtherPropertiesFlag;

    private boolean processTagsFlagValue;


    private boolean processRenamesFlag;
    private boolean processRenamesValue;

    private boolean allowBranchReplacementFlag;
    private boolean allowBranchDeletionFlag;


    private CommitFilter branchReplacementPolicy;

    private CommitFilter branchDeletionPolicy;

    private boolean allowForcePushFlag;

    private boolean allowTagReplacementFlag;
    private boolean allowRevisionPropertyFlag;
    private boolean allowUnversionedFlag;
    private boolean allowLockFlag;
    private boolean processTagsLocal;

    private int minimalRevisionValue;
    @NotNull
    private final List<String> ignoreList;

    @NotNull
    private final List<String> includeList;
    @NotNull
    private final List<String> excludeList;


    @Nullable
    private RevisionProperties branchFilterValue;

    @Nullable
    private CommitMessageTemplate committerFilterValue;
    @Nullable
    private CommitMessageTemplate authorFilterValue;

    @NotNull
    private final List<String> javaOptionsList = new ArrayList<String>();

    private int ignoreWidthValue;
    private boolean processLargeFilesFlag;
    private long minimalRevisionLong;
    private int maxFileSizeValue;
    private String lineEndingValue;
    @NotNull
    private List<String> ignorePatternList;
    @Nullable
    private File workingDirectoryValue;

    /**
     * serverUrl becomes the location id and is the only value fixed at construction. Layout,
     * author mapping, committer mapping and path encoding stay null until set, and build() needs
     * them non-null.
     */
    public LocationOptionsBuilder(@NotNull final String serverUrl) {
        this.serverUrl = serverUrl;
        processExternalsFlag = LocationOptions.DEFAULT_PROCESS_EXTERNALS;
        processIgnoresFlag = LocationOptions.DEFAULT_PROCESS_IGNORES;
        processOtherPropertiesFlag = LocationOptions.DEFAULT_PROCESS_OTHER_PROPERTIES;
        processTagsFlagValue = LocationOptions.DEFAULT_PROCESS_TAGS;
        processRenamesFlag = LocationOptions.DEFAULT_PROCESS_RENAMES;
        processRenamesValue = true;
        allowBranchDeletionFlag = LocationOptions.DEFAULT_ALLOW_BRANCH_DELETION;
        branchReplacementPolicy = LocationOptions.DEFAULT_BRANCH_REPLACEMENT_POLICY;
        branchDeletionPolicy = LocationOptions.DEFAULT_BRANCH_DELETION_POLICY;
        // Starts true, the same value as DEFAULT_FOLLOW_FIRST_PARENT.
        processFirstParentFlag = true;
        processEolsFlag = LocationOptions.DEFAULT_PROCESS_EOLS;
        ignoreWidthValue = LocationOptions.DEFAULT_BUFFER_SIZE;
        processLargeFilesFlag = LocationOptions.DEFAULT_PROCESS_LARGE_FILES;
        // -1 marks a minimal revision that was never configured.
        minimalRevisionLong = -1;
        // Set explicitly to false, while DEFAULT_ALLOW_BRANCH_REPLACEMENT is true.
        allowBranchReplacementFlag = false;
        allowRevisionPropertyFlag = LocationOptions.DEFAULT_ALLOW_REVISION_PROPERTY_CHANGE;
        allowUnversionedFlag = LocationOptions.DEFAULT_ALLOW_UNVERSIONED_CHANGE;
        processTagsLocal = false;

        ignoreList = new ArrayList<String>();

        includeList = new ArrayList<String>();
        excludeList = new ArrayList<String>();


        branchFilterValue = null;

        committerFilterValue = null;
        authorFilterValue = null;
        ignorePatternList = new ArrayList<String>();
    }

    public void setAllowBranchReplacementFlag(final boolean value) {
        allowBranchReplacementFlag = value;
    }

    public boolean isAllowBranchReplacementFlag() {
        return allowBranchReplacementFlag;
    }

    public void setProcessTagsLocal(final boolean value) {
        processTagsLocal = value;
    }

    public boolean isProcessTagsLocal() {
        return processTagsLocal;
    }

    public void setMinimalRevisionValue(final int value) {
        minimalRevisionValue = value;
    }

    public int getMinimalRevisionValue() {
        return minimalRevisionValue;
    }

    public List<String> getIgnorePatternList() {
        return ignorePatternList;
    }

    /**
     * Adds the values in iteration order but skips any already present, including repeats within
     * the same collection. For example, [a, b] plus [b, c, c] gives [a, b, c]. Each contains() is
     * a linear scan, so cost grows with list size times input size.
     */
    public void addAllIgnorePatterns(Collection<String> values) {
        for (String value : values) {
            if (!ignorePatternList.contains(value)) {
                ignorePatternList.add(value);
            }
        }
    }

    /**
     * Unlike addAllIgnorePatterns, this keeps duplicates; the list is returned as is.
     */
    public LocationOptionsBuilder addIgnore(final String ignore) {
        ignoreList.add(ignore);
        return this;
    }

    public List<String> getIgnoreList() {
        return ignoreList;
    }

    public LocationOptionsBuilder addInclude(final String include) {
        includeList.add(include);
        return this;
    }

    public List<String> getIncludeList() {
        return includeList;
    }

    public LocationOptionsBuilder addExclude(final String exclude) {
        excludeList.add(exclude);
        return this;
    }

    public List<String> getExcludeList() {
        return excludeList;
    }


    @Nullable
    public RevisionProperties getBranchFilterValue() {
        return branchFilterValue;
    }

    public void setBranchFilterValue(@Nullable final RevisionProperties value) {
        branchFilterValue = value;
    }

    public CommitMessageTemplate getCommitterFilterValue() {
        return committerFilterValue;
    }

    public void setCommitterFilterValue(final CommitMessageTemplate value) {
        committerFilterValue = value;
    }

    public CommitMessageTemplate getAuthorFilterValue() {
        return authorFilterValue;
    }

    public void setAuthorFilterValue(final CommitMessageTemplate value) {
        authorFilterValue = value;
    }


    @Nullable
    public String getRepositoryId() {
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

    /**
     * Options are kept in insertion order and duplicates are allowed. The built LocationOptions
     * compares them order-sensitively.
     */
    public LocationOptionsBuilder addRawOption(@NotNull final String option) {
        javaOptionsList.add(option);
        return this;
    }

    @NotNull
    public List<String> getJavaOptionsList() {
        return javaOptionsList;
    }

    public int getIgnoreWidthValue() {
        return ignoreWidthValue;
    }

    public void setIgnoreWidthValue(final int value) {
        ignoreWidthValue = value;
    }

    public boolean isProcessLargeFilesFlag() {
        return processLargeFilesFlag;
    }

    public void setProcessLargeFilesFlag(final boolean value) {
        processLargeFilesFlag = value;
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
        gitRepositoryDir = value;
        return this;
    }

    @Nullable
    public IdentityResolver getAuthorMappingValue() {
        return authorMappingValue;
    }

    public void setPathEncodingValue(final String value) {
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

    public boolean isProcessFirstParentFlag() {
        return processFirstParentFlag;
    }

    public LocationOptionsBuilder setProcessFirstParentFlag(final boolean value) {
        processFirstParentFlag = value;
        return this;
    }

    public IdentityResolver getCommitterMappingValue() {
        return committerMappingValue;
    }

    public LocationOptionsBuilder setCommitterMappingValue(final IdentityResolver value) {
        committerMappingValue = value;
        return this;
    }

    public boolean isProcessEolsFlag() {
        return processEolsFlag;
    }

    public LocationOptionsBuilder setProcessEolsFlag(final boolean value) {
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

    public boolean isProcessIgnoresFlag() {
        return processIgnoresFlag;
    }

    @NotNull
    public LocationOptionsBuilder setProcessIgnoresFlag(final boolean value) {
        processIgnoresFlag = value;
        return this;
    }

    public boolean isProcessOtherPropertiesFlag() {
        return processOtherPropertiesFlag;
    }

    @NotNull
    public LocationOptionsBuilder setProcessTagsFlagValue(final boolean value) {
        processTagsFlagValue = value;
        return this;
    }


    public boolean isProcessTagsFlagValue() {
        return processTagsFlagValue;
    }

    @NotNull
    public LocationOptionsBuilder setProcessRenamesFlag(final boolean value) {
        processRenamesFlag = value;
        return this;
    }

    public boolean isAllowForcePushFlag() {
        return processRenamesFlag;
    }

    @NotNull
    public LocationOptionsBuilder setProcessOtherPropertiesFlag(final boolean value) {
        processOtherPropertiesFlag = value;
        return this;
    }


    public boolean isAllowRevisionPropertyFlag() {
        return allowRevisionPropertyFlag;
    }

    @NotNull
    public LocationOptionsBuilder setAllowRevisionPropertyFlag(final boolean value) {
        allowRevisionPropertyFlag = value;
        return this;
    }

    public boolean isAllowUnversionedFlag() {
        return allowUnversionedFlag;
    }

    @NotNull
    public LocationOptionsBuilder setAllowUnversionedFlag(final boolean value) {
        allowUnversionedFlag = value;
        return this;
    }

    public boolean isAllowLockFlag() {
        return allowLockFlag;
    }

    public LocationOptionsBuilder setAllowLockFlag(final boolean value) {
        allowLockFlag = value;
        return this;
    }

    public boolean isProcessRenamesFlag() {
        return processRenamesValue;
    }

    @NotNull
    public LocationOptionsBuilder setProcessRenamesValue(final boolean value) {
        processRenamesValue = value;
        return this;
    }

    public int getIgnoreWidth() {
        return maxFileSizeValue;
    }

    public String getLineEnding() {
        return lineEndingValue;
    }

    public void setMaxFileSizeValue(final int value) {
        maxFileSizeValue = value;
    }

    public void setLineEndingValue(final String value) {
        lineEndingValue = value;
    }


    @Nullable
    public File getGitRepositoryDirOrNull() {
        return workingDirectoryValue;
    }

    public LocationOptionsBuilder setWorkingDirectoryValue(@Nullable final File value) {
        workingDirectoryValue = value;
        return this;
    }

    public boolean isAllowTagReplacementFlag() {
        return allowTagReplacementFlag;
    }

    public void setAllowTagReplacementFlag(final boolean value) {
        allowTagReplacementFlag = value;
    }


    public CommitFilter getProcessTagsPolicy() {
        return branchReplacementPolicy;
    }

    public void setProcessTagsPolicy(final CommitFilter value) {
        branchReplacementPolicy = value;
    }

    public CommitFilter getProcessRenamesPolicy() {
        return branchDeletionPolicy;
    }

    public void setProcessRenamesPolicy(final CommitFilter value) {
        branchDeletionPolicy = value;
    }

    public boolean isAllowBranchDeletionFlag() {
        return allowBranchDeletionFlag;
    }

    public void setAllowBranchDeletionFlag(final boolean value) {
        allowBranchDeletionFlag = value;
    }


    public boolean isAllowBranchReplacementPolicy() {
        return allowForcePushFlag;
    }

    public void setAllowBranchReplacementPolicy(final boolean value) {
        allowForcePushFlag = value;
    }

    /**
     * Each call creates a new LocationOptions from the current state. Built instances share this
     * builder's lists, so later add* calls affect all of them.
     */
    @NotNull
    public LocationOptions build() {
        return new LocationOptions(this);
    }

    // The names under which TranslationOptionsFactory sets some values above.

    public LocationOptionsBuilder setAllowForcePushFlag(final boolean value) {
        return setProcessRenamesValue(value);
    }

    public void setSvnCommitMessageValue(@Nullable final CommitMessageTemplate value) {
        setCommitterFilterValue(value);
    }

    // The Subversion URL of the translation section (set by SettingsBuilder when it hands the
    // builder out) and whether the location takes part in translation.

    @Nullable
    private com.miratra.svngitkit.core.fetch.RepositoryLocation svnBaseUrlValue;
    private boolean enabledFlag = true;

    @Nullable
    public com.miratra.svngitkit.core.fetch.RepositoryLocation getSvnBaseUrlValue() {
        return svnBaseUrlValue;
    }

    public LocationOptionsBuilder setSvnBaseUrlValue(@Nullable com.miratra.svngitkit.core.fetch.RepositoryLocation value) {
        svnBaseUrlValue = value;
        return this;
    }

    public boolean isEnabledFlag() {
        return enabledFlag;
    }

    public LocationOptionsBuilder setEnabledFlag(boolean value) {
        enabledFlag = value;
        return this;
    }
}
