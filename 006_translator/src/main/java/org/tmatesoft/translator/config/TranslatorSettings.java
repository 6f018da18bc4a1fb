/*
 * Maps named options of one configuration section to typed getters and setters over the
 * ProjectContext returned by getSection(), and keeps no state of its own. Each accessor first
 * turns a fixed OptionName into the name it actually reads or writes, through applyTo,
 * applySubsection or withSubsection(getSubsectionName()), and then reads or writes that name. Many
 * getters look up two levels: they use the subsection-qualified name when it holds a value and
 * otherwise fall back to the plain or scoped name, with the same default on both paths. Most
 * setters for those flags write the subsection-qualified name, so a set value wins over the
 * fallback on the next read. Several numeric setters remove the key for a sentinel such as -1,
 * which makes the matching getter return its built-in default.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.internal.GitSvnRepository;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook2.RevisionProperties;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Every read and write goes through getSection(), so two instances over the same ProjectContext
 * and names see each other's changes at once.
 */
public class TranslatorSettings extends ConfigSection2 {

    public static final String MASTER_REF = "refs/heads/master";
    public static final String ALL_BRANCHES_REF = "refs/heads/*";
    public static final String ALL_TAGS_REF = "refs/tags/*";
    public static final String ALL_SHELVES_REF = "refs/shelves/*";

    /**
     * Each mapping is a path pattern and a ref pattern joined by a colon; for example
     * TRUNK_MAPPING is "trunk:refs/heads/master". resetRefMappings writes these four strings into
     * the trunk, branches, tags and shelves keys.
     */
    public static final String TRUNK_MAPPING = "trunk:" + MASTER_REF;
    public static final String BRANCHES_MAPPING = "branches/*:" + ALL_BRANCHES_REF;
    public static final String TAGS_MAPPING = "tags/*:" + ALL_TAGS_REF;
    public static final String SHELVES_MAPPING = "shelves/*:" + ALL_SHELVES_REF;

    /**
     * These keys are created under DUMMY_SECTION, and in the code here each one is passed through
     * applyTo, applySubsection or withSubsection before it reaches getSection().
     */
    private static final OptionName URL_KEY = OptionName.create(DUMMY_SECTION, "url");
    private static final OptionName AUTH_KEY = OptionName.create(DUMMY_SECTION, "auth");
    private static final OptionName REPOSITORY_KEY = OptionName.create(DUMMY_SECTION, "repository");
    private static final OptionName TRANSLATION_ROOT_KEY = OptionName.create(DUMMY_SECTION, "translationRoot");
    private static final OptionName AUTHORS_FILE_KEY = OptionName.create(DUMMY_SECTION, "authorsFile");
    private static final OptionName AUTHORS_FILE_ENCODING_KEY = OptionName.create(DUMMY_SECTION, "authorsFileEncoding");
    private static final OptionName MAP_GIT_COMMITTER_KEY = OptionName.create(DUMMY_SECTION, "mapGitCommitter");
    private static final OptionName REJECT_UNMAPPED_GIT_AUTHOR_KEY = OptionName.create(DUMMY_SECTION, "rejectUnmappedGitAuthor");
    private static final OptionName PATH_ENCODING_KEY = OptionName.create(DUMMY_SECTION, "pathEncoding");
    public static final OptionName REF_WHITESPACE_REPLACEMENT_KEY = OptionName.create(DUMMY_SECTION, "refWhitespaceReplacement");
    public static final OptionName TRUNK_KEY = OptionName.create(DUMMY_SECTION, "trunk");
    public static final OptionName BRANCHES_KEY = OptionName.create(DUMMY_SECTION, "branches");
    public static final OptionName TAGS_KEY = OptionName.create(DUMMY_SECTION, "tags");
    public static final OptionName SHELVES_KEY = OptionName.create(DUMMY_SECTION, "shelves");
    public static final OptionName EXCLUDE_BRANCHES_KEY = OptionName.create(DUMMY_SECTION, "excludeBranches");
    public static final OptionName EXCLUDE_TAGS_KEY = OptionName.create(DUMMY_SECTION, "excludeTags");
    public static final OptionName MINIMAL_REVISION_KEY = OptionName.create(DUMMY_SECTION, "minimalRevision");
    public static final OptionName LOG_WINDOW_SIZE_KEY = OptionName.create(DUMMY_SECTION, "logWindowSize");
    public static final OptionName FETCH_INTERVAL_KEY = OptionName.create(DUMMY_SECTION, "fetchInterval");
    public static final OptionName CONNECT_TIMEOUT_KEY = OptionName.create(DUMMY_SECTION, "connectTimeout");
    public static final OptionName READ_TIMEOUT_KEY = OptionName.create(DUMMY_SECTION, "readTimeout");
    public static final OptionName HTTP_SPOOLING_KEY = OptionName.create(DUMMY_SECTION, "httpSpooling");
    public static final OptionName TRIGGER_SVN_POST_RECEIVE_KEY = OptionName.create(DUMMY_SECTION, "triggerSvnPostReceive");
    public static final OptionName TRIGGER_GIT_GC_KEY = OptionName.create(DUMMY_SECTION, "triggerGitGC");
    public static final OptionName STREAM_FILE_THRESHOLD_KEY = OptionName.create(DUMMY_SECTION, "streamFileThreshold");
    public static final OptionName KEEP_GIT_COMMIT_TIME_KEY = OptionName.create(DUMMY_SECTION, "keepGitCommitTime");
    public static final OptionName SKIP_KEY = OptionName.create(DUMMY_SECTION, "skip");
    public static final OptionName INCLUDE_PATH_KEY = OptionName.create(DUMMY_SECTION, "includePath");
    public static final OptionName EXCLUDE_PATH_KEY = OptionName.create(DUMMY_SECTION, "excludePath");
    public static final OptionName REVISION_PROPERTIES_KEY = OptionName.create(DUMMY_SECTION, "revisionProperties");
    public static final OptionName SVN_COMMIT_MESSAGE_KEY = OptionName.create(DUMMY_SECTION, "svnCommitMessage");
    public static final OptionName GIT_COMMIT_MESSAGE_KEY = OptionName.create(DUMMY_SECTION, "gitCommitMessage");

