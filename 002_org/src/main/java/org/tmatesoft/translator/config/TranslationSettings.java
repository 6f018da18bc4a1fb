/*
 * Reads and writes the translation options of one named section in a shared TranslatorConfig,
 * turning stored strings into URLs, files, lists, numbers, booleans and commit-message templates.
 * Each accessor builds a key from a Setting, through getKey, getFallbackKey or
 * Setting.withSection(getSectionName()), and goes straight to getConfig(), so nothing is cached
 * and a setter's effect shows in the next getter. Many boolean getters look for a section-level
 * string first and read the global Setting only when none is stored. Several numeric setters treat
 * -1, or 0 and below, as removing the key, so the getter falls back to its default.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.internal.GitSvnRepository;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.hook2.RevisionProperties;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Declares no instance fields; every accessor works through getConfig(), so two instances over the
 * same config see each other's writes.
 */
public class TranslationSettings extends BaseSettings{
    public static final String MASTER_REF = "refs/heads/master";
    public static final String ALL_BRANCHES_REF = "refs/heads/*";
    public static final String ALL_TAGS_REF = "refs/tags/*";
    public static final String ALL_SHELVES_REF = "refs/shelves/*";
    /**
     * Each mapping has a path pattern left of the colon and a Git ref pattern right of it;
     * resetRefMappings writes these four into the trunk, branches, tags and shelves keys.
     */
    public static final String TRUNK_MAPPING = "trunk:refs/heads/master";
    public static final String BRANCHES_MAPPING = "branches/*:refs/heads/*";
    public static final String TAGS_MAPPING = "tags/*:refs/tags/*";
    public static final String SHELVES_MAPPING = "shelves/*:refs/shelves/*";
    private static final int DEFAULT_GC_THRESHOLD = 1000;
    /**
     * The private Settings are reached only through this class's accessors, while the public ones
     * below can also be used by other code to build keys directly.
     */
    private static final Setting URL = Setting.create ( SettingGroup.SVN,"url" );
    private static final Setting AUTH = Setting.create ( SettingGroup.SVN,"auth" );
    private static final Setting REPOSITORY = Setting.create ( SettingGroup.SVN,"repository" );
    private static final Setting TRANSLATION_ROOT = Setting.create ( SettingGroup.SVN,"translationRoot" );
    private static final Setting AUTHORS_FILE = Setting.create ( SettingGroup.SVN,"authorsFile" );
    private static final Setting AUTHORS_FILE_ENCODING = Setting.create ( SettingGroup.SVN,"authorsFileEncoding" );
    private static final Setting PATH_ENCODING = Setting.create ( SettingGroup.SVN,"pathEncoding" );
    public static final Setting TRUNK = Setting.create ( SettingGroup.SVN,"trunk" );
    public static final Setting BRANCHES = Setting.create ( SettingGroup.SVN,"branches" );
    public static final Setting TAGS = Setting.create ( SettingGroup.SVN,"tags" );
    public static final Setting SHELVES = Setting.create ( SettingGroup.SVN,"shelves" );
    public static final Setting EXCLUDE_BRANCHES = Setting.create ( SettingGroup.SVN,"excludeBranches" );
    public static final Setting EXCLUDE_TAGS = Setting.create ( SettingGroup.SVN,"excludeTags" );
    public static final Setting MINIMAL_REVISION = Setting.create ( SettingGroup.SVN,"minimalRevision" );
    public static final Setting FETCH_INTERVAL = Setting.create ( SettingGroup.SVN,"fetchInterval" );
    public static final Setting CONNECT_TIMEOUT = Setting.create ( SettingGroup.SVN,"connectTimeout" );
    public static final Setting READ_TIMEOUT = Setting.create ( SettingGroup.SVN,"readTimeout" );
    public static final Setting HTTP_SPOOLING = Setting.create ( SettingGroup.SVN,"httpSpooling" );
    public static final Setting TRIGGER_SVN_POST_RECEIVE = Setting.create ( SettingGroup.SVN,"triggerSvnPostReceive" );
    public static final Setting TRIGGER_GIT_GC = Setting.create ( SettingGroup.SVN,"triggerGitGC" );
    public static final Setting STREAM_FILE_THRESHOLD = Setting.create ( SettingGroup.SVN,"streamFileThreshold" );
    public static final Setting KEEP_GIT_COMMIT_TIME = Setting.create ( SettingGroup.SVN,"keepGitCommitTime" );
    public static final Setting SKIP = Setting.create ( SettingGroup.SVN,"skip" );
    public static final Setting INCLUDE_PATH = Setting.create ( SettingGroup.SVN,"includePath" );
    public static final Setting EXCLUDE_PATH = Setting.create ( SettingGroup.SVN,"excludePath" );
    public static final Setting REVISION_PROPERTIES = Setting.create ( SettingGroup.SVN,"revisionProperties" );
    public static final Setting SVN_COMMIT_MESSAGE = Setting.create ( SettingGroup.SVN,"svnCommitMessage" );
    public static final Setting GIT_COMMIT_MESSAGE = Setting.create ( SettingGroup.SVN,"gitCommitMessage" );
    public static final Setting ALLOW_BRANCH_REPLACEMENT = Setting.create ( SettingGroup.SVN,"allowBranchReplacement" );
    public static final Setting ALLOW_REPLACEMENT_BRANCHES = Setting.create ( SettingGroup.SVN,"allowReplacementBranches" );
    public static final Setting ALLOW_BRANCH_DELETION = Setting.create ( SettingGroup.SVN,"allowBranchDeletion" );
    public static final Setting ALLOW_DELETION_BRANCHES = Setting.create ( SettingGroup.SVN,"allowDeletionBranches" );
    public static final Setting ALLOW_FORCE_PUSH = Setting.create ( SettingGroup.SVN,"allowForcePush" );
    public static final Setting CLEAN_STALE_REF_LOCKS = Setting.create ( SettingGroup.SVN,"cleanStaleRefLocks" );
    public static final String STD_VALUE = "std";
    /**
     * getFetchInterval matches this and INFINITY_VALUE ignoring case, mapping them to 0 and -1
     * before trying to read a number.
     */
    public static final String NO_VALUE = "no";
    public static final String INFINITY_VALUE = "infinity";

