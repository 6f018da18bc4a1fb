/*
 * Defines configuration keys as immutable values made of a section, an optional sub-name and a
 * name, and keeps a process-wide registry of the built-in ones. Each public constant is built
 * while the class initialises and is added to the registry, in declaration order, through
 * registerDefault, register or registerWithSubName; all() and lookup read that registry. The
 * create and with methods make further keys that are never registered. Such a key still compares
 * equal to a registered constant with the same section, sub-name and name, because equals and
 * hashCode ignore the multi-valued flag. Keys carry no value of their own: ProjectContext and the
 * config sections read and write values under them.
 */
package org.tmatesoft.translator.config;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.MessageCatalog;

public class OptionName {
  /**
   * Declared before every constant because static fields initialise in textual order, so a
   * register call placed above this line would meet a null set. A LinkedHashSet keeps registration
   * order, which all() and lookup expose. It also drops a second key equal to one already held:
   * register would still return the new instance, while the set keeps the first one.
   */
  private static final Set<OptionName> registry = new LinkedHashSet<OptionName>();

  /**
   * Most keys are single-valued and go through registerDefault; keys that can hold several values,
   * such as authorsFile, branches, tags, skip or javaOptions, are created with register(...,
   * true).
   */
  public static final OptionName logs = registerDefault(OptionValue.GENERAL, "logs");
  public static final OptionName logLevel = registerDefault(OptionValue.GENERAL, "logLevel");

  public static final OptionName generalShared = registerDefault(OptionValue.GENERAL, "shared");
  public static final OptionName checkWritableFiles = registerDefault(OptionValue.GENERAL, "checkWritableFiles");
  public static final OptionName errorReport = registerDefault(OptionValue.GENERAL, "errorReport");
  /**
   * The same name under different sections, such as authorsFile under general, svn and git, or
   * port under server, hook and daemon, gives distinct keys, because equals and hashCode include
   * the section.
   */
  public static final OptionName generalAuthorsFile = register(OptionValue.GENERAL, "authorsFile", true);
  public static final OptionName authorsFileEncoding = registerDefault(OptionValue.GENERAL, "authorsFileEncoding");
  public static final OptionName mapGitCommitter = registerDefault(OptionValue.GENERAL, "mapGitCommitter");
  public static final OptionName rejectUnmappedGitAuthor = registerDefault(OptionValue.GENERAL, "rejectUnmappedGitAuthor");
  public static final OptionName defaultDomain = registerDefault(OptionValue.GENERAL, "defaultDomain");
  public static final OptionName failSafe = registerDefault(OptionValue.GENERAL, "failSafe");
  public static final OptionName testHook = registerDefault(OptionValue.GENERAL, "testHook");
  public static final OptionName generalPathEncoding = registerDefault(OptionValue.GENERAL, "pathEncoding");
  public static final OptionName gitPath = registerDefault(OptionValue.GENERAL, "gitPath");
  public static final OptionName streamFileThreshold = registerDefault(OptionValue.GENERAL, "streamFileThreshold");
  public static final OptionName generalJavaHome = registerDefault(OptionValue.GENERAL, "javaHome");

  public static final OptionName serverPort = registerDefault(OptionValue.SERVER, "port");
  public static final OptionName serverHost = registerDefault(OptionValue.SERVER, "host");
  public static final OptionName serverPath = registerDefault(OptionValue.SERVER, "path");

  public static final OptionName hookToken = registerDefault(OptionValue.HOOK, "token");
  public static final OptionName hookPort = registerDefault(OptionValue.HOOK, "port");
  public static final OptionName hookUserId = registerDefault(OptionValue.HOOK, "userId");
  public static final OptionName hookRepository = registerDefault(OptionValue.HOOK, "repository");
  public static final OptionName triggerSvnPostReceive = registerDefault(OptionValue.HOOK, "triggerSvnPostReceive");