    /**
     * The branch replacement, deletion, force-push, lock-cleanup and lock keys are read with the
     * subsection-qualified name first and the scoped name second.
     */
    public static final OptionName ALLOW_BRANCH_REPLACEMENT_KEY = OptionName.create(DUMMY_SECTION, "allowBranchReplacement");
    public static final OptionName ALLOW_REPLACEMENT_BRANCHES_KEY = OptionName.create(DUMMY_SECTION, "allowReplacementBranches");
    public static final OptionName ALLOW_BRANCH_DELETION_KEY = OptionName.create(DUMMY_SECTION, "allowBranchDeletion");
    public static final OptionName ALLOW_DELETION_BRANCHES_KEY = OptionName.create(DUMMY_SECTION, "allowDeletionBranches");
    public static final OptionName ALLOW_FORCE_PUSH_KEY = OptionName.create(DUMMY_SECTION, "allowForcePush");
    public static final OptionName CLEAN_STALE_REF_LOCKS_KEY = OptionName.create(DUMMY_SECTION, "cleanStaleRefLocks");
    public static final OptionName USE_SUBGIT_LOCK_KEY = OptionName.create(DUMMY_SECTION, "useSubGitLock");
    public static final OptionName OPTIMIZE_EXCLUDE_PATH_KEY = OptionName.create(DUMMY_SECTION, "optimizeExcludePath");

    public static final String STD_VALUE = "std";
    /**
     * getFetchInterval compares these two values without regard to case, so "No" and "INFINITY"
     * also match.
     */
    public static final String NO_VALUE = "no";
    public static final String INFINITY_VALUE = "infinity";

    /**
     * Passes every argument unchanged to ConfigSection2; subhandle may be null.
     */
    public TranslatorSettings(@NotNull ProjectContext menuContext, @NotNull OptionValue section, @NotNull OptionValue subsection, @Nullable String subhandle) {
        super(menuContext, section, subsection, subhandle);
    }

    public File getConfigFile() {
        // Reports the file behind the shared section, not a file of this subsection alone.
        return getSection().getConfigFile();
    }

    /**
     * The configured url values as written, for comparing with a url given on the command line.
     */
    @NotNull
    public List<String> getUrls() {
        // Returns every stored url value as raw text, while getUrl reads one value and parses it
        // into a RepositoryLocation.
        return getSection().getValues(applyTo(URL_KEY));
    }

    public void setUrl(RepositoryLocation url) {
        getSection().setLocation(applyTo(URL_KEY), url);
    }

    /**
     * Returns null when the url key is unset. A PatternException from parsing is wrapped in a
     * TranslatorException, and the outer catch passes that exception and any other Throwable to
     * rethrow, which throws it again unchanged.
     */
    public RepositoryLocation getUrl() {
        try {
            String urlStr = getSection().getValue(applyTo(URL_KEY));

            if (urlStr != null) {
                try {
                    return RepositoryLocation.fromDecodedString(urlStr);
                } catch (PatternException e) {
                    throw TranslatorException.wrap(e);
                }
            } else {
                return null;
            }
        } catch (Throwable thrown) {
            // rethrow throws itself, so the outer throw only gives the compiler a statement that
            // ends the method.
            throw rethrow(thrown);
        }
    }

    public void setTranslationRoot(String translationRoot) {
        getSection().setValue(applyTo(TRANSLATION_ROOT_KEY), translationRoot);
    }

    @NotNull
    public String getTranslationRoot() {
        // The empty-string default means an unset translation root reads as "" and never as null.
        return getSection().getValue(applyTo(TRANSLATION_ROOT_KEY), "");
    }

