/*
 * Defines configuration keys, each made of a group, an optional section and a name, plus a secret
 * flag. Keys made by defineKey, defineRegisteredKey and defineSectionKey are added to a static,
 * insertion-ordered registry that all() exposes and find() searches. Keys made by create,
 * createInSection, lookup, withSection or inGroup are plain values kept outside the registry.
 * Equality and hashing use only group, section and name, so an unregistered key matches a
 * registered one with the same parts in maps and sets. toString renders the dotted
 * group.section.name form.
 */
package org.tmatesoft.translator.config;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.tmatesoft.translator.util.MessageCatalog;

public class Setting {
    /**
     * Must be declared before every constant below, because static initializers run in textual
     * order and each define method calls REGISTRY.add. LinkedHashSet keeps definition order for
     * all() and find, and adding a key equal to one already present leaves only the first.
     */
    private static final Set REGISTRY = new LinkedHashSet();

    /**
     * defineKey registers the key with secret set to false.
     */
    public static final Setting coreLogs = defineKey(SettingGroup.CORE, "logs");
    public static final Setting coreLogLevel = defineKey(SettingGroup.CORE, "logLevel");
    public static final Setting coreShared = defineKey(SettingGroup.CORE, "shared");
    public static final Setting coreErrorReport = defineKey(SettingGroup.CORE, "errorReport");
    /**
     * Registered with the secret flag set, so isSecret returns true for this key and for every
     * other constant defined with defineRegisteredKey(..., true).
     */
    public static final Setting coreAuthorsFile = defineRegisteredKey(SettingGroup.CORE, "authorsFile", true);
    public static final Setting coreAuthorsFileEncoding = defineKey(SettingGroup.CORE, "authorsFileEncoding");
    public static final Setting coreDefaultDomain = defineKey(SettingGroup.CORE, "defaultDomain");
    public static final Setting coreFailSafe = defineKey(SettingGroup.CORE, "failSafe");
    public static final Setting coreTestHook = defineKey(SettingGroup.CORE, "testHook");
    public static final Setting corePathEncoding = defineKey(SettingGroup.CORE, "pathEncoding");
    public static final Setting coreGitPath = defineKey(SettingGroup.CORE, "gitPath");
    public static final Setting coreStreamFileThreshold = defineKey(SettingGroup.CORE, "streamFileThreshold");
    public static final Setting coreJavaHome = defineKey(SettingGroup.CORE, "javaHome");

    public static final Setting gitlabToken = defineKey(SettingGroup.GITLAB, "token");
    public static final Setting gitlabPort = defineKey(SettingGroup.GITLAB, "port");

    public static final Setting svnUrl = defineKey(SettingGroup.SVN, "url");
    public static final Setting svnAuth = defineKey(SettingGroup.SVN, "auth");
    public static final Setting svnAuthorsFile = defineRegisteredKey(SettingGroup.SVN, "authorsFile", true);
    public static final Setting svnPathEncoding = defineKey(SettingGroup.SVN, "pathEncoding");
    public static final Setting svnLayout = defineKey(SettingGroup.SVN, "layout");
    public static final Setting svnTrunk = defineKey(SettingGroup.SVN, "trunk");
    public static final Setting svnBranches = defineRegisteredKey(SettingGroup.SVN, "branches", true);
    public static final Setting svnTags = defineRegisteredKey(SettingGroup.SVN, "tags", true);
    public static final Setting svnShelves = defineKey(SettingGroup.SVN, "shelves");
    public static final Setting svnMinimalRevision = defineKey(SettingGroup.SVN, "minimalRevision");
    public static final Setting svnExcludeBranches = defineRegisteredKey(SettingGroup.SVN, "excludeBranches", true);
    public static final Setting svnExcludeTags = defineRegisteredKey(SettingGroup.SVN, "excludeTags", true);
    public static final Setting svnSkip = defineRegisteredKey(SettingGroup.SVN, "skip", true);
    public static final Setting svnIncludePath = defineRegisteredKey(SettingGroup.SVN, "includePath", true);
    public static final Setting svnExcludePath = defineRegisteredKey(SettingGroup.SVN, "excludePath", true);
    /**
     * The keys of TranslationSettings in the svn group, built here by name: that class's constants
     * are still null while its own initialization is what started this one. lookup builds a fresh
     * key that is not added to REGISTRY, so find() never returns it.
     */
    public static final Setting svnAllowBranchReplacement = lookup("svn", null, "allowBranchReplacement");
    public static final Setting svnAllowBranchDeletion = lookup("svn", null, "allowBranchDeletion");

