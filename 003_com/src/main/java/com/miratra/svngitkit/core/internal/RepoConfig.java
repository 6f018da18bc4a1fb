/*
 * Reads and writes settings for one repository in a JGit file config at the context's config file.
 * Values live in the section named after the repository and the subsection given by the name
 * prefix, under keys such as reposRoot, uuid, branches-maxRev and tags-maxRev. The config starts
 * empty: load must run before reads see the file, and changes reach disk only through save. The
 * generic getters and setters take any section, for settings outside this repository's subsection.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.commit.NamePrefix;
import com.miratra.svngitkit.core.commit.RefSpec;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.storage.file.FileBasedConfig;

public class RepoConfig {
    private final NamePrefix namePrefix;
    private final FileBasedConfig config;
    private final String repoName;

    public RepoConfig(final GitContext aContext, final NamePrefix aPrefix) {
        final File path = aContext.getPaths().getConfigFile();
        // Constructing the FileBasedConfig does not read the file.
        config = new FileBasedConfig(path, aContext.getRepository().getFS());
        namePrefix = aPrefix;
        repoName = aContext.getRepoName().getName();
    }

    public RefSpec getReposRoot() {
        final String reposRoot = getString("reposRoot");
        // A missing key gives null rather than a RefSpec.
        if (reposRoot == null) {
            return null;
        }
        return RefSpec.of(reposRoot);
    }

    public void setReposRoot(final RefSpec aReposRoot) {
        final String reposRoot = aReposRoot.toString();
        setString("reposRoot", reposRoot);
    }

    public String getUuid() {
        return getString("uuid");
    }

    public void setUuid(final String aUUID) {
        setString("uuid", aUUID);
    }

    public long getMaxBranchRev() {
        // Returns -1 while no maximum branch revision has been stored.
        return getLong("branches-maxRev", -1);
    }

    public void setMaxBranchRev(final long aMaxBranchRev) {
        setLong("branches-maxRev", aMaxBranchRev);
    }

    public long getMaxTagRev() {
        // Same default as getMaxBranchRev: -1 when unset.
        return getLong("tags-maxRev", -1);
    }

    public void setMaxTagRev(final long aMaxTagRev) {
        setLong("tags-maxRev", aMaxTagRev);
    }

    /**
     * Names every section in the file, not only this repository's.
     */
    public Set getSections() {
        return config.getSections();
    }

    public void unsetUuid() {
        unsetKey("uuid");
    }

    public void unsetReposRoot() {
        unsetKey("reposRoot");
    }

    public void setLong(final String aName, final long aValue) {
        config.setLong(repoName, namePrefix.toString(), aName, aValue);
    }

    public long getLong(final String aProp, final long aDefault) {
        return getLongOr(repoName, namePrefix.toString(), aProp, aDefault);
    }

    public void setString(final String aName, final String aValue) {
        config.setString(repoName, namePrefix.toString(), aName, aValue);
    }

    public String getString(final String aKey) {
        return getString(repoName, namePrefix.toString(), aKey);
    }

    public long getLongOr(final String aSection, final String aSubsection, final String aName, final long aDefaultValue) {
        try {
            // Any exception, such as a value JGit cannot read as a number, yields the default
            // instead of failing.
            return config.getLong(aSection, aSubsection, aName, aDefaultValue);
        } catch (Exception e) {
            return aDefaultValue;
        }
    }

    public boolean getBooleanOr(final String aSection, final String aName, final boolean aDefault) {
        try {
            // Malformed booleans fall back to the default, as in getLongOr.
            return config.getBoolean(aSection, aName, aDefault);
        } catch (Exception e) {
            return aDefault;
        }
    }

    public boolean getBooleanOr(final String aSection, final String aSubsection, final String aName, final boolean aDefault) {
        try {
            return config.getBoolean(aSection, aSubsection, aName, aDefault);
        } catch (Exception e) {
            return aDefault;
        }
    }

    public String getString(final String aSection, final String aSubsection, final String aName) {
        // JGit returns null when the key is missing.
        return config.getString(aSection, aSubsection, aName);
    }

    public String[] getStringList(final String aSection, final String aSubsection, final String aName) {
        return config.getStringList(aSection, aSubsection, aName);
    }

    public Set getSubsections(final String aSection) {
        return config.getSubsections(aSection);
    }

    public Set getNames(final String aSection) {
        return config.getNames(aSection);
    }

    public Set getNames(final String aSection, final String aSubsection) {
        return config.getNames(aSection, aSubsection);
    }

    public void unsetValue(final String aSection, final String aSubsection, final String aName) {
        config.unset(aSection, aSubsection, aName);
    }

    public void unsetSection(final String aSection, final String aSubsection) {
        config.unsetSection(aSection, aSubsection);
    }

    public String toText() {
        return config.toText();
    }

    /**
     * Replaces the in-memory contents with the parsed text; nothing is written until save.
     */
    public void fromText(final String aText) throws ConfigInvalidException {
        config.fromText(aText);
    }

    /**
     * Throws on an unreadable or malformed file; unlike save, this leaves the checked exceptions
     * for callers to handle.
     */
    public void load() throws IOException, ConfigInvalidException {
        config.load();
    }

    /**
     * Changes stay in memory until save. An IOException is wrapped as a GitKitException2.
     */
    @SneakyThrows
    public void save() {
        try {
            config.save();
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        }
    }

    private void unsetKey(final String key) {
        // Removes the key only from this repository's section and prefix subsection.
        unsetValue(repoName, namePrefix.toString(), key);
    }
}