    @Nullable
    public File getRepositoryDir() {
        return getSection().getFile(applyTo(REPOSITORY_KEY), false);
    }

    @Nullable
    public String getTrunk() {
        // Returns a single value of a key that can hold several; getBranchesList returns all
        // values of the same branches key.
        return getSection().getValue(applyTo(TRUNK_KEY));
    }

    @Nullable
    public String getBranches() {
        return getSection().getValue(applyTo(BRANCHES_KEY));
    }

    @NotNull
    public List<String> getBranchesList() {
        // Reads the same BRANCHES_KEY as getBranches but returns every value, which suits several
        // branch mappings written by setBranches.
        return getSection().getValues(applyTo(BRANCHES_KEY));
    }

    @Nullable
    public String getTags() {
        return getSection().getValue(applyTo(TAGS_KEY));
    }

    @NotNull
    public List<String> getTagsList() {
        return getSection().getValues(applyTo(TAGS_KEY));
    }

    @Nullable
    public String getShelves() {
        return getSection().getValue(applyTo(SHELVES_KEY));
    }

    @NotNull
    public List<String> getExcludeBranches() {
        // An empty list means no exclusions are configured.
        return getSection().getValues(applyTo(EXCLUDE_BRANCHES_KEY));
    }

    @NotNull
    public List<String> getExcludeTags() {
        return getSection().getValues(applyTo(EXCLUDE_TAGS_KEY));
    }

    /**
     * A null value is ignored, so nothing is added and no empty entry is written.
     */
    public void addExcludeBranch(String value) {
        if (value != null) {
            getSection().addValue(applyTo(EXCLUDE_BRANCHES_KEY), value);
        }
    }

    /**
     * Appends to the scoped excludePath values that getExcludePaths returns; a null value is
     * skipped.
     */
    public void addExcludePath(String value) {
        if (value != null) {
            getSection().addValue(applyTo(EXCLUDE_PATH_KEY), value);
        }
    }

    @NotNull
    public RevisionProperties getRevisionProperties() {
        // The raw string is passed to RevisionProperties.parse even when the key is unset, so
        // parse receives null in that case.
        return RevisionProperties.parse(getSection().getValue(applyTo(REVISION_PROPERTIES_KEY)));
    }

    @Nullable
    public CommitMessageTemplate getSvnCommitMessage() {
        final String templateStr = getSection().getValue(applyTo(SVN_COMMIT_MESSAGE_KEY));
        // Returns null when unset; otherwise the template text is parsed again on every call, with
        // no caching.
        return templateStr == null ? null : CommitMessageTemplate.parse(templateStr);
    }

    @Nullable
    public CommitMessageTemplate getGitCommitMessage() {
        final String templateStr = getSection().getValue(applyTo(GIT_COMMIT_MESSAGE_KEY));
        // Same handling as getSvnCommitMessage, but for the separate gitCommitMessage key.
        return templateStr == null ? null : CommitMessageTemplate.parse(templateStr);
    }

    @NotNull
    public String getPathEncoding() {
        // The null default is passed on purpose. A non-null default here would hide the subsection
        // fallback below. Lookup order is: scoped key, then subsection key, then
        // GitSvnRepository.systemEncoding.
        String encoding = getSection().getValue(applyTo(PATH_ENCODING_KEY), (String)null);

        if (encoding == null) {
            encoding = getSection().getValue(applySubsection(PATH_ENCODING_KEY), GitSvnRepository.systemEncoding);
        }

        return encoding;
    }

    @Nullable
    public String getRefWhitespaceReplacement() {
        // Passes an explicit null default, so an unset key yields null and callers must handle
        // that case.
        return getSection().getValue(applyTo(REF_WHITESPACE_REPLACEMENT_KEY), (String)null);
    }

    public boolean hasJvmOptions() {
        // Checks only the subsection-qualified launcher options name; a value stored under any
        // other name does not count here.
        return getSection().getValue(OptionName.launcherJavaOptions.withSubsection(getSubsectionName())) != null;
    }

    @NotNull
    public List<String> getJvmOptions() {
        return getSection().getValueList(OptionName.launcherJavaOptions.withSubsection(getSubsectionName()));
    }

    public File getGitDir() {
        // Uses the subsection-qualified GIT_DIR name without applyTo, the same name that setGitDir
        // writes.
        return getSection().getDirectory(OptionName.GIT_DIR.withSubsection(getSubsectionName()));
    }

    public long getMinimalRevision() {
        // A result of -1 means no minimal revision is set. setMinimalRevision removes the key for
        // any value of 0 or below, so a value it stores is positive.
        return getSection().getLong(applyTo(MINIMAL_REVISION_KEY), -1L);
    }

    public int getLogWindowSize() {
        // Falls back to 8192 when the key is unset.
        return getSection().getInt(applyTo(LOG_WINDOW_SIZE_KEY), 8192);
    }