    /**
     * Only getPathEncoding, getAuthorsFiles and getAuthorsFileEncoding call getFallbackKey here;
     * every other accessor uses getKey or a section-qualified Setting.
     */
    public TranslationSettings ( final TranslatorConfig config, final SettingGroup group, final SettingGroup fallbackGroup, final String name ) {
        super ( config,group,fallbackGroup,name );
    }

    /**
     * Returns the file the config itself reports, not a value stored under any key.
     */
    public File getWorkingDirectory () {
        return getConfig ().getFile ();
    }

    public void setSvnUrl ( final RepositoryLocation directory ) {
        // Stored through setUrl, and read back by getSvnUrl as a string parsed with
        // RepositoryLocation.fromEncodedString.
        getConfig ().setUrl ( getKey ( URL ),directory );
    }

    /**
     * Returns null when no URL is stored. A stored value that fails to parse is rethrown wrapped
     * in TranslatorException.
     */
    public RepositoryLocation getSvnUrl () {
        final String path = getConfig ().getString ( getKey ( URL ) );

        if ( path == null ) {
            return null;
        }

        try {
            // Parsing runs on every call, so a malformed stored value fails each time it is read,
            // not when it is written.
            return RepositoryLocation.fromEncodedString ( path );
        }
        catch ( final PatternException e ) {
            throw TranslatorException.wrap ( e );
        }
    }

    public void setTranslationRoot ( final String translationRoot ) {
        getConfig ().setString ( getKey ( TRANSLATION_ROOT ),translationRoot );
    }

    public String getTranslationRoot () {
        // Passes "" as the default, so a missing root comes back as an empty string rather than
        // null, unlike getTrunk or getBranches, which pass no default.
        return getConfig ().getString ( getKey ( TRANSLATION_ROOT ),"" );
    }

    public File getRepository () {
        // setRepository stores this key as a plain string with '/' separators; false is passed
        // through to getPath unchanged.
        return getConfig ().getPath ( getKey ( REPOSITORY ),false );
    }

    public String getTrunk () {
        return getConfig ().getString ( getKey ( TRUNK ) );
    }

    public String getBranches () {
        return getConfig ().getString ( getKey ( BRANCHES ) );
    }

