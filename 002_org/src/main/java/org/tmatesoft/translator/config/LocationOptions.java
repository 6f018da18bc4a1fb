/*
 * Holds one location's translation settings, copied once from a LocationOptionsBuilder by the
 * package-private constructor, which LocationOptionsBuilder.build() calls. The constructor reads
 * every value out of the builder, mostly through small private read methods, and the getters hand
 * those values back unchanged. Five references pass through Checks.checkNotNull on the way in, and
 * equals and hashCode dereference them without null tests. The final fields are never reassigned,
 * but the List fields are the builder's own list objects, so their contents can still change after
 * construction.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.internal.Checks;
import com.miratra.svngitkit.core.internal.authors.AuthorMapping;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.graph.CommitFilter;
import org.tmatesoft.translator.repository.RepositoryLayout;
import org.tmatesoft.translator.repository.RevisionPropertyMapping;

public class LocationOptions {
  /**
   * Defaults read by LocationOptionsBuilder's constructor. Several names share one value:
   * SKIP_DEFAULT and SKIP_TAGS are both false, while ENABLED, DEFAULT_TRUE and ENABLED_IGNORES are
   * all true. The builder takes its branch replacement filter from CommitFilter.REJECT_ALL and its
   * branch deletion filter from CommitFilter.ACCEPT_ALL through the two CommitFilter constants.
   */
  public static final boolean SKIP_DEFAULT = false;
  public static final boolean ENABLED = true;
  public static final boolean DEFAULT_TRUE = true;
  public static final boolean pathEncoding = false;
  public static final boolean SKIP_EOLS = false;
  public static final boolean ENABLED_IGNORES = true;
  public static final boolean SKIP_TAGS = false;
  public static final boolean SKIP_RENAMES = false;
  public static final CommitFilter DEFAULT_BRANCH_REPLACEMENT = CommitFilter.REJECT_ALL;
  public static final boolean ENABLED_FORCE_PUSH = true;
  public static final CommitFilter DEFAULT_BRANCH_DELETION = CommitFilter.ACCEPT_ALL;
  public static final boolean ENABLED_OTHER_PROPERTIES = true;
  public static final boolean ENABLED_TAGS = true;
  public static final boolean ENABLED_RENAMES = true;
  public static final boolean ENABLED_REVISIONS = true;
  /**
   * All fields below are set only in the constructor. The List fields (javaOptions, branchList,
   * tagList, shelfList, externalsFlag) are the same instances the builder's getters return, not
   * copies.
   */
  private final String locationId;
  private final String translationRoot;
  private final RepositoryLayout layout;
  private final File gitRepositoryRoot;
  private final AuthorMapping authorMapping;
  private final String pathEncodingName;
  private final boolean authorsFileEnabled;
  private final boolean processExternals;
  private final boolean processEols;
  private final boolean processIgnores;
  private final boolean processOtherProperties;
  private final boolean processTags;
  private final boolean processRenames;
  private final boolean followFirstParent;
  private final CommitFilter allowBranchReplacement;
  private final CommitFilter allowBranchDeletion;
  private final boolean allowForcePush;
  private final boolean cleanStaleRefLocks;
  private final boolean triggerSvnPostReceive;
  private final boolean triggerGitGc;
  private final List javaOptions;
  private final long minimalRevision;
  private final boolean revisionFlag;
  private final int connectTimeout;
  private final int minimalRevisionCount;
  private final String eolsFlag;
  private final List branchList;
  private final List tagList;
  private final List shelfList;
  private final List externalsFlag;
  private final RevisionPropertyMapping revisionPropertyMapping;
  private final CommitMessageTemplate svnCommitMessage;
  private final CommitMessageTemplate gitCommitMessage;
  private final File workingDirectory;

  /**
   * Not every field takes the builder value of the same name; the lines below note each place
   * where the source differs.
   */
  LocationOptions(LocationOptionsBuilder builder) {
    this.locationId = readLocationId(builder);
    this.translationRoot = readTranslationRoot(builder);
    this.layout = readLayout(builder);
    this.gitRepositoryRoot = readGitRepositoryRoot(builder);
    this.authorMapping = readAuthorMapping(builder);
    this.pathEncodingName = readPathEncodingName(builder);
    this.processExternals = readProcessExternals(builder);
    this.processEols = readProcessEols(builder);
    this.processIgnores = readProcessIgnores(builder);
    this.processOtherProperties = readProcessOtherProperties(builder);
    // processTags takes the builder's allowTagRename flag, which defaults to false, not the
    // builder's processTags flag.
    this.processTags = readAllowTagRename(builder);
    // processRenames takes the builder's keepEmptyBranches flag, which the builder defaults to
    // true.
    this.processRenames = readKeepEmptyBranches(builder);
    // followFirstParent takes the builder's processTags flag, which defaults to true.
    this.followFirstParent = builder.isProcessTags();
    this.allowBranchReplacement = builder.getBranchReplacement();
    this.allowBranchDeletion = builder.getBranchDeletion();
    this.allowForcePush = builder.isAllowForcePush();
    // cleanStaleRefLocks takes the builder's processRenames flag. The builder's constructor never
    // sets that flag, so it stays false unless setProcessRenames was called.
    this.cleanStaleRefLocks = builder.isProcessRenames();
    // javaOptions is the builder's list filled by addRevisionProperty, reached through the
    // builder's getJavaOptions.
    this.javaOptions = readJavaOptions(builder);
    this.minimalRevision = readMinimalRevision(builder);
    // minimalRevisionCount is the builder's int branchPrefix (0 unless set), and eolsFlag on the
    // next line is the builder's tagPrefix string (null unless set).
    this.minimalRevisionCount = builder.getBranchPrefix();
    this.eolsFlag = builder.getTagPrefix();
    this.authorsFileEnabled = readAuthorsFileEnabled(builder);
    this.revisionFlag = readRevisionFlag(builder);
    this.connectTimeout = readConnectTimeout(builder);
    this.branchList = readBranchList(builder);
    this.tagList = readTagList(builder);
    this.shelfList = readShelfList(builder);
    this.triggerSvnPostReceive = readTriggerSvnPostReceive(builder);
    this.triggerGitGc = readTriggerGitGc(builder);
    // externalsFlag is the builder's migration list, which addMigrations fills without duplicates.
    this.externalsFlag = builder.getMigrationList();
    this.revisionPropertyMapping = readRevisionPropertyMapping(builder);
    // Both commit message templates are stored as given and may be null, which is the builder's
    // default.
    this.svnCommitMessage = builder.getSvnCommitMessage();
    this.gitCommitMessage = builder.getGitCommitMessage();
    // workingDirectory is the builder's outputDirectory, null unless setOutputDirectory was
    // called, and getOutputDirectory returns it.
    this.workingDirectory = readOutputDirectory(builder);
  }

  private long readMinimalRevision(LocationOptionsBuilder builder) {
    return builder.getMinimalRevision();
  }

  private List readJavaOptions(LocationOptionsBuilder builder) {
    return builder.getJavaOptions();
  }

  /**
   * Checks.checkNotNull is applied to the id here and to the layout, git root, author mapping and
   * path encoding below. translationRoot and every other value are taken without that check.
   */
  private String readLocationId(LocationOptionsBuilder builder) {
    return (String) Checks.checkNotNull((Object) builder.getLocationId());
  }

  private String readTranslationRoot(LocationOptionsBuilder builder) {
    return builder.getTranslationRoot();
  }

  private File readGitRepositoryRoot(LocationOptionsBuilder builder) {
    return (File) Checks.checkNotNull(builder.getGitRepositoryRoot());
  }

  private RepositoryLayout readLayout(LocationOptionsBuilder builder) {
    return (RepositoryLayout) Checks.checkNotNull(builder.getLayout());
  }

  private AuthorMapping readAuthorMapping(LocationOptionsBuilder builder) {
    return (AuthorMapping) Checks.checkNotNull(builder.getAuthorMapping());
  }

  private String readPathEncodingName(LocationOptionsBuilder builder) {
    return (String) Checks.checkNotNull((Object) builder.getPathEncoding());
  }

  private boolean readProcessExternals(LocationOptionsBuilder builder) {
    return builder.isProcessExternals();
  }

  private boolean readProcessEols(LocationOptionsBuilder builder) {
    return builder.isProcessEols();
  }

  private boolean readProcessIgnores(LocationOptionsBuilder builder) {
    return builder.isProcessIgnores();
  }

  private boolean readProcessOtherProperties(LocationOptionsBuilder builder) {
    return builder.isProcessOtherProperties();
  }

  private boolean readAllowTagRename(LocationOptionsBuilder builder) {
    return builder.isAllowTagRename();
  }

  private boolean readKeepEmptyBranches(LocationOptionsBuilder builder) {
    return builder.isKeepEmptyBranches();
  }

  private boolean readAuthorsFileEnabled(LocationOptionsBuilder builder) {
    return builder.isAuthorsFileEnabled();
  }

  private boolean readTriggerSvnPostReceive(LocationOptionsBuilder builder) {
    return builder.isTriggerSvnPostReceive();
  }

  private boolean readTriggerGitGc(LocationOptionsBuilder builder) {
    return builder.isTriggerGitGc();
  }

  private boolean readRevisionFlag(LocationOptionsBuilder builder) {
    return builder.isRevisionFlag();
  }

  private int readConnectTimeout(LocationOptionsBuilder builder) {
    return builder.getConnectTimeout();
  }

  private List readBranchList(LocationOptionsBuilder builder) {
    return builder.getBranchList();
  }

  private List readTagList(LocationOptionsBuilder builder) {
    return builder.getTagList();
  }

  private List readShelfList(LocationOptionsBuilder builder) {
    return builder.getShelfList();
  }

  private File readOutputDirectory(LocationOptionsBuilder builder) {
    return builder.getOutputDirectory();
  }

  private RevisionPropertyMapping readRevisionPropertyMapping(LocationOptionsBuilder builder) {
    return builder.getRevisionPropertyMapping();
  }

  public List getExternalsFlag() {
    return externalsFlag;
  }

  public int getMinimalRevisionCount() {
    return minimalRevisionCount;
  }

  public String getEolsFlag() {
    return eolsFlag;
  }

  public String locationId() {
    return locationId;
  }

  public List getJavaOptions() {
    return javaOptions;
  }

  public long getMinimalRevision() {
    return minimalRevision;
  }

  public String translationRoot() {
    return translationRoot;
  }

  public RepositoryLayout layout() {
    return layout;
  }

  public File gitRepositoryRoot() {
    return gitRepositoryRoot;
  }

  public AuthorMapping authorMapping() {
    return authorMapping;
  }

  public String pathEncodingName() {
    return pathEncodingName;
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

  public CommitFilter getBranchReplacement() {
    return allowBranchReplacement;
  }

  public CommitFilter getBranchDeletion() {
    return allowBranchDeletion;
  }

  public boolean isAllowForcePush() {
    return allowForcePush;
  }

  public boolean isCleanStaleRefLocks() {
    return cleanStaleRefLocks;
  }

  public boolean isAuthorsFileEnabled() {
    return authorsFileEnabled;
  }

  public boolean isRevisionFlag() {
    return revisionFlag;
  }

  public int getConnectTimeout() {
    return connectTimeout;
  }

  public List getBranchList() {
    return branchList;
  }

  public List getTagList() {
    return tagList;
  }

  public List getShelfList() {
    return shelfList;
  }

  public boolean isTriggerSvnPostReceive() {
    return triggerSvnPostReceive;
  }

  public boolean isTriggerGitGc() {
    return triggerGitGc;
  }

  public RevisionPropertyMapping getRevisionPropertyMapping() {
    return revisionPropertyMapping;
  }

  public CommitMessageTemplate getSvnCommitMessage() {
    return svnCommitMessage;
  }

  public CommitMessageTemplate getGitCommitMessage() {
    return gitCommitMessage;
  }

  public File getOutputDirectory() {
    return workingDirectory;
  }

  /**
   * Equality compares only these fields: minimalRevision, the processEols, processExternals,
   * processIgnores, processOtherProperties and processTags flags, authorMapping,
   * gitRepositoryRoot, javaOptions, layout, locationId, pathEncodingName and translationRoot. Two
   * instances that differ only in other fields, such as the branch lists or the commit message
   * templates, are equal. hashCode uses the same set, so equal objects keep equal hashes.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LocationOptions that = (LocationOptions) o;
    // The primitive comparisons come first, so instances that differ in a flag or revision are
    // rejected before any equals call on a reference field.
    if (minimalRevision != that.minimalRevision) {
      return false;
    }
    if (processEols != that.processEols) {
      return false;
    }
    if (processExternals != that.processExternals) {
      return false;
    }
    if (processIgnores != that.processIgnores) {
      return false;
    }
    if (processOtherProperties != that.processOtherProperties) {
      return false;
    }
    if (processTags != that.processTags) {
      return false;
    }
    // These reference fields are dereferenced without null tests. The five checked in the
    // constructor went through Checks.checkNotNull, and javaOptions comes from a list the builder
    // creates in its field initialiser.
    if (!authorMapping.equals(that.authorMapping)) {
      return false;
    }
    if (!gitRepositoryRoot.equals(that.gitRepositoryRoot)) {
      return false;
    }
    if (!javaOptions.equals(that.javaOptions)) {
      return false;
    }
    if (!layout.equals(that.layout)) {
      return false;
    }
    if (!locationId.equals(that.locationId)) {
      return false;
    }
    if (!pathEncodingName.equals(that.pathEncodingName)) {
      return false;
    }
    // translationRoot is not checked on the way in. Here two nulls count as equal, and a null
    // against a non-null value counts as different.
    if (translationRoot != null ? !translationRoot.equals(that.translationRoot) : that.translationRoot != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Folds the same fields equals compares with a multiplier of 31. Booleans add 1 or 0, and a
    // null translationRoot adds 0.
    int result = locationId.hashCode();
    result = 31 * result + (translationRoot != null ? translationRoot.hashCode() : 0);
    result = 31 * result + layout.hashCode();
    result = 31 * result + gitRepositoryRoot.hashCode();
    result = 31 * result + authorMapping.hashCode();
    result = 31 * result + pathEncodingName.hashCode();
    result = 31 * result + (processExternals ? 1 : 0);
    result = 31 * result + (processEols ? 1 : 0);
    result = 31 * result + (processIgnores ? 1 : 0);
    result = 31 * result + (processOtherProperties ? 1 : 0);
    result = 31 * result + (processTags ? 1 : 0);
    result = 31 * result + javaOptions.hashCode();
    // Folds the long into an int by XORing its high and low halves. For the builder default of -1,
    // the shift gives 0x00000000FFFFFFFF, the XOR gives 0xFFFFFFFF00000000, and the int cast keeps
    // the low half, 0. A revision of 5 contributes 5.
    result = 31 * result + (int) (minimalRevision ^ (minimalRevision >>> 32));
    return result;
  }

  @Override
  public String toString() {
    // Lists the id, root, layout, encoding, the processing and follow flags, both branch filters,
    // force push, javaOptions and minimalRevision. The branch, tag and shelf lists, the timeout,
    // the hook triggers and the commit message templates are left out.
    StringBuilder builder = new StringBuilder();
    builder.append("LocationOptions");
    builder.append("[locationId='").append(locationId).append('\'');
    builder.append(", translationRoot='").append(translationRoot).append('\'');
    builder.append(", layout=").append(layout);
    builder.append(", gitRepositoryRoot=").append(gitRepositoryRoot);
    builder.append(", authorMapping=").append(authorMapping);
    builder.append(", pathEncoding='").append(pathEncodingName).append('\'');
    builder.append(", processExternals=").append(processExternals);
    builder.append(", processEols=").append(processEols);
    builder.append(", processIgnores=").append(processIgnores);
    builder.append(", processOtherProperties=").append(processOtherProperties);
    builder.append(", processTags=").append(processTags);
    builder.append(", processRenames=").append(processRenames);
    builder.append(", followFirstParent=").append(followFirstParent);
    builder.append(", allowBranchReplacement=").append(allowBranchReplacement);
    builder.append(", allowBranchDeletion=").append(allowBranchDeletion);
    builder.append(", allowForcePush=").append(allowForcePush);
    builder.append(", javaOptions=").append(javaOptions);
    builder.append(", minimalRevision=").append(minimalRevision);
    builder.append(']');
    return builder.toString();
  }
}