    public boolean isOptimizeExcludePath() {
        // Defaults to false, so path exclusion stays unoptimized unless the key says otherwise.
        return getSection().getBoolean(applyTo(OPTIMIZE_EXCLUDE_PATH_KEY), false);
    }

    public long getFetchInterval() {
        // The raw text is read first so that the two words can be matched before any numeric
        // parse. For example, "no" gives 0, "infinity" gives -1, "120" gives 120, and an unset key
        // gives 60.
        String intervalStr = getSection().getValue(applyTo(FETCH_INTERVAL_KEY));

        if (NO_VALUE.equalsIgnoreCase(intervalStr)) {
            return 0;
        } else if (INFINITY_VALUE.equalsIgnoreCase(intervalStr)) {
            return -1;
        } else {
            return getSection().getLong(applyTo(FETCH_INTERVAL_KEY), 60L);
        }
    }

    public long getConnectTimeout() {
        // Defaults to 300 when unset; setConnectTimeout(-1) removes the key and brings this
        // default back.
        return getSection().getLong(applyTo(CONNECT_TIMEOUT_KEY), 300L);
    }

    public long getReadTimeout() {
        // Defaults to 600 when unset, with the same -1 removal rule in setReadTimeout.
        return getSection().getLong(applyTo(READ_TIMEOUT_KEY), 600L);
    }

    @NotNull
    public List<CredentialHelper> getAuthorsFiles() {
        // Mappings from the scoped key come first and those from the subsection key are appended
        // after them. Duplicates are kept, and the list returned for the scoped key is the one
        // that grows.
        List<CredentialHelper> topLevelMappings = getSection().getAuthorMappings(applyTo(AUTHORS_FILE_KEY));
        List<CredentialHelper> subsectionMappings = getSection().getAuthorMappings(applySubsection(AUTHORS_FILE_KEY));

        topLevelMappings.addAll(subsectionMappings);

        return topLevelMappings;
    }

    @Nullable
    public String getAuthorsFileEncoding() {
        // Uses the same scoped-then-subsection order as getPathEncoding but has no system
        // fallback, so it returns null when neither key is set.
        String encoding = getSection().getValue(applyTo(AUTHORS_FILE_ENCODING_KEY));

        if (encoding == null) {
            encoding = getSection().getValue(applySubsection(AUTHORS_FILE_ENCODING_KEY));
        }

        return encoding;
    }

    public void addAuthorsFile(String value) {
        // Adds to the scoped key only. Unlike addExcludeBranch there is no null check, so a null
        // value reaches addValue.
        getSection().addValue(applyTo(AUTHORS_FILE_KEY), value);
    }

    public void setPathEncoding(String pathEncoding) {
        getSection().setValue(applyTo(PATH_ENCODING_KEY), pathEncoding);
    }

    /**
     * Tells an unset key apart from an explicit one, which isMapGitCommitter cannot do because it
     * defaults to true.
     */
    public boolean hasMapGitCommitter() {
        return getSection().getValue(applyTo(MAP_GIT_COMMITTER_KEY)) != null;
    }

    public boolean isMapGitCommitter() {
        return getSection().getBoolean(applyTo(MAP_GIT_COMMITTER_KEY), true);
    }

    public void setMapGitCommitter(boolean mapGitCommitter) {
        getSection().setBoolean(applyTo(MAP_GIT_COMMITTER_KEY), mapGitCommitter);
    }

    /**
     * Shows whether the flag was written at all, since isRejectUnmappedGitAuthor reads false for
     * both unset and explicit false.
     */
    public boolean hasRejectUnmappedGitAuthor() {
        return getSection().getValue(applyTo(REJECT_UNMAPPED_GIT_AUTHOR_KEY)) != null;
    }

    public boolean isRejectUnmappedGitAuthor() {
        return getSection().getBoolean(applyTo(REJECT_UNMAPPED_GIT_AUTHOR_KEY), false);
    }

    public void setRejectUnmappedGitAuthor(boolean rejectUnmappedGitAuthor) {
        getSection().setBoolean(applyTo(REJECT_UNMAPPED_GIT_AUTHOR_KEY), rejectUnmappedGitAuthor);
    }

    public void setGitDir(File gitDir) {
        // Writes the subsection-qualified GIT_DIR name, the same name that getGitDir reads.
        getSection().setValue(OptionName.GIT_DIR.withSubsection(getSubsectionName()), gitDir);
    }

    /**
     * Converts platform separators to '/': on a system whose separator is '\\', "C:\\repos\\a" is
     * stored as "C:/repos/a". Where the separator is already '/', the replace changes nothing, and
     * null is passed on as it is.
     */
    public void setRepository(String repo) {
        if (repo != null) {
            repo = repo.replace(File.separatorChar, '/');
        }

        getSection().setValue(applyTo(REPOSITORY_KEY), repo);
    }