    /**
     * Reads the same BRANCHES key as getBranches but as a list; setBranches and setBranchList both
     * write that key.
     */
    public List getBranchList () {
        return getConfig ().getStringList ( getKey ( BRANCHES ) );
    }

    public String getTags () {
        return getConfig ().getString ( getKey ( TAGS ) );
    }

    /**
     * Same TAGS key as getTags, read as a list; setTags and setTagList both write it.
     */
    public List getTagList () {
        return getConfig ().getStringList ( getKey ( TAGS ) );
    }

    public String getShelves () {
        return getConfig ().getString ( getKey ( SHELVES ) );
    }

    public List getExcludeBranches () {
        return getConfig ().getStringList ( getKey ( EXCLUDE_BRANCHES ) );
    }

    public List getExcludeTags () {
        return getConfig ().getStringList ( getKey ( EXCLUDE_TAGS ) );
    }

    public void setExcludeBranches ( final String excludeValues ) {
        // A null argument leaves the config untouched; otherwise the value goes through addString,
        // unlike the setString used by most setters here.
        if ( excludeValues != null ) {
            getConfig ().addString ( getKey ( EXCLUDE_BRANCHES ),excludeValues );
        }
    }

    public void setExcludePath ( final String excludePath ) {
        // Same pattern as setExcludeBranches: null is ignored, anything else goes through
        // addString under EXCLUDE_PATH, which getExcludePathList reads.
        if ( excludePath != null ) {
            getConfig ().addString ( getKey ( EXCLUDE_PATH ),excludePath );
        }
    }

    public RevisionProperties getRevisionProperties () {
        // The raw string, possibly null, is handed to RevisionProperties.parse.
        return RevisionProperties.parse ( getConfig ().getString ( getKey ( REVISION_PROPERTIES ) ) );
    }

    public CommitMessageTemplate getSvnCommitMessage () {
        String svnCommitMessage = getConfig ().getString ( getKey ( SVN_COMMIT_MESSAGE ) );

        // Unset returns null before parsing, whereas getRevisionProperties hands a possible null
        // straight to its parser.
        if ( svnCommitMessage == null ) {
            return null;
        }

        return CommitMessageTemplate.parse ( svnCommitMessage );
    }

    public CommitMessageTemplate getGitCommitMessage () {
        String gitCommitMessage = getConfig ().getString ( getKey ( GIT_COMMIT_MESSAGE ) );

        // Same as getSvnCommitMessage: an unset key gives null, and only a stored string reaches
        // CommitMessageTemplate.parse.
        if ( gitCommitMessage == null ) {
            return null;
        }

        return CommitMessageTemplate.parse ( gitCommitMessage );
    }

    public String getPathEncoding () {
        // The (String) cast picks the getString overload that takes a default, so a missing
        // section value comes back as null.
        String pathEncoding = getConfig ().getString ( getKey ( PATH_ENCODING ),( String ) null );

        if ( pathEncoding == null ) {
            // Falls back in two steps: section key, then fallback key, then
            // GitSvnRepository.systemEncoding. Example: section unset and fallback "UTF-8" gives
            // "UTF-8"; both unset gives the system encoding.
            pathEncoding = getConfig ().getString ( getFallbackKey ( PATH_ENCODING ),GitSvnRepository.systemEncoding );
        }

        return pathEncoding;
    }

    public boolean hasHooksJavaOptions () {
        // Tests only whether a string is stored under the section-qualified hooksJavaOptions key;
        // getHooksJavaOptions reads that same key as a list.
        return getConfig ().getString ( Setting.hooksJavaOptions.withSection ( getSectionName () ) ) != null;
    }

    public List getHooksJavaOptions () {
        return getConfig ().getList ( Setting.hooksJavaOptions.withSection ( getSectionName () ) );
    }

    /**
     * Reads the same key that setHooksDirectory writes.
     */
    public File getHooksDirectory () {
        return getConfig ().getPath ( Setting.hooksDirectory.withSection ( getSectionName () ) );
    }

    public long getMinimalRevision () {
        // Unset gives -1; setMinimalRevision removes the key for any value of 0 or below, so only
        // positive numbers are written by this class.
        return getConfig ().getLong ( getKey ( MINIMAL_REVISION ),-1 );
    }

