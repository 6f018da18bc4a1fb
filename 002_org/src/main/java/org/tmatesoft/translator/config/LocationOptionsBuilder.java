/*
 * Collects one location's settings before they are fixed in a LocationOptions. The constructor
 * fills in defaults from LocationOptions constants, callers adjust values through setters and add
 * methods, and build() passes the builder itself to the LocationOptions constructor, which reads
 * everything back through the getters. Some setters return the builder for chaining while others
 * return void, so a chain ends at those. The lists are handed over by reference, so entries added
 * after build() also appear in options already built from this builder.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.internal.authors.AuthorMapping;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.tmatesoft.translator.graph.CommitFilter;
import org.tmatesoft.translator.repository.RepositoryLayout;
import org.tmatesoft.translator.repository.RevisionPropertyMapping;

public class LocationOptionsBuilder {
  /**
   * Fixed at construction and may be null here; LocationOptions passes it through
   * Checks.checkNotNull.
   */
  private final String locationId;
  private String translationRoot;
  /**
   * layout, gitRepositoryRoot, authorMapping and pathEncoding start null. LocationOptions passes
   * them through Checks.checkNotNull, so callers set them before build().
   */
  private RepositoryLayout layout;
  private File gitRepositoryRoot;
  private AuthorMapping authorMapping;
  private String pathEncoding;
  private boolean processExternals;
  private boolean processEols;
  private boolean processIgnores;
  private boolean processOtherProperties;
  private boolean allowTagRename;
  private boolean keepEmptyBranches;
  private boolean authorsFileEnabled;
  private boolean allowForcePush;
  private CommitFilter branchReplacement;
  private CommitFilter branchDeletion;
  private boolean processTags;
  private boolean processRenames;
  private boolean triggerSvnPostReceive;
  private boolean triggerGitGc;
  private boolean revisionFlag;
  private int connectTimeout;
  private final List branchList;
  private final List tagList;
  private final List shelfList;
  private RevisionPropertyMapping revisionPropertyMapping;
  private CommitMessageTemplate svnCommitMessage;
  private CommitMessageTemplate gitCommitMessage;
  private final List revisionProperties = new ArrayList();
  /**
   * The constructor sets minimalRevision to -1. branchPrefix stays 0 and tagPrefix stays null
   * until set, and LocationOptions stores these two as minimalRevisionCount and eolsFlag.
   */
  private long minimalRevision;
  private int branchPrefix;
  private String tagPrefix;
  private List migrationList;
  private File outputDirectory;

  /**
   * Applies the defaults. Externals, other properties, tag rename, force push, the authors file
   * and revisionFlag are off. EOLs, ignores, keepEmptyBranches, processTags and both hook triggers
   * are on. Both branch filters come from LocationOptions. processRenames, connectTimeout and the
   * remaining references keep Java defaults: false, 0 and null.
   */
  public LocationOptionsBuilder(String locationId) {
    this.locationId = locationId;
    processExternals = LocationOptions.SKIP_DEFAULT;
    processEols = LocationOptions.ENABLED;
    processIgnores = LocationOptions.ENABLED_IGNORES;
    processOtherProperties = LocationOptions.SKIP_DEFAULT;
    allowTagRename = LocationOptions.SKIP_TAGS;
    keepEmptyBranches = LocationOptions.ENABLED;
    allowForcePush = LocationOptions.SKIP_DEFAULT;
    branchReplacement = LocationOptions.DEFAULT_BRANCH_REPLACEMENT;
    branchDeletion = LocationOptions.DEFAULT_BRANCH_DELETION;
    processTags = LocationOptions.ENABLED;
    // Stays -1 until setMinimalRevision is called; in LocationOptions.hashCode this value
    // contributes 0.
    minimalRevision = -1L;
    authorsFileEnabled = LocationOptions.SKIP_DEFAULT;
    triggerSvnPostReceive = LocationOptions.DEFAULT_TRUE;
    triggerGitGc = LocationOptions.DEFAULT_TRUE;
    revisionFlag = LocationOptions.SKIP_DEFAULT;
    branchList = new ArrayList();
    tagList = new ArrayList();
    shelfList = new ArrayList();
    revisionPropertyMapping = null;
    svnCommitMessage = null;
    gitCommitMessage = null;
    migrationList = new ArrayList();
  }

  public void setAuthorsFileEnabled(boolean authorsFileEnabled) {
    this.authorsFileEnabled = authorsFileEnabled;
  }

  public boolean isAuthorsFileEnabled() {
    return authorsFileEnabled;
  }

  public void setRevisionFlag(boolean revisionFlag) {
    this.revisionFlag = revisionFlag;
  }

  public boolean isRevisionFlag() {
    return revisionFlag;
  }

  public void setConnectTimeout(int connectTimeout) {
    this.connectTimeout = connectTimeout;
  }

  public int getConnectTimeout() {
    return connectTimeout;
  }

  public List getMigrationList() {
    return migrationList;
  }

  /**
   * Appends each string not already present and keeps first-seen order: with [a] present, adding
   * [b, a, b] leaves [a, b]. Each element costs a linear contains, and any element that is not a
   * String makes the loop throw ClassCastException.
   */
  public void addMigrations(Collection migrations) {
    for (String migration : (Collection<String>) migrations) {
      if (!migrationList.contains(migration)) {
        migrationList.add(migration);
      }
    }
  }

  /**
   * Unlike addMigrations, addBranch, addTag and addShelf append duplicates as given.
   */
  public LocationOptionsBuilder addBranch(String branch) {
    branchList.add(branch);
    return this;
  }

  public List getBranchList() {
    return branchList;
  }

  public LocationOptionsBuilder addTag(String tag) {
    tagList.add(tag);
    return this;
  }

  public List getTagList() {
    return tagList;
  }

  public LocationOptionsBuilder addShelf(String shelf) {
    shelfList.add(shelf);
    return this;
  }

  public List getShelfList() {
    return shelfList;
  }

  public RevisionPropertyMapping getRevisionPropertyMapping() {
    return revisionPropertyMapping;
  }

  public void setRevisionPropertyMapping(RevisionPropertyMapping revisionPropertyMapping) {
    this.revisionPropertyMapping = revisionPropertyMapping;
  }

  public CommitMessageTemplate getSvnCommitMessage() {
    return svnCommitMessage;
  }

  public void setSvnCommitMessage(CommitMessageTemplate svnCommitMessage) {
    this.svnCommitMessage = svnCommitMessage;
  }

  public CommitMessageTemplate getGitCommitMessage() {
    return gitCommitMessage;
  }

  public void setGitCommitMessage(CommitMessageTemplate gitCommitMessage) {
    this.gitCommitMessage = gitCommitMessage;
  }

  public String getLocationId() {
    return locationId;
  }

  public String getTranslationRoot() {
    return translationRoot;
  }

  public LocationOptionsBuilder setTranslationRoot(String translationRoot) {
    this.translationRoot = translationRoot;
    return this;
  }

  public RepositoryLayout getLayout() {
    return layout;
  }

  public LocationOptionsBuilder setLayout(RepositoryLayout layout) {
    this.layout = layout;
    return this;
  }

  /**
   * Entries go into the list that getJavaOptions returns and LocationOptions keeps as javaOptions;
   * duplicates are kept.
   */
  public LocationOptionsBuilder addRevisionProperty(String property) {
    revisionProperties.add(property);
    return this;
  }

  public List getJavaOptions() {
    return revisionProperties;
  }

  public void setMinimalRevision(long minimalRevision) {
    this.minimalRevision = minimalRevision;
  }

  public long getMinimalRevision() {
    return minimalRevision;
  }

  public File getGitRepositoryRoot() {
    return gitRepositoryRoot;
  }

  public LocationOptionsBuilder setGitRepositoryRoot(File gitRepositoryRoot) {
    this.gitRepositoryRoot = gitRepositoryRoot;
    return this;
  }

  public AuthorMapping getAuthorMapping() {
    return authorMapping;
  }

  /**
   * Returns void, like setMinimalRevision and several later setters, so it ends a call chain.
   */
  public void setPathEncoding(String pathEncoding) {
    this.pathEncoding = pathEncoding;
  }

  public String getPathEncoding() {
    return pathEncoding;
  }

  public LocationOptionsBuilder setAuthorMapping(AuthorMapping authorMapping) {
    this.authorMapping = authorMapping;
    return this;
  }

  public boolean isProcessExternals() {
    return processExternals;
  }

  public LocationOptionsBuilder setProcessExternals(boolean processExternals) {
    this.processExternals = processExternals;
    return this;
  }

  public boolean isProcessEols() {
    return processEols;
  }

  public LocationOptionsBuilder setProcessEols(boolean processEols) {
    this.processEols = processEols;
    return this;
  }

  public boolean isProcessIgnores() {
    return processIgnores;
  }

  public boolean isProcessOtherProperties() {
    return processOtherProperties;
  }

  public LocationOptionsBuilder setProcessIgnores(boolean processIgnores) {
    this.processIgnores = processIgnores;
    return this;
  }

  public LocationOptionsBuilder setProcessOtherProperties(boolean processOtherProperties) {
    this.processOtherProperties = processOtherProperties;
    return this;
  }

  /**
   * allowTagRename, default false, is what LocationOptions stores as processTags.
   */
  public boolean isAllowTagRename() {
    return allowTagRename;
  }

  public LocationOptionsBuilder setAllowTagRename(boolean allowTagRename) {
    this.allowTagRename = allowTagRename;
    return this;
  }

  public boolean isTriggerSvnPostReceive() {
    return triggerSvnPostReceive;
  }

  public LocationOptionsBuilder setTriggerSvnPostReceive(boolean triggerSvnPostReceive) {
    this.triggerSvnPostReceive = triggerSvnPostReceive;
    return this;
  }

  public boolean isTriggerGitGc() {
    return triggerGitGc;
  }

  public LocationOptionsBuilder setTriggerGitGc(boolean triggerGitGc) {
    this.triggerGitGc = triggerGitGc;
    return this;
  }

  /**
   * keepEmptyBranches, default true, becomes LocationOptions.processRenames.
   */
  public boolean isKeepEmptyBranches() {
    return keepEmptyBranches;
  }

  public LocationOptionsBuilder setKeepEmptyBranches(boolean keepEmptyBranches) {
    this.keepEmptyBranches = keepEmptyBranches;
    return this;
  }

  public int getBranchPrefix() {
    return branchPrefix;
  }

  public String getTagPrefix() {
    return tagPrefix;
  }

  public void setBranchPrefix(int branchPrefix) {
    this.branchPrefix = branchPrefix;
  }

  public void setTagPrefix(String tagPrefix) {
    this.tagPrefix = tagPrefix;
  }

  public File getOutputDirectory() {
    return outputDirectory;
  }

  public LocationOptionsBuilder setOutputDirectory(File outputDirectory) {
    this.outputDirectory = outputDirectory;
    return this;
  }

  public boolean isAllowForcePush() {
    return allowForcePush;
  }

  public void setAllowForcePush(boolean allowForcePush) {
    this.allowForcePush = allowForcePush;
  }

  public CommitFilter getBranchReplacement() {
    return branchReplacement;
  }

  public void setBranchReplacement(CommitFilter branchReplacement) {
    this.branchReplacement = branchReplacement;
  }

  public CommitFilter getBranchDeletion() {
    return branchDeletion;
  }

  public void setBranchDeletion(CommitFilter branchDeletion) {
    this.branchDeletion = branchDeletion;
  }

  public boolean isProcessTags() {
    return processTags;
  }

  public void setProcessTags(boolean processTags) {
    this.processTags = processTags;
  }

  /**
   * Left false by the constructor; LocationOptions copies it into cleanStaleRefLocks.
   */
  public boolean isProcessRenames() {
    return processRenames;
  }

  public void setProcessRenames(boolean processRenames) {
    this.processRenames = processRenames;
  }

  /**
   * Each call builds a new LocationOptions from the current state, and the list fields of every
   * result share this builder's lists.
   */
  public LocationOptions build() {
    return new LocationOptions(this);
  }
}