    public void setTrunk(String trunk) {
        getSection().setValue(applyTo(TRUNK_KEY), trunk);
    }

    public void setBranch(String branch) {
        // Writes one value to the same key that setBranches fills with a list.
        getSection().setValue(applyTo(BRANCHES_KEY), branch);
    }

    public void setBranches(List<String> branches) {
        getSection().setValues(applyTo(BRANCHES_KEY), branches);
    }

    public void setTag(String tag) {
        getSection().setValue(applyTo(TAGS_KEY), tag);
    }

    public void setTags(List<String> tags) {
        getSection().setValues(applyTo(TAGS_KEY), tags);
    }

    public void setShelf(String shelf) {
        getSection().setValue(applyTo(SHELVES_KEY), shelf);
    }

    public void setShelves(List<String> shelves) {
        getSection().setValues(applyTo(SHELVES_KEY), shelves);
    }

    /**
     * A subsection value, if present, wins outright; for example, subsection false with global
     * true gives false. Only when the subsection has no value is the unqualified propExternals
     * read, and both paths default to false.
     */
    public boolean isTranslateExternals() {
        if (getSection().getValue(OptionName.propExternals.withSubsection(getSubsectionName())) != null) {
            return getSection().getBoolean(OptionName.propExternals.withSubsection(getSubsectionName()), false);
        } else {
            return getSection().getBoolean(OptionName.propExternals, false);
        }
    }

    public boolean isTranslateEols() {
        // The two-level lookup is the same as for externals, but both paths default to true.
        if (getSection().getValue(OptionName.propEols.withSubsection(getSubsectionName())) != null) {
            return getSection().getBoolean(OptionName.propEols.withSubsection(getSubsectionName()), true);
        } else {
            return getSection().getBoolean(OptionName.propEols, true);
        }
    }

    public boolean isTranslateIgnores() {
        // Two-level lookup with a default of true on both paths.
        if (getSection().getValue(OptionName.propIgnores.withSubsection(getSubsectionName())) != null) {
            return getSection().getBoolean(OptionName.propIgnores.withSubsection(getSubsectionName()), true);
        } else {
            return getSection().getBoolean(OptionName.propIgnores, true);
        }
    }

    public boolean isTranslateOtherProperties() {
        // Two-level lookup with a default of false on both paths.
        if (getSection().getValue(OptionName.propOtherProperties.withSubsection(getSubsectionName())) != null) {
            return getSection().getBoolean(OptionName.propOtherProperties.withSubsection(getSubsectionName()), false);
        } else {
            return getSection().getBoolean(OptionName.propOtherProperties, false);
        }
    }

    public boolean isTranslateTags() {
        // Two-level lookup with a default of false on both paths.
        if (getSection().getValue(OptionName.propTags.withSubsection(getSubsectionName())) != null) {
            return getSection().getBoolean(OptionName.propTags.withSubsection(getSubsectionName()), false);
        } else {
            return getSection().getBoolean(OptionName.propTags, false);
        }
    }

    public boolean isTranslateRenames() {
        // Two-level lookup with a default of true on both paths.
        if (getSection().getValue(OptionName.propRenames.withSubsection(getSubsectionName())) != null) {
            return getSection().getBoolean(OptionName.propRenames.withSubsection(getSubsectionName()), true);
        } else {
            return getSection().getBoolean(OptionName.propRenames, true);
        }
    }

    public boolean isFollowFirstParent() {
        // Two-level lookup with a default of false; setFollowFirstParent writes the subsection
        // name, so its value wins on the next read.
        if (getSection().getValue(OptionName.propFollowFirstParent.withSubsection(getSubsectionName())) != null) {
            return getSection().getBoolean(OptionName.propFollowFirstParent.withSubsection(getSubsectionName()), false);
        } else {
            return getSection().getBoolean(OptionName.propFollowFirstParent, false);
        }
    }

    public void setFollowFirstParent(boolean followFirstParent) {
        getSection().setBoolean(OptionName.propFollowFirstParent.withSubsection(getSubsectionName()), followFirstParent);
    }

    public boolean isAllowBranchReplacement() {
        // Looks for a value under the subsection-qualified, scoped name before falling back to the
        // scoped name. Both paths default to false, so replacement is refused unless it is set.
        if (getSection().getValue(applyTo(ALLOW_BRANCH_REPLACEMENT_KEY.withSubsection(getSubsectionName()))) != null) {
            return getSection().getBoolean(applyTo(ALLOW_BRANCH_REPLACEMENT_KEY.withSubsection(getSubsectionName())), false);
        } else {
            return getSection().getBoolean(applyTo(ALLOW_BRANCH_REPLACEMENT_KEY), false);
        }
    }

    public void setAllowBranchReplacement(boolean allowBranchReplacement) {
        getSection().setBoolean(applyTo(ALLOW_BRANCH_REPLACEMENT_KEY.withSubsection(getSubsectionName())), allowBranchReplacement);
    }