    public long getFetchInterval () {
        final String fetchIntervalValue = getConfig ().getString ( getKey ( FETCH_INTERVAL ) );

        // Cases traced: "NO" gives 0, "Infinity" gives -1, "30" gives 30 through getLong, and an
        // unset key gives the default 60.
        if ( NO_VALUE.equalsIgnoreCase ( fetchIntervalValue ) ) {
            return 0;
        }

        if ( INFINITY_VALUE.equalsIgnoreCase ( fetchIntervalValue ) ) {
            return -1;
        }

        return getConfig ().getLong ( getKey ( FETCH_INTERVAL ),60 );
    }

    public long getConnectTimeout () {
        // Defaults to 300 when unset; setConnectTimeout(-1) removes the key so this default
        // applies again.
        return getConfig ().getLong ( getKey ( CONNECT_TIMEOUT ),300 );
    }

    public long getReadTimeout () {
        // Defaults to 600 when unset; setReadTimeout(-1) removes the key so this default applies
        // again.
        return getConfig ().getLong ( getKey ( READ_TIMEOUT ),600 );
    }

    public List getAuthorsFiles () {
        // Section-level locations come first and fallback-level ones are appended, so with both
        // set the result holds all of them; the encoding getter below instead takes the first
        // non-null value.
        final List authorsFileMasks = getConfig ().getLocations ( getKey ( AUTHORS_FILE ) );
        authorsFileMasks.addAll( getConfig ().getLocations ( getFallbackKey ( AUTHORS_FILE ) ) );
        return authorsFileMasks;
    }

    public String getAuthorsFileEncoding () {
        String encoding = getConfig ().getString ( getKey ( AUTHORS_FILE_ENCODING ) );

        if ( encoding == null ) {
            // Consulted only when the section key is unset; with both unset the result is null, as
            // no default is passed, unlike getPathEncoding.
            encoding = getConfig ().getString ( getFallbackKey ( AUTHORS_FILE_ENCODING ) );
        }

        return encoding;
    }

    public void setAuthorsFile ( final String authorsFileName ) {
        getConfig ().setString ( getKey ( AUTHORS_FILE ),authorsFileName );
    }

    public void setPathEncoding ( final String pathEncoding ) {
        getConfig ().setString ( getKey ( PATH_ENCODING ),pathEncoding );
    }

    public void setHooksDirectory ( final File hooksDirectory ) {
        getConfig ().setPath ( Setting.hooksDirectory.withSection ( getSectionName () ),hooksDirectory );
    }

    public void setRepository ( String repository ) {
        if ( repository != null ) {
            // Normalises separators before storing. On Windows "C:\repos\a.git" is stored as
            // "C:/repos/a.git"; where the separator is already '/', the string is unchanged. A
            // null is passed to setString as is.
            repository = repository.replace ( File.separatorChar,'/' );
        }

        getConfig ().setString ( getKey ( REPOSITORY ),repository );
    }

    public void setTrunk ( final String trunkValue ) {
        getConfig ().setString ( getKey ( TRUNK ),trunkValue );
    }

    public void setBranches ( final String branchesValue ) {
        getConfig ().setString ( getKey ( BRANCHES ),branchesValue );
    }

    public void setBranchList ( final List branchesList ) {
        getConfig ().setStringList ( getKey ( BRANCHES ),branchesList );
    }

    public void setTags ( final String tagsValue ) {
        getConfig ().setString ( getKey ( TAGS ),tagsValue );
    }

    public void setTagList ( final List tagsList ) {
        getConfig ().setStringList ( getKey ( TAGS ),tagsList );
    }

    public void setShelves ( final String shelves ) {
        getConfig ().setString ( getKey ( SHELVES ),shelves );
    }

    public void setShelfList ( final List shelvesList ) {
        getConfig ().setStringList ( getKey ( SHELVES ),shelvesList );
    }

    public boolean isTranslateExternals () {
        // Any string stored at section level, even one equal to the global value, decides the
        // result. Example: global true and section "false" gives false; section unset gives the
        // global value, or false if that is unset too.
        if ( getConfig ().getString ( Setting.translateExternals.withSection ( getSectionName () ) ) != null ) {
            return getConfig ().getBoolean ( Setting.translateExternals.withSection ( getSectionName () ),false );
        } else {
            return getConfig ().getBoolean ( Setting.translateExternals,false );
        }
    }