    public static final Setting gitRepository = defineKey(SettingGroup.GIT, "repository");
    public static final Setting gitShared = defineKey(SettingGroup.GIT, "shared");
    public static final Setting gitTranslationRoot = defineKey(SettingGroup.GIT, "translationRoot");
    public static final Setting gitAuthorsFile = defineRegisteredKey(SettingGroup.GIT, "authorsFile", true);
    public static final Setting gitPathEncoding = defineKey(SettingGroup.GIT, "pathEncoding");
    public static final Setting gitLayout = defineKey(SettingGroup.GIT, "layout");
    public static final Setting gitTrunk = defineKey(SettingGroup.GIT, "trunk");
    public static final Setting gitBranches = defineRegisteredKey(SettingGroup.GIT, "branches", true);
    public static final Setting gitTags = defineRegisteredKey(SettingGroup.GIT, "tags", true);
    public static final Setting gitShelves = defineKey(SettingGroup.GIT, "shelves");
    public static final Setting gitMinimalRevision = defineKey(SettingGroup.GIT, "minimalRevision");
    public static final Setting gitSkip = defineRegisteredKey(SettingGroup.GIT, "skip", true);

    public static final Setting translateExternals = defineKey(SettingGroup.TRANSLATE, "externals");
    public static final Setting translateEols = defineKey(SettingGroup.TRANSLATE, "eols");
    public static final Setting translateIgnores = defineKey(SettingGroup.TRANSLATE, "ignores");
    public static final Setting translateOtherProperties = defineKey(SettingGroup.TRANSLATE, "otherProperties");
    public static final Setting translateTags = defineKey(SettingGroup.TRANSLATE, "tags");
    public static final Setting translateRenames = defineKey(SettingGroup.TRANSLATE, "renames");
    public static final Setting translateFollowFirstParent = defineKey(SettingGroup.TRANSLATE, "followFirstParent");
    public static final Setting translateUseGlueFetch = defineKey(SettingGroup.TRANSLATE, "useGlueFetch");
    public static final Setting translateCreateEmptySvnCommits = defineKey(SettingGroup.TRANSLATE, "createEmptySvnCommits");
    public static final Setting translateCreateEmptyGitCommits = defineKey(SettingGroup.TRANSLATE, "createEmptyGitCommits");
    public static final Setting translateTimezone = defineKey(SettingGroup.TRANSLATE, "timezone");

    public static final Setting daemonIdleTimeout = defineKey(SettingGroup.DAEMON, "idleTimeout");
    public static final Setting daemonLaunchTimeout = defineKey(SettingGroup.DAEMON, "launchTimeout");
    public static final Setting daemonClasspath = defineKey(SettingGroup.DAEMON, "classpath");
    public static final Setting daemonPidFile = defineKey(SettingGroup.DAEMON, "pidFile");
    public static final Setting daemonConfig = defineKey(SettingGroup.DAEMON, "config");
    public static final Setting daemonJavaOptions = defineRegisteredKey(SettingGroup.DAEMON, "javaOptions", true);
    public static final Setting daemonLogs = defineKey(SettingGroup.DAEMON, "logs");
    public static final Setting daemonJavaHome = defineKey(SettingGroup.DAEMON, "javaHome");
    /**
     * This is the only registered key with a section, so find matches it only when the section
     * "shared" is passed.
     */
    public static final Setting daemonSharedDirectory = defineSectionKey(SettingGroup.DAEMON, "shared", "directory");

    public static final Setting hooksJavaOptions = defineRegisteredKey(SettingGroup.HOOKS, "javaOptions", true);
    public static final Setting hooksDebug = defineKey(SettingGroup.HOOKS, "debug");
    public static final Setting hooksDirectory = defineKey(SettingGroup.HOOKS, "directory");

    public static final Setting layoutUpdateSvnHook = defineKey(SettingGroup.LAYOUT_UPDATE, "svnHook");
    public static final Setting layoutUpdateGitHook = defineKey(SettingGroup.LAYOUT_UPDATE, "gitHook");

    public static final Setting testFailOnTranslation = defineKey(SettingGroup.TEST, "failOnTranslation");
    public static final Setting testDaemonLaunch = defineKey(SettingGroup.TEST, "daemonLaunch");

    /**
     * These keys are in the GIT group but declared apart from it. Registry order follows
     * declaration order, so all() lists them after the TEST keys.
     */
    public static final Setting gitDirection = defineKey(SettingGroup.GIT, "direction");
    public static final Setting gitLicenseId = defineKey(SettingGroup.GIT, "licenseId");