  public static final OptionName svnUrl = registerDefault(OptionValue.SVN, "url");
  public static final OptionName svnAuth = registerDefault(OptionValue.SVN, "auth");
  public static final OptionName svnAuthorsFile = register(OptionValue.SVN, "authorsFile", true);
  public static final OptionName svnPathEncoding = registerDefault(OptionValue.SVN, "pathEncoding");
  public static final OptionName svnLayout = registerDefault(OptionValue.SVN, "layout");
  public static final OptionName svnTrunk = registerDefault(OptionValue.SVN, "trunk");
  public static final OptionName svnBranches = register(OptionValue.SVN, "branches", true);
  public static final OptionName svnTags = register(OptionValue.SVN, "tags", true);
  public static final OptionName svnShelves = registerDefault(OptionValue.SVN, "shelves");
  public static final OptionName svnMinimalRevision = registerDefault(OptionValue.SVN, "minimalRevision");
  public static final OptionName svnExcludeBranches = register(OptionValue.SVN, "excludeBranches", true);
  public static final OptionName svnExcludeTags = register(OptionValue.SVN, "excludeTags", true);
  public static final OptionName svnSkip = register(OptionValue.SVN, "skip", true);
  public static final OptionName svnIncludePath = register(OptionValue.SVN, "includePath", true);
  public static final OptionName svnExcludePath = register(OptionValue.SVN, "excludePath", true);

  /**
   * TranslatorSettings' allowBranchReplacement and allowBranchDeletion keys in the "svn" section,
   * built here by name: that class's constants are still null while its own initialisation is what
   * started this one. createForSection registers nothing, so these are new unregistered instances,
   * and all() and lookup find them only if an equal key was registered above.
   */
  public static final OptionName svnModule = createForSection("svn", null, "allowBranchReplacement");
  public static final OptionName svnModuleAlt = createForSection("svn", null, "allowBranchDeletion");

  public static final OptionName gitRepository = registerDefault(OptionValue.GIT, "repository");
  public static final OptionName gitShared = registerDefault(OptionValue.GIT, "shared");
  public static final OptionName gitTranslationRoot = registerDefault(OptionValue.GIT, "translationRoot");
  public static final OptionName gitAuthorsFile = register(OptionValue.GIT, "authorsFile", true);
  public static final OptionName gitPathEncoding = registerDefault(OptionValue.GIT, "pathEncoding");
  public static final OptionName gitLayout = registerDefault(OptionValue.GIT, "layout");
  public static final OptionName gitTrunk = registerDefault(OptionValue.GIT, "trunk");
  public static final OptionName gitBranches = register(OptionValue.GIT, "branches", true);
  public static final OptionName gitTags = register(OptionValue.GIT, "tags", true);
  public static final OptionName gitShelves = registerDefault(OptionValue.GIT, "shelves");
  public static final OptionName gitMinimalRevision = registerDefault(OptionValue.GIT, "minimalRevision");
  public static final OptionName gitSkip = register(OptionValue.GIT, "skip", true);

  public static final OptionName propExternals = registerDefault(OptionValue.TRANSLATION, "externals");
  public static final OptionName propEols = registerDefault(OptionValue.TRANSLATION, "eols");
  public static final OptionName propIgnores = registerDefault(OptionValue.TRANSLATION, "ignores");
  public static final OptionName propOtherProperties = registerDefault(OptionValue.TRANSLATION, "otherProperties");
  public static final OptionName propTags = registerDefault(OptionValue.TRANSLATION, "tags");
  public static final OptionName propRenames = registerDefault(OptionValue.TRANSLATION, "renames");
  public static final OptionName propFollowFirstParent = registerDefault(OptionValue.TRANSLATION, "followFirstParent");
  public static final OptionName propUseGlueFetch = registerDefault(OptionValue.TRANSLATION, "useGlueFetch");
  public static final OptionName propCreateEmptySvnCommits = registerDefault(OptionValue.TRANSLATION, "createEmptySvnCommits");
  public static final OptionName propCreateEmptyGitCommits = registerDefault(OptionValue.TRANSLATION, "createEmptyGitCommits");
  public static final OptionName propTimezone = registerDefault(OptionValue.TRANSLATION, "timezone");