    public boolean isTranslateEols () {
        // Same section-then-global lookup as isTranslateExternals, but both reads default to true.
        if ( getConfig ().getString ( Setting.translateEols.withSection ( getSectionName () ) ) != null ) {
            return getConfig ().getBoolean ( Setting.translateEols.withSection ( getSectionName () ),true );
        } else {
            return getConfig ().getBoolean ( Setting.translateEols,true );
        }
    }

    public boolean isTranslateIgnores () {
        // Section-then-global lookup, defaulting to true.
        if ( getConfig ().getString ( Setting.translateIgnores.withSection ( getSectionName () ) ) != null ) {
            return getConfig ().getBoolean ( Setting.translateIgnores.withSection ( getSectionName () ),true );
        } else {
            return getConfig ().getBoolean ( Setting.translateIgnores,true );
        }
    }

    public boolean isTranslateOtherProperties () {
        // Section-then-global lookup, defaulting to false.
        if ( getConfig ().getString ( Setting.translateOtherProperties.withSection ( getSectionName () ) ) != null ) {
            return getConfig ().getBoolean ( Setting.translateOtherProperties.withSection ( getSectionName () ),false );
        } else {
            return getConfig ().getBoolean ( Setting.translateOtherProperties,false );
        }
    }

    public boolean isTranslateTags () {
        // Section-then-global lookup, defaulting to false; setTranslateTags writes the section
        // copy, so it overrides the global value.
        if ( getConfig ().getString ( Setting.translateTags.withSection ( getSectionName () ) ) != null ) {
            return getConfig ().getBoolean ( Setting.translateTags.withSection ( getSectionName () ),false );
        } else {
            return getConfig ().getBoolean ( Setting.translateTags,false );
        }
    }

    public boolean isTranslateRenames () {
        // Section-then-global lookup, defaulting to true.
        if ( getConfig ().getString ( Setting.translateRenames.withSection ( getSectionName () ) ) != null ) {
            return getConfig ().getBoolean ( Setting.translateRenames.withSection ( getSectionName () ),true );
        } else {
            return getConfig ().getBoolean ( Setting.translateRenames,true );
        }
    }

    public boolean isFollowFirstParent () {
        // Section-then-global lookup, defaulting to false; setFollowFirstParent writes the section
        // copy read on this first branch.
        if ( getConfig ().getString ( Setting.translateFollowFirstParent.withSection ( getSectionName () ) ) != null ) {
            return getConfig ().getBoolean ( Setting.translateFollowFirstParent.withSection ( getSectionName () ),false );
        } else {
            return getConfig ().getBoolean ( Setting.translateFollowFirstParent,false );
        }
    }

    public void setFollowFirstParent ( final boolean followFirstParent ) {
        getConfig ().setBoolean ( Setting.translateFollowFirstParent.withSection ( getSectionName () ),followFirstParent );
    }

    public boolean isAllowBranchReplacementValue () {
        // Here the section qualifier is applied to the Setting before getKey, and the fallback
        // read uses getKey on the plain Setting; both default to false.
        if ( getConfig ().getString ( getKey ( ALLOW_BRANCH_REPLACEMENT.withSection ( getSectionName () ) ) ) != null ) {
            return getConfig ().getBoolean ( getKey ( ALLOW_BRANCH_REPLACEMENT.withSection ( getSectionName () ) ),false );
        } else {
            return getConfig ().getBoolean ( getKey ( ALLOW_BRANCH_REPLACEMENT ),false );
        }
    }

    public void setAllowBranchReplacement ( final boolean allowBranchReplacement ) {
        // Writes the section-qualified key, so after this call isAllowBranchReplacementValue takes
        // its first branch.
        getConfig ().setBoolean ( getKey ( ALLOW_BRANCH_REPLACEMENT.withSection ( getSectionName () ) ),allowBranchReplacement );
    }

    public List getAllowReplacementBranches () {
        List list = getConfig ().getStringList ( getKey ( ALLOW_REPLACEMENT_BRANCHES ).withSection ( getSectionName () ) );

        // An empty section list counts as unset: only a non-empty one hides the list stored under
        // getKey(ALLOW_REPLACEMENT_BRANCHES).
        if ( !list.isEmpty () ) {
            return list;
        }

        return getConfig ().getStringList ( getKey ( ALLOW_REPLACEMENT_BRANCHES ) );
    }