    public List<String> getReplacementBranches() {
        // An empty subsection list falls through to the scoped list, so a subsection cannot
        // override a non-empty scoped list with an empty one.
        List<String> replacementList = getSection().getValues(applyTo(ALLOW_REPLACEMENT_BRANCHES_KEY).withSubsection(getSubsectionName()));

        if (!replacementList.isEmpty()) {
            return replacementList;
        }

        return getSection().getValues(applyTo(ALLOW_REPLACEMENT_BRANCHES_KEY));
    }

    public boolean isAllowBranchDeletion() {
        // Same two-level lookup as branch replacement, but both paths default to true.
        if (getSection().getValue(applyTo(ALLOW_BRANCH_DELETION_KEY.withSubsection(getSubsectionName()))) != null) {
            return getSection().getBoolean(applyTo(ALLOW_BRANCH_DELETION_KEY.withSubsection(getSubsectionName())), true);
        } else {
            return getSection().getBoolean(applyTo(ALLOW_BRANCH_DELETION_KEY), true);
        }
    }

    public void setAllowBranchDeletion(boolean allowBranchDeletion) {
        getSection().setBoolean(applyTo(ALLOW_BRANCH_DELETION_KEY.withSubsection(getSubsectionName())), allowBranchDeletion);
    }

    public List<String> getDeletionBranches() {
        // Returns the subsection list when it is non-empty and the scoped list otherwise, the same
        // rule as getReplacementBranches.
        List<String> deletionList = getSection().getValues(applyTo(ALLOW_DELETION_BRANCHES_KEY).withSubsection(getSubsectionName()));

        if (!deletionList.isEmpty()) {
            return deletionList;
        }

        return getSection().getValues(applyTo(ALLOW_DELETION_BRANCHES_KEY));
    }

    public boolean isAllowForcePush() {
        // Two-level lookup with a default of true on both paths.
        if (getSection().getValue(applyTo(ALLOW_FORCE_PUSH_KEY.withSubsection(getSubsectionName()))) != null) {
            return getSection().getBoolean(applyTo(ALLOW_FORCE_PUSH_KEY.withSubsection(getSubsectionName())), true);
        } else {
            return getSection().getBoolean(applyTo(ALLOW_FORCE_PUSH_KEY), true);
        }
    }

    public void setAllowForcePush(boolean allowForcePush) {
        getSection().setBoolean(applyTo(ALLOW_FORCE_PUSH_KEY.withSubsection(getSubsectionName())), allowForcePush);
    }

    public boolean isCleanStaleRefLocks() {
        // Two-level lookup with a default of true on both paths.
        if (getSection().getValue(applyTo(CLEAN_STALE_REF_LOCKS_KEY.withSubsection(getSubsectionName()))) != null) {
            return getSection().getBoolean(applyTo(CLEAN_STALE_REF_LOCKS_KEY.withSubsection(getSubsectionName())), true);
        } else {
            return getSection().getBoolean(applyTo(CLEAN_STALE_REF_LOCKS_KEY), true);
        }
    }

    public void setCleanStaleRefLocks(boolean cleanStaleRefLocks) {
        getSection().setBoolean(applyTo(CLEAN_STALE_REF_LOCKS_KEY.withSubsection(getSubsectionName())), cleanStaleRefLocks);
    }

    public boolean isUseSubGitLock() {
        // Two-level lookup with a default of true on both paths.
        if (getSection().getValue(applyTo(USE_SUBGIT_LOCK_KEY.withSubsection(getSubsectionName()))) != null) {
            return getSection().getBoolean(applyTo(USE_SUBGIT_LOCK_KEY.withSubsection(getSubsectionName())), true);
        } else {
            return getSection().getBoolean(applyTo(USE_SUBGIT_LOCK_KEY), true);
        }
    }

    public void setUseSubGitLock(boolean useSubGitLock) {
        getSection().setBoolean(applyTo(USE_SUBGIT_LOCK_KEY).withSubsection(getSubsectionName()), useSubGitLock);
    }

    public void setTranslateExternals(boolean translateExternals) {
        getSection().setBoolean(OptionName.propExternals.withSubsection(getSubsectionName()), translateExternals);
    }

    public void setTranslateEols(boolean translateEols) {
        getSection().setBoolean(OptionName.propEols.withSubsection(getSubsectionName()), translateEols);
    }

    public void setTranslateIgnores(boolean translateIgnores) {
        getSection().setBoolean(OptionName.propIgnores.withSubsection(getSubsectionName()), translateIgnores);
    }

    public void setTranslateOtherProperties(boolean translateOtherProperties) {
        getSection().setBoolean(OptionName.propOtherProperties.withSubsection(getSubsectionName()), translateOtherProperties);
    }

    public void setTranslateTags(boolean translateTags) {
        getSection().setBoolean(OptionName.propTags.withSubsection(getSubsectionName()), translateTags);
    }