  public static final OptionName daemonIdleTimeout = registerDefault(OptionValue.DAEMON, "idleTimeout");
  public static final OptionName daemonLaunchTimeout = registerDefault(OptionValue.DAEMON, "launchTimeout");
  public static final OptionName daemonClasspath = registerDefault(OptionValue.DAEMON, "classpath");
  public static final OptionName daemonPidFile = registerDefault(OptionValue.DAEMON, "pidFile");
  public static final OptionName daemonConfig = registerDefault(OptionValue.DAEMON, "config");
  public static final OptionName daemonJavaOptions = register(OptionValue.DAEMON, "javaOptions", true);
  public static final OptionName daemonLogs = registerDefault(OptionValue.DAEMON, "logs");
  public static final OptionName daemonJavaHome = registerDefault(OptionValue.DAEMON, "javaHome");
  public static final OptionName daemonPort = registerDefault(OptionValue.DAEMON, "port");
  /**
   * The only key registered with a sub-name: it is directory under sub-name shared in the daemon
   * section. lookup therefore finds it only when given sub-name "shared" and name "directory"; a
   * null sub-name never matches it.
   */
  public static final OptionName daemonSharedDirectory = registerWithSubName(OptionValue.DAEMON, "shared", "directory");

  public static final OptionName launcherJavaOptions = register(OptionValue.LAUNCHER, "javaOptions", true);
  public static final OptionName launcherDebug = registerDefault(OptionValue.LAUNCHER, "debug");
  public static final OptionName launcherDirectory = registerDefault(OptionValue.LAUNCHER, "directory");

  public static final OptionName svnHook = registerDefault(OptionValue.HOOK_SCRIPTS, "svnHook");
  public static final OptionName gitHook = registerDefault(OptionValue.HOOK_SCRIPTS, "gitHook");

  public static final OptionName failOnTranslation = registerDefault(OptionValue.BEHAVIOR, "failOnTranslation");
  public static final OptionName daemonLaunch = registerDefault(OptionValue.BEHAVIOR, "daemonLaunch");

  /**
   * These git keys are declared apart from the other git keys, so they come later in registration
   * order and appear after the translation, daemon, launcher and other keys declared above them
   * when all() is iterated.
   */
  public static final OptionName gitDirection = registerDefault(OptionValue.GIT, "direction");
  public static final OptionName gitLicenseId = registerDefault(OptionValue.GIT, "licenseId");

  public static final OptionName licenseId = registerDefault(OptionValue.LICENSE, "id");
  public static final OptionName licenseTrial = registerDefault(OptionValue.LICENSE, "trial");
  public static final OptionName licenseName = registerDefault(OptionValue.LICENSE, "name");
  public static final OptionName licensePurchaseId = registerDefault(OptionValue.LICENSE, "purchaseId");
  public static final OptionName licenseRegisterTime = registerDefault(OptionValue.LICENSE, "registerTime");
  public static final OptionName licenseRegisteredGlobalCommittersLimit = registerDefault(OptionValue.LICENSE, "registeredGlobalCommittersLimit");
  public static final OptionName licenseRegisteredGitLabUsersLimit = registerDefault(OptionValue.LICENSE, "registeredGitLabUsersLimit");
  public static final OptionName licenseRegisteredGitCommittersLimit = registerDefault(OptionValue.LICENSE, "registeredGitCommittersLimit");
  public static final OptionName licenseRegisteredSvnCommittersLimit = registerDefault(OptionValue.LICENSE, "registeredSvnCommittersLimit");
  public static final OptionName licenseRegisteredCommittersLimit = registerDefault(OptionValue.LICENSE, "registeredCommittersLimit");
  public static final OptionName licenseRegisteredRepositoriesLimit = registerDefault(OptionValue.LICENSE, "registeredRepositoriesLimit");
  public static final OptionName licenseGlobalCommittersLimit = registerDefault(OptionValue.LICENSE, "globalCommittersLimit");
  public static final OptionName licenseGitLabUsersLimit = registerDefault(OptionValue.LICENSE, "gitLabUsersLimit");
  public static final OptionName licenseGitCommittersLimit = registerDefault(OptionValue.LICENSE, "gitCommittersLimit");
  public static final OptionName licenseSvnCommittersLimit = registerDefault(OptionValue.LICENSE, "svnCommittersLimit");
  public static final OptionName licenseCommittersLimit = registerDefault(OptionValue.LICENSE, "committersLimit");
  public static final OptionName licenseRepositoriesLimit = registerDefault(OptionValue.LICENSE, "repositoriesLimit");
  public static final OptionName licenseVersions = registerDefault(OptionValue.LICENSE, "versions");
  public static final OptionName licenseUpgradeUntilTime = registerDefault(OptionValue.LICENSE, "upgradeUntilTime");
  public static final OptionName licenseExpireTime = registerDefault(OptionValue.LICENSE, "expireTime");
  public static final OptionName licenseRepositoryId = registerDefault(OptionValue.LICENSE, "repositoryId");
  public static final OptionName licenseAsyncCheck = registerDefault(OptionValue.LICENSE, "asyncCheck");