    public boolean isAllowBranchDeletionValue () {
        // Same lookup as isAllowBranchReplacementValue, but both reads default to true.
        if ( getConfig ().getString ( getKey ( ALLOW_BRANCH_DELETION.withSection ( getSectionName () ) ) ) != null ) {
            return getConfig ().getBoolean ( getKey ( ALLOW_BRANCH_DELETION.withSection ( getSectionName () ) ),true );
        } else {
            return getConfig ().getBoolean ( getKey ( ALLOW_BRANCH_DELETION ),true );
        }
    }

    public void setAllowBranchDeletion ( final boolean allowBranchDeletion ) {
        getConfig ().setBoolean ( getKey ( ALLOW_BRANCH_DELETION.withSection ( getSectionName () ) ),allowBranchDeletion );
    }

    public List getAllowDeletionBranches () {
        List list =  getConfig ().getStringList ( getKey ( ALLOW_DELETION_BRANCHES ).withSection ( getSectionName () ) );

        // As in getAllowReplacementBranches, an empty section list falls through to the
        // unqualified key.
        if ( !list.isEmpty () ) {
            return list;
        }

        return getConfig ().getStringList ( getKey ( ALLOW_DELETION_BRANCHES ) );
    }

    public boolean isAllowForcePush () {
        // Section-then-unqualified lookup, defaulting to true; setAllowForcePush writes the
        // section copy.
        if ( getConfig ().getString ( getKey ( ALLOW_FORCE_PUSH.withSection ( getSectionName () ) ) ) != null ) {
            return getConfig ().getBoolean ( getKey ( ALLOW_FORCE_PUSH.withSection ( getSectionName () ) ),true );
        } else {
            return getConfig ().getBoolean ( getKey ( ALLOW_FORCE_PUSH ),true );
        }
    }

    public void setAllowForcePush ( final boolean allowForcePush ) {
        getConfig ().setBoolean ( getKey ( ALLOW_FORCE_PUSH.withSection ( getSectionName () ) ),allowForcePush );
    }

    public boolean isCleanStaleRefLocks () {
        // Section-then-unqualified lookup, defaulting to true; setCleanStaleRefLocks writes the
        // section copy.
        if ( getConfig ().getString ( getKey ( CLEAN_STALE_REF_LOCKS.withSection ( getSectionName () ) ) ) != null ) {
            return getConfig ().getBoolean ( getKey ( CLEAN_STALE_REF_LOCKS.withSection ( getSectionName () ) ),true );
        } else {
            return getConfig ().getBoolean ( getKey ( CLEAN_STALE_REF_LOCKS ),true );
        }
    }

    public void setCleanStaleRefLocks ( final boolean cleanStaleRefLocks ) {
        getConfig ().setBoolean ( getKey ( CLEAN_STALE_REF_LOCKS.withSection ( getSectionName () ) ),cleanStaleRefLocks );
    }

    public void setTranslateExternals ( final boolean translateExternals ) {
        // These translate setters write the section-qualified key, which the matching getters read
        // first.
        getConfig ().setBoolean ( Setting.translateExternals.withSection ( getSectionName () ),translateExternals );
    }

    public void setTranslateEols ( final boolean translateEols ) {
        getConfig ().setBoolean ( Setting.translateEols.withSection ( getSectionName () ),translateEols );
    }

    public void setTranslateIgnores ( final boolean translateIgnores ) {
        getConfig ().setBoolean ( Setting.translateIgnores.withSection ( getSectionName () ),translateIgnores );
    }

    public void setTranslateOtherProperties ( final boolean translateOtherProperties ) {
        getConfig ().setBoolean ( Setting.translateOtherProperties.withSection ( getSectionName () ),translateOtherProperties );
    }

    public void setTranslateTags ( final boolean translateTags ) {
        getConfig ().setBoolean ( Setting.translateTags.withSection ( getSectionName () ),translateTags );
    }

    public void setUseGlueFetch ( final boolean useGlueFetch ) {
        // Reads and writes the global key only, with no section lookup; isUseGlueFetch defaults to
        // false.
        getConfig ().setBoolean ( Setting.translateUseGlueFetch,useGlueFetch );
    }