    public void setUseGlueFetch(boolean useGlueFetch) {
        // Writes the plain propUseGlueFetch name with no subsection, so the setting is shared by
        // every section read through the same context.
        getSection().setBoolean(OptionName.propUseGlueFetch, useGlueFetch);
    }

    public boolean isUseGlueFetch() {
        // Reads only the plain name and defaults to false, with no subsection lookup.
        return getSection().getBoolean(OptionName.propUseGlueFetch, false);
    }

    public boolean isCreateEmptySvnCommits() {
        // Two-level lookup with a default of true on both paths; the matching setter writes only
        // the plain name.
        if (getSection().getValue(OptionName.propCreateEmptySvnCommits.withSubsection(getSubsectionName())) != null) {
            return getSection().getBoolean(OptionName.propCreateEmptySvnCommits.withSubsection(getSubsectionName()), true);
        } else {
            return getSection().getBoolean(OptionName.propCreateEmptySvnCommits, true);
        }
    }

    public boolean isCreateEmptyGitCommits() {
        // Two-level lookup with a default of true on both paths.
        if (getSection().getValue(OptionName.propCreateEmptyGitCommits.withSubsection(getSubsectionName())) != null) {
            return getSection().getBoolean(OptionName.propCreateEmptyGitCommits.withSubsection(getSubsectionName()), true);
        } else {
            return getSection().getBoolean(OptionName.propCreateEmptyGitCommits, true);
        }
    }

    public void setCreateEmptySvnCommits(boolean createEmptySvnCommits) {
        // Writes the global option only. A subsection value, if present, still takes precedence
        // when isCreateEmptySvnCommits reads it.
        getSection().setBoolean(OptionName.propCreateEmptySvnCommits, createEmptySvnCommits);
    }

    public void setCreateEmptyGitCommits(boolean createEmptyGitCommits) {
        getSection().setBoolean(OptionName.propCreateEmptyGitCommits, createEmptyGitCommits);
    }

    public String getTimeZone() {
        // Reads the plain propTimezone name without applyTo, so every section sees the same time
        // zone value.
        return getSection().getValue(OptionName.propTimezone);
    }

    public void setTimeZone(String timeZone) {
        getSection().setValue(OptionName.propTimezone, timeZone);
    }

    public boolean isKeepGitCommitTime() {
        // Defaults to false and reads only the scoped key, with no subsection fallback.
        return getSection().getBoolean(applyTo(KEEP_GIT_COMMIT_TIME_KEY), false);
    }

    public void setKeepGitCommitTime(boolean keepGitCommitTime) {
        getSection().setBoolean(applyTo(KEEP_GIT_COMMIT_TIME_KEY), keepGitCommitTime);
    }

    @NotNull
    public List<String> getSkipPaths() {
        // Returns every configured skip value, or an empty list when the key is unset.
        return getSection().getValues(applyTo(SKIP_KEY));
    }

    @NotNull
    public List<String> getIncludePaths() {
        // Returns every include path; an empty list means none are configured.
        return getSection().getValues(applyTo(INCLUDE_PATH_KEY));
    }

    @NotNull
    public List<String> getExcludePaths() {
        return getSection().getValues(applyTo(EXCLUDE_PATH_KEY));
    }

    public void setMinimalRevision(long revision) {
        // Any revision of 0 or below removes the key. For example, setMinimalRevision(0) makes
        // getMinimalRevision return -1, while setMinimalRevision(15) stores 15.
        if (revision <= 0) {
            getSection().unset(applyTo(MINIMAL_REVISION_KEY));
        } else {
            getSection().setValue(applyTo(MINIMAL_REVISION_KEY), revision);
        }
    }

    public List<String> getAuthors() {
        // Returns every stored auth value.
        return getSection().getValues(applyTo(AUTH_KEY));
    }

    public void setAuthors(List<String> authors) {
        // A null or empty list removes the key instead of writing an empty value list.
        if (authors == null || authors.isEmpty()) {
            getSection().unset(applyTo(AUTH_KEY));
        } else {
            getSection().setValues(applyTo(AUTH_KEY), authors);
        }
    }

    public void resetRefMappings() {
        // Writes one default mapping to each of the four ref keys through the single-value
        // setters.
        setTrunk(TRUNK_MAPPING);
        setBranch(BRANCHES_MAPPING);
        setTag(TAGS_MAPPING);
        setShelf(SHELVES_MAPPING);
    }

    public void setFetchInterval(long interval) {
        // -1 removes the key, so getFetchInterval then reads its default of 60; any other value,
        // including 0, is stored as a number.
        if (interval == -1L) {
            getSection().unset(applyTo(FETCH_INTERVAL_KEY));
        } else {
            getSection().setValue(applyTo(FETCH_INTERVAL_KEY), interval);
        }
    }