  public static final OptionName telemetryUrl = registerDefault(OptionValue.TELEMETRY, "url");

  public static final OptionName stateId = registerDefault(OptionValue.STATE, "id");
  public static final OptionName stateLicense = registerDefault(OptionValue.STATE, "license");
  public static final OptionName stateInstallTime = registerDefault(OptionValue.STATE, "installTime");
  public static final OptionName stateInstallTime31x = registerDefault(OptionValue.STATE, "31xInstallTime");
  public static final OptionName stateInitialRevision = registerDefault(OptionValue.STATE, "initialRevision");
  public static final OptionName stateRegisterTime = registerDefault(OptionValue.STATE, "registerTime");
  public static final OptionName stateGlobalCommittersLimit = registerDefault(OptionValue.STATE, "globalCommittersLimit");
  public static final OptionName stateGitLabUsersLimit = registerDefault(OptionValue.STATE, "gitLabUsersLimit");
  public static final OptionName stateGitLabToken = registerDefault(OptionValue.STATE, "gitLabToken");
  public static final OptionName stateGitLabPort = registerDefault(OptionValue.STATE, "gitLabPort");
  public static final OptionName stateCommittersLimit = registerDefault(OptionValue.STATE, "committersLimit");
  public static final OptionName stateGitCommittersLimit = registerDefault(OptionValue.STATE, "gitCommittersLimit");
  public static final OptionName stateSvnCommittersLimit = registerDefault(OptionValue.STATE, "svnCommittersLimit");
  public static final OptionName stateRepositoriesLimit = registerDefault(OptionValue.STATE, "repositoriesLimit");
  public static final OptionName statePath = registerDefault(OptionValue.STATE, "path");
  public static final OptionName stateModifiedTime = registerDefault(OptionValue.STATE, "modifiedTime");

  public static final OptionName runTime = registerDefault(OptionValue.RUN, "time");
  public static final OptionName runPath = registerDefault(OptionValue.RUN, "path");

  public static final OptionName committerName = registerDefault(OptionValue.COMMITTER, "name");
  public static final OptionName committerEmail = registerDefault(OptionValue.COMMITTER, "email");
  public static final OptionName committerSvnUserName = registerDefault(OptionValue.COMMITTER, "svnUserName");
  public static final OptionName committerCommit = registerDefault(OptionValue.COMMITTER, "commit");
  public static final OptionName committerDate = registerDefault(OptionValue.COMMITTER, "date");
  public static final OptionName committerRepository = registerDefault(OptionValue.COMMITTER, "repository");
  public static final OptionName committerGroup = registerDefault(OptionValue.COMMITTER, "group");

  public static final OptionName fallbackCommitterName = registerDefault(OptionValue.FALLBACK_COMMITTER, "name");
  public static final OptionName fallbackCommitterEmail = registerDefault(OptionValue.FALLBACK_COMMITTER, "email");
  public static final OptionName fallbackCommitterSvnUserName = registerDefault(OptionValue.FALLBACK_COMMITTER, "svnUserName");
  public static final OptionName fallbackCommitterCommit = registerDefault(OptionValue.FALLBACK_COMMITTER, "commit");
  public static final OptionName fallbackCommitterDate = registerDefault(OptionValue.FALLBACK_COMMITTER, "date");
  public static final OptionName fallbackCommitterRepository = registerDefault(OptionValue.FALLBACK_COMMITTER, "repository");
  public static final OptionName fallbackCommitterGroup = registerDefault(OptionValue.FALLBACK_COMMITTER, "group");

  /**
   * Set to true only by register; every other factory and every with method produce false. It
   * takes no part in equals or hashCode, so it never decides whether two keys match.
   */
  private final boolean multiValued;