    public boolean isUseGlueFetch () {
        return getConfig ().getBoolean ( Setting.translateUseGlueFetch,false );
    }

    public boolean isCreateEmptySvnCommits () {
        // Section-then-global lookup, defaulting to true.
        if ( getConfig ().getString ( Setting.translateCreateEmptySvnCommits.withSection ( getSectionName () ) ) != null ) {
            return getConfig ().getBoolean ( Setting.translateCreateEmptySvnCommits.withSection ( getSectionName () ),true );
        } else {
            return getConfig ().getBoolean ( Setting.translateCreateEmptySvnCommits,true );
        }
    }

    /**
     * Writes the global setting, not the section copy. If a section copy exists,
     * isCreateEmptySvnCommits keeps returning that copy.
     */
    public void setCreateEmptySvnCommits ( final boolean createEmptySvnCommits ) {
        getConfig ().setBoolean ( Setting.translateCreateEmptySvnCommits,createEmptySvnCommits );
    }

    public boolean isCreateEmptyGitCommits () {
        // Section-then-global lookup, defaulting to true.
        if ( getConfig ().getString ( Setting.translateCreateEmptyGitCommits.withSection ( getSectionName () ) ) != null ) {
            return getConfig ().getBoolean ( Setting.translateCreateEmptyGitCommits.withSection ( getSectionName () ),true );
        } else {
            return getConfig ().getBoolean ( Setting.translateCreateEmptyGitCommits,true );
        }
    }

    /**
     * Writes the global setting, so a section copy, when present, still decides what
     * isCreateEmptyGitCommits returns.
     */
    public void setCreateEmptyGitCommits ( final boolean createEmptyGitCommits ) {
        getConfig ().setBoolean ( Setting.translateCreateEmptyGitCommits,createEmptyGitCommits );
    }

    public String getTimeZone () {
        // Global key only, with no section lookup and no default passed to getString.
        return getConfig ().getString ( Setting.translateTimezone );
    }

    public void setTimeZone ( final String timeZone ) {
        getConfig ().setString ( Setting.translateTimezone,timeZone );
    }

    public boolean isKeepGitCommitTime () {
        // Defaults to false; reads and writes use the same getKey(KEEP_GIT_COMMIT_TIME) key.
        return getConfig ().getBoolean ( getKey ( KEEP_GIT_COMMIT_TIME ),false );
    }

    public void setKeepGitCommitTime ( final boolean keepGitCommitTime ) {
        getConfig ().setBoolean ( getKey ( KEEP_GIT_COMMIT_TIME ),keepGitCommitTime );
    }

    public List getSkipList () {
        return getConfig ().getStringList ( getKey ( SKIP ) );
    }

    public List getIncludePathList () {
        return getConfig ().getStringList ( getKey ( INCLUDE_PATH ) );
    }

    public List getExcludePathList () {
        return getConfig ().getStringList ( getKey ( EXCLUDE_PATH ) );
    }

    public void setMinimalRevision ( final long minimalRevision ) {
        // Values of 0 or below remove the key, so getMinimalRevision reads back -1; for example
        // setMinimalRevision(0) then getMinimalRevision() gives -1.
        if ( minimalRevision <= 0 ) {
            getConfig ().unset ( getKey ( MINIMAL_REVISION ) );
        } else {
            getConfig ().setLong ( getKey ( MINIMAL_REVISION ),minimalRevision );
        }
    }

    /**
     * Reads the same key that setAuthNames writes.
     */
    public List getAuthNames () {
        return getConfig ().getStringList ( getKey ( AUTH ) );
    }

    public void setAuthNames ( final List values ) {
        // A null or empty list removes the key instead of storing an empty list.
        if ( values == null || values.isEmpty () ) {
            getConfig ().unset ( getKey ( AUTH ) );
        } else {
            getConfig ().setStringList ( getKey ( AUTH ),values );
        }
    }

    public void resetRefMappings () {
        // Writes all four mappings as single strings through the same setters callers use,
        // replacing whatever those keys held.
        setTrunk ( TRUNK_MAPPING );
        setBranches ( BRANCHES_MAPPING );
        setTags ( TAGS_MAPPING );
        setShelves ( SHELVES_MAPPING );
    }