    public void setConnectTimeout(long timeout) {
        // -1 removes the key and getConnectTimeout returns to 300; any other value is stored.
        if (timeout == -1L) {
            getSection().unset(applyTo(CONNECT_TIMEOUT_KEY));
        } else {
            getSection().setValue(applyTo(CONNECT_TIMEOUT_KEY), timeout);
        }
    }

    public void setReadTimeout(long timeout) {
        // -1 removes the key and getReadTimeout returns to 600; any other value is stored.
        if (timeout == -1L) {
            getSection().unset(applyTo(READ_TIMEOUT_KEY));
        } else {
            getSection().setValue(applyTo(READ_TIMEOUT_KEY), timeout);
        }
    }

    public boolean isHttpSpooling() {
        // Defaults to false when the key is unset.
        return getSection().getBoolean(applyTo(HTTP_SPOOLING_KEY), false);
    }

    public void setHttpSpooling(boolean httpSpooling) {
        getSection().setBoolean(applyTo(HTTP_SPOOLING_KEY), httpSpooling);
    }

    public boolean isTriggerSvnPostReceive() {
        // Defaults to false when the key is unset.
        return getSection().getBoolean(applyTo(TRIGGER_SVN_POST_RECEIVE_KEY), false);
    }

    public void setTriggerSvnPostReceive(boolean trigger) {
        getSection().setBoolean(applyTo(TRIGGER_SVN_POST_RECEIVE_KEY), trigger);
    }

    public int getGcThreshold() {
        final String defaultThresholdStr = String.valueOf(DEFAULT_GC_THRESHOLD);
        // The default is given as text so that it goes through the same branches as a stored
        // value. For example, "true" gives 1000, "FALSE" gives 0, "250" gives 250, and "abc" fails
        // to parse and gives 1000.
        final String thresholdStr = getSection().getValue(applyTo(TRIGGER_GIT_GC_KEY), defaultThresholdStr);

        int threshold;
        if (thresholdStr == null) {
            threshold = DEFAULT_GC_THRESHOLD;
        } else if (Boolean.TRUE.toString().equalsIgnoreCase(thresholdStr)) {
            threshold = DEFAULT_GC_THRESHOLD;
        } else if (Boolean.FALSE.toString().equalsIgnoreCase(thresholdStr)) {
            threshold = 0;
        } else {
            try {
                threshold = Integer.parseInt(thresholdStr);
            } catch (NumberFormatException ex) {
                // invalid value, use default threshold
                threshold = DEFAULT_GC_THRESHOLD;
            }
        }
        return threshold;
    }

    public void setGcThreshold(int threshold) {
        // Stores the number itself, which getGcThreshold later reads back through
        // Integer.parseInt.
        getSection().setValue(applyTo(TRIGGER_GIT_GC_KEY), threshold);
    }


    public int getStreamFileThreshold(int defaultThreshold) {
        // The caller supplies the default; this class has no built-in threshold for this key.
        return getSection().getInt(applyTo(STREAM_FILE_THRESHOLD_KEY), defaultThreshold);
    }

    public void setStreamFileThreshold(long threshold) {
        // -1 removes the key, after which getStreamFileThreshold returns whatever default its
        // caller passes in.
        if (threshold == -1) {
            getSection().unset(applyTo(STREAM_FILE_THRESHOLD_KEY));
        } else {
            getSection().setValue(applyTo(STREAM_FILE_THRESHOLD_KEY), threshold);
        }
    }

    // lets checked exceptions pass through methods that do not declare them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased at runtime, so the cast does no check and the original Throwable object
        // propagates as it is.
        throw (T) thrown;
    }

    /**
     * Used for an unset key, the word "true" and any text that does not parse as an int.
     */
    private static final int DEFAULT_GC_THRESHOLD = 1000;

    // The names under which TranslationOptionsFactory asks for some values above.

    @NotNull
    public OptionName getOptionName(@NotNull OptionName key) {
        // Gives callers the same scoped name that the getters above read, so outside lookups hit
        // the same entries.
        return applyTo(key);
    }

    @NotNull
    public ProjectContext getContext() {
        // Returns the same ProjectContext that every accessor uses, so writes made through it are
        // seen by this object's reads.
        return getSection();
    }

    // The names 006 sync.LinkConfig writes a Git mirror's section under (002 twin
    // TranslationSettings setSvnUrl/setMinimalRevision/setTrunk/setShelves).

    public void setSvnLocation(RepositoryLocation url) {
        // Writes the scoped url key through setUrl.
        setUrl(url);
    }

    public void setStartRevision(long revision) {
        // Delegates to setMinimalRevision, so a revision of 0 or below removes the key instead of
        // storing it.
        setMinimalRevision(revision);
    }

    public void setTrunkMapping(String trunk) {
        // Writes one value to the trunk key through setTrunk.
        setTrunk(trunk);
    }

    public void setShelvesMapping(String shelf) {
        // Writes one value to the shelves key, replacing it in the same way setShelf does.
        setShelf(shelf);
    }
}