  @NotNull
  private final OptionValue section;
  /**
   * Null means the key sits directly in its section; equals, hashCode, toString, getDescription
   * and lookup all treat null as no sub-name rather than as a string.
   */
  @Nullable
  private final String subName;
  @NotNull
  private final String name;

  private static OptionName registerDefault(@NotNull OptionValue section, @NotNull String name) {
    return register(section, name, false);
  }

  /**
   * Always registers with a null sub-name. Passing true here is the only way to obtain a
   * multi-valued key.
   */
  private static OptionName register(@NotNull OptionValue section, @NotNull String name, boolean multiValued) {
    OptionName result = new OptionName(section, null, name, multiValued);

    registry.add(result);

    return result;
  }

  /**
   * Always single-valued, because it uses the three-argument constructor; it is the only factory
   * that registers a key with a sub-name.
   */
  private static OptionName registerWithSubName(@NotNull OptionValue section, @NotNull String subName, @NotNull String name) {
    OptionName result = new OptionName(section, subName, name);

    registry.add(result);

    return result;
  }

  @NotNull
  public static Collection<OptionName> all() {
    // Hands out the registry set itself rather than a copy, iterated in registration order. Keys
    // made by create, createForSection or the with methods are never added to it.
    return registry;
  }

  @Nullable
  public static OptionName lookup(String sectionName, String subName, String name) {
    OptionValue section = OptionValue.forName(sectionName);

    // A linear scan in registration order that returns the first key whose section and name match.
    // Sub-names match when both are null, or when the given one is non-null and equal; for
    // example, a call with a null sub-name and name "directory" skips daemonSharedDirectory.
    for (OptionName optionName : all()) {
      if (optionName.getSection().equals(section) && optionName.getName().equals(name) && (subName == null && optionName.getSubName() == null || subName != null && subName.equals(optionName.getSubName()))) {
        return optionName;
      }
    }
    
    // Reached also for keys that exist only as unregistered instances, such as the private ones
    // AuthorEntry builds with createUnregistered.
    return null;
  }

  /**
   * Never consults the registry. It always builds a new unregistered, single-valued instance,
   * which still equals a registered constant with the same key.
   */
  @NotNull
  public static OptionName createForSection(@NotNull String sectionName, @Nullable String subName, @NotNull String name) {
    // Looks up the section with OptionValue.forName and then defers to
    // createUnregisteredWithSubName, so the result carries the multi-valued flag false even when
    // it equals a multi-valued constant such as svnBranches.
    return createUnregisteredWithSubName(OptionValue.forName(sectionName), subName, name);
  }

  @NotNull
  public static OptionName createUnregistered(@NotNull OptionValue section, @NotNull String name) {
    // Nothing is added to the registry. The key can still serve as a map or set key in place of a
    // registered constant with the same section and name, since equals matches them.
    return new OptionName(section, null, name);
  }

  @NotNull
  public static OptionName createUnregisteredWithSubName(@NotNull OptionValue section, @Nullable String subName, @NotNull String name) {
    return new OptionName(section, subName, name);
  }

  /**
   * Delegates with multiValued false; this is how every key not created through register ends up
   * single-valued.
   */
  private OptionName(@NotNull OptionValue section, @Nullable String subName, @NotNull String name) {
    this(section, subName, name, false);
  }

  private OptionName(@NotNull OptionValue section, @Nullable String subName, @NotNull String name, boolean multiValued) {
    this.section = section;
    this.subName = subName;
    this.name = name;
    this.multiValued = multiValued;
  }

  public boolean isMultiValued() {
    return multiValued;
  }

  @NotNull
  public OptionValue getSection() {
    return section;
  }

  @Nullable
  public String getSubName() {
    return subName;
  }

  @NotNull
  public String getName() {
    return name;
  }

  @Nullable
  public String getDescription() {
    // Asks the message catalog under the section's name. The key is the name alone, or the
    // sub-name, a dot and the name when a sub-name is set; for daemonSharedDirectory this gives
    // "shared.directory". Whatever the catalog returns, null included, is passed through.
    return MessageCatalog.getInstance().getSettingDescription(getSection().getName(), getSubName() == null ? getName() : getSubName() + "." + getName());
  }