    public void setFetchInterval ( final long fetchInterval ) {
        // Only -1 removes the key, after which getFetchInterval returns 60. 0 is stored and reads
        // back as 0, the same result as "no"; other negatives are stored as given.
        if ( fetchInterval == -1 ) {
            getConfig ().unset ( getKey ( FETCH_INTERVAL ) );
        } else {
            getConfig ().setLong ( getKey ( FETCH_INTERVAL ),fetchInterval );
        }
    }

    public void setConnectTimeout ( final long connectTimeout ) {
        // -1 removes the key so getConnectTimeout falls back to 300; any other value is stored.
        if ( connectTimeout == -1 ) {
            getConfig ().unset ( getKey ( CONNECT_TIMEOUT ) );
        } else {
            getConfig ().setLong ( getKey ( CONNECT_TIMEOUT ),connectTimeout );
        }
    }

    public void setReadTimeout ( final long readTimeout ) {
        // -1 removes the key so getReadTimeout falls back to 600; any other value is stored.
        if ( readTimeout == -1 ) {
            getConfig ().unset ( getKey ( READ_TIMEOUT ) );
        } else {
            getConfig ().setLong ( getKey ( READ_TIMEOUT ),readTimeout );
        }
    }

    public boolean isHttpSpooling () {
        // Defaults to false when unset.
        return getConfig ().getBoolean ( getKey ( HTTP_SPOOLING ),false );
    }

    public void setHttpSpooling ( final boolean spooling ) {
        getConfig ().setBoolean ( getKey ( HTTP_SPOOLING ),spooling );
    }

    public boolean isTriggerSvnPostReceive () {
        // Defaults to false when unset.
        return getConfig ().getBoolean ( getKey ( TRIGGER_SVN_POST_RECEIVE ),false );
    }

    public void setTriggerSvnPostReceive ( final boolean triggerSvnPostReceive ) {
        getConfig ().setBoolean ( getKey ( TRIGGER_SVN_POST_RECEIVE ),triggerSvnPostReceive );
    }

    /**
     * Maps the triggerGitGC value to a number. Unset or "true" (any case) gives DEFAULT_GC_THRESHOLD
     * (1000). "false" gives 0. "250" gives 250. Text that is not a number, such as "abc", also
     * gives 1000. Any integer, including a negative one, is returned as it is.
     */
    public int getTriggerGitGcThreshold () {
        // The default is the string "1000", so an unset key reaches Integer.parseInt and comes
        // back as 1000.
        final String gcValue = getConfig ().getString ( getKey ( TRIGGER_GIT_GC ),String.valueOf ( DEFAULT_GC_THRESHOLD ) );

        if ( gcValue == null || Boolean.TRUE.toString ().equalsIgnoreCase ( gcValue ) ) {
            return DEFAULT_GC_THRESHOLD;
        }

        if ( Boolean.FALSE.toString ().equalsIgnoreCase ( gcValue ) ) {
            return 0;
        }

        int result = 0;

        try {
            // Parsing is exact: " 250 " with spaces or "9999999999", which overflows an int, both
            // throw and end up as 1000.
            result = Integer.parseInt ( gcValue );
        }
        catch ( final NumberFormatException ignore ) {
            result = DEFAULT_GC_THRESHOLD;
        }

        return result;
    }

    public void setTriggerGitGc ( final int i ) {
        // Stores a plain integer; 0 reads back as 0, the same result as "false", and any other
        // number reads back unchanged.
        getConfig ().setInt ( getKey ( TRIGGER_GIT_GC ),i );
    }

    public int getStreamFileThreshold ( final int defaultThreshold ) {
        // The caller supplies the default; setStreamFileThreshold(-1) removes the key so that
        // default is returned.
        return getConfig ().getInt ( getKey ( STREAM_FILE_THRESHOLD ),defaultThreshold );
    }

    public void setStreamFileThreshold ( final long streamFileThreshold ) {
        // -1 removes the key; any other value is written with setLong, while the getter reads it
        // back with getInt.
        if ( streamFileThreshold == -1 ) {
            getConfig ().unset ( getKey ( STREAM_FILE_THRESHOLD ) );
        } else {
            getConfig ().setLong ( getKey ( STREAM_FILE_THRESHOLD ),streamFileThreshold );
        }
    }
}