    public static final Setting licenseId = defineKey(SettingGroup.LICENSE, "id");
    public static final Setting licenseTrial = defineKey(SettingGroup.LICENSE, "trial");
    public static final Setting licenseName = defineKey(SettingGroup.LICENSE, "name");
    public static final Setting licensePurchaseId = defineKey(SettingGroup.LICENSE, "purchaseId");
    public static final Setting licenseRegisterTime = defineKey(SettingGroup.LICENSE, "registerTime");
    public static final Setting licenseRegisteredGlobalCommittersLimit = defineKey(SettingGroup.LICENSE, "registeredGlobalCommittersLimit");
    public static final Setting licenseRegisteredGitLabUsersLimit = defineKey(SettingGroup.LICENSE, "registeredGitLabUsersLimit");
    public static final Setting licenseRegisteredGitCommittersLimit = defineKey(SettingGroup.LICENSE, "registeredGitCommittersLimit");
    public static final Setting licenseRegisteredSvnCommittersLimit = defineKey(SettingGroup.LICENSE, "registeredSvnCommittersLimit");
    public static final Setting licenseRegisteredCommittersLimit = defineKey(SettingGroup.LICENSE, "registeredCommittersLimit");
    public static final Setting licenseRegisteredRepositoriesLimit = defineKey(SettingGroup.LICENSE, "registeredRepositoriesLimit");
    public static final Setting licenseGlobalCommittersLimit = defineKey(SettingGroup.LICENSE, "globalCommittersLimit");
    public static final Setting licenseGitLabUsersLimit = defineKey(SettingGroup.LICENSE, "gitLabUsersLimit");
    public static final Setting licenseGitCommittersLimit = defineKey(SettingGroup.LICENSE, "gitCommittersLimit");
    public static final Setting licenseSvnCommittersLimit = defineKey(SettingGroup.LICENSE, "svnCommittersLimit");
    public static final Setting licenseCommittersLimit = defineKey(SettingGroup.LICENSE, "committersLimit");
    public static final Setting licenseRepositoriesLimit = defineKey(SettingGroup.LICENSE, "repositoriesLimit");
    public static final Setting licenseVersions = defineKey(SettingGroup.LICENSE, "versions");
    public static final Setting licenseUpgradeUntilTime = defineKey(SettingGroup.LICENSE, "upgradeUntilTime");
    public static final Setting licenseExpireTime = defineKey(SettingGroup.LICENSE, "expireTime");
    public static final Setting licenseRepositoryId = defineKey(SettingGroup.LICENSE, "repositoryId");
    public static final Setting licenseAsyncCheck = defineKey(SettingGroup.LICENSE, "asyncCheck");

    public static final Setting registryUrl = defineKey(SettingGroup.REGISTRY, "url");

    public static final Setting repositoryId = defineKey(SettingGroup.REPOSITORY, "id");
    public static final Setting repositoryLicense = defineKey(SettingGroup.REPOSITORY, "license");
    public static final Setting repositoryInstallTime = defineKey(SettingGroup.REPOSITORY, "installTime");
    public static final Setting repository31xInstallTime = defineKey(SettingGroup.REPOSITORY, "31xInstallTime");
    public static final Setting repositoryInitialRevision = defineKey(SettingGroup.REPOSITORY, "initialRevision");
    public static final Setting repositoryRegisterTime = defineKey(SettingGroup.REPOSITORY, "registerTime");
    public static final Setting repositoryGlobalCommittersLimit = defineKey(SettingGroup.REPOSITORY, "globalCommittersLimit");
    public static final Setting repositoryGitLabUsersLimit = defineKey(SettingGroup.REPOSITORY, "gitLabUsersLimit");
    public static final Setting repositoryGitLabToken = defineKey(SettingGroup.REPOSITORY, "gitLabToken");
    public static final Setting repositoryGitLabPort = defineKey(SettingGroup.REPOSITORY, "gitLabPort");
    public static final Setting repositoryCommittersLimit = defineKey(SettingGroup.REPOSITORY, "committersLimit");
    public static final Setting repositoryGitCommittersLimit = defineKey(SettingGroup.REPOSITORY, "gitCommittersLimit");
    public static final Setting repositorySvnCommittersLimit = defineKey(SettingGroup.REPOSITORY, "svnCommittersLimit");
    public static final Setting repositoryRepositoriesLimit = defineKey(SettingGroup.REPOSITORY, "repositoriesLimit");
    public static final Setting repositoryPath = defineKey(SettingGroup.REPOSITORY, "path");
    public static final Setting repositoryModifiedTime = defineKey(SettingGroup.REPOSITORY, "modifiedTime");