  public OptionName withSubName(@Nullable String subName) {
    // Always builds a new unregistered key, even when the sub-name is unchanged, and drops the
    // multi-valued flag. For example, svnBranches.withSubName(null) equals svnBranches, yet its
    // isMultiValued() returns false.
    return OptionName.createUnregisteredWithSubName(getSection(), subName, getName());
  }

  public OptionName withSectionName(@NotNull String sectionName) {
    // Returns this same instance, multi-valued flag included, when the section name already
    // matches. Otherwise createForSection builds an unregistered, single-valued key that keeps the
    // sub-name and the name.
    if (getSection().getName().equals(sectionName)) {
      return this;
    }

    return createForSection(sectionName, getSubName(), getName());
  }

  public OptionName withSection(@NotNull OptionValue section) {
    // Unlike withSectionName, this always builds a new instance, even for the key's own section,
    // so the multi-valued flag is lost in every case.
    return createUnregisteredWithSubName(section, getSubName(), getName());
  }

  @Override
  public boolean equals(Object optionValue) {
    // Compares name, section and sub-name only, leaving out multiValued, so a registered constant
    // and an unregistered copy of it can be used interchangeably as keys.
    if (this == optionValue) {
      return true;
    }

    // Uses getClass() rather than instanceof, so an instance of any subclass never equals an
    // OptionName.
    if (optionValue == null || getClass() != optionValue.getClass()) {
      return false;
    }

    OptionName other = (OptionName) optionValue;

    if (!name.equals(other.name)) {
      return false;
    }

    if (!section.equals(other.section)) {
      return false;
    }

    // A null sub-name equals only another null sub-name, which matches the 0 that hashCode uses
    // for a null sub-name.
    if (subName != null) {
      if (!subName.equals(other.subName)) {
        return false;
      }
    } else {
      if (other.subName != null) {
        return false;
      }
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the same three fields that equals compares, in the order section, sub-name, name,
    // with 0 for a null sub-name. Leaving out multiValued keeps equal keys on equal hashes.
    int result = section.hashCode();

    result = 31 * result + (subName != null ? subName.hashCode() : 0);
    result = 31 * result + name.hashCode();

    return result;
  }

  @Override
  public String toString() {
    // Joins the section name, the optional sub-name and the name with dots. daemonSharedDirectory
    // prints as the daemon section's name followed by ".shared.directory"; a key without a
    // sub-name prints as the section name, a dot and the name.
    StringBuilder builder = new StringBuilder();

    builder.append(getSection().getName());
    builder.append('.');

    if (getSubName() != null) {
      builder.append(getSubName());
      builder.append('.');
    }

    builder.append(getName());

    return builder.toString();
  }

  // The names under which the config sections and the project context use the methods above.

  public OptionName withSection(@NotNull String sectionName) {
    // Behaves exactly like withSectionName, including returning this when the section already
    // matches. The overload that takes an OptionValue behaves differently: it always builds a
    // copy.
    return withSectionName(sectionName);
  }

  /**
   * Behaves exactly like withSubName: the result is always a new, unregistered, single-valued key.
   */
  public OptionName withSubsection(@Nullable String subName) {
    return withSubName(subName);
  }

  @Nullable
  public String getSubsection() {
    return getSubName();
  }

  @NotNull
  public static OptionName create(@NotNull OptionValue section, @NotNull String name) {
    // Behaves exactly like createUnregistered, so the private daemon keys that SyncSession builds
    // with it are absent from all() and lookup.
    return createUnregistered(section, name);
  }

  // The names under which other 006 callers know some options above.
  public static final OptionName GIT_DIR = launcherDirectory;
  /**
   * Each alias, from GIT_DIR on, is the very same instance as its target, so it is registered and
   * identical under ==. Each alias must stay below its target: a static field read before its own
   * initialiser has run is still null.
   */
  public static final OptionName EOL_OPTION = propEols;
  public static final OptionName IGNORES_OPTION = propIgnores;
  public static final OptionName SHARED_REPOSITORY = generalShared;
  public static final OptionName GIT_PATH = gitPath;
  public static final OptionName GITLAB_USER_ID = hookUserId;
  public static final OptionName GITLAB_REPOSITORY_ID = hookRepository;
}