    public static final Setting reportTime = defineKey(SettingGroup.REPORT, "time");

    private final SettingGroup group;
    private final String section;
    private final String name;
    private final boolean secret;

    private static Setting defineKey(SettingGroup group, String name) {
        return defineRegisteredKey(group, name, false);
    }

    private static Setting defineRegisteredKey(SettingGroup group, String name, boolean secret) {
        Setting setting = new Setting(group, null, name, secret);
        REGISTRY.add(setting);
        return setting;
    }

    /**
     * Keys with a section are registered with secret false through the three-argument constructor.
     */
    private static Setting defineSectionKey(SettingGroup group, String section, String name) {
        Setting setting = new Setting(group, section, name);
        REGISTRY.add(setting);
        return setting;
    }

    /**
     * Returns the registry set itself, not a copy, and iterates keys in definition order.
     */
    public static Collection all() {
        return REGISTRY;
    }

    // looks up a registered setting; returns null when none matches
    public static Setting find(String groupName, String section, String name) {
        // An unknown group name yields a fresh unregistered SettingGroup. SettingGroup equality
        // compares names only, so the comparison below still works and simply finds no key for
        // such a name.
        SettingGroup group = SettingGroup.forName(groupName);
        for (Iterator it = all().iterator(); it.hasNext();) {
            Setting setting = (Setting) it.next();
            // The section matches when both are null or both are equal strings. For example,
            // find("daemon", "shared", "directory") returns daemonSharedDirectory, while
            // find("daemon", null, "directory") returns null. The scan is linear and returns the
            // first match in definition order.
            if (setting.getGroup().equals(group) && setting.getName().equals(name) && (section == null && setting.getSection() == null || section != null && section.equals(setting.getSection()))) {
                return setting;
            }
        }
        return null;
    }

    /**
     * Builds a new unregistered key with secret false on each call. It equals a registered key
     * with the same parts, but isSecret can differ: lookup("svn", null, "branches").isSecret() is
     * false, while svnBranches.isSecret() is true.
     */
    public static Setting lookup(String groupName, String section, String name) {
        return createInSection(SettingGroup.forName(groupName), section, name);
    }

    public static Setting create(SettingGroup group, String name) {
        return new Setting(group, null, name);
    }

    public static Setting createInSection(SettingGroup group, String section, String name) {
        return new Setting(group, section, name);
    }

    private Setting(SettingGroup group, String section, String name) {
        this(group, section, name, false);
    }

    private Setting(SettingGroup group, String section, String name, boolean secret) {
        this.group = group;
        this.section = section;
        this.name = name;
        this.secret = secret;
    }

    public boolean isSecret() {
        return secret;
    }

    public SettingGroup getGroup() {
        return group;
    }

    public String getSection() {
        return section;
    }

    public String getName() {
        return name;
    }

    /**
     * The description is looked up by group name and key name only. The section takes no part, so
     * keys that differ only in section share a description.
     */
    public String resolve() {
        return MessageCatalog.getInstance().getSettingDescription(getGroup().getName(), getName());
    }

    /**
     * Returns a new unregistered key, so the secret flag is not carried over.
     */
    public Setting withSection(String section) {
        return createInSection(getGroup(), section, getName());
    }

    /**
     * Resolves the target group by name through SettingGroup.forName and keeps section and name,
     * again without the secret flag.
     */
    public Setting inGroup(String groupName) {
        return lookup(groupName, getSection(), getName());
    }

    /**
     * secret is left out of equality, as it is in hashCode, so a registered key and a copy built
     * by lookup are interchangeable as map or set keys.
     */
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        Setting setting = (Setting) other;

        if (!name.equals(setting.name)) return false;
        if (!group.equals(setting.group)) return false;
        if (section != null ? !section.equals(setting.section) : setting.section != null) return false;

        return true;
    }

    /**
     * A null section contributes 0, consistent with equals treating two null sections as equal.
     */
    public int hashCode() {
        int result = group.hashCode();
        result = 31 * result + (section != null ? section.hashCode() : 0);
        result = 31 * result + name.hashCode();
        return result;
    }

    /**
     * For example, svnUrl renders as "svn.url" and daemonSharedDirectory as
     * "daemon.shared.directory".
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getGroup().getName());
        builder.append('.');
        if (getSection() != null) {
            builder.append(getSection());
            builder.append('.');
        }
        builder.append(getName());
        return builder.toString();
    }
}
