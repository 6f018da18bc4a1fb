/*
 * Reads and writes registration and repository values kept in one ConfigFile, loaded either from a
 * repository's info file or from a given file. Each accessor maps to a ConfigEntry key, and most
 * keys are scoped to a name through forName, so one file can hold values for several registration
 * ids. Those ids are listed under UUIDS, and the current one is held under UUID. Setters for
 * nullable values remove the key on null, and several int setters remove it on a negative number.
 * This matches the -1 that their getters return for a missing key. A long tail of methods under
 * other names forwards to these core accessors, and some of them share one key.
 */
package org.tmatesoft.translator.config;

import static org.tmatesoft.translator.config.ConfigEntry.ALT_VALUE;
import static org.tmatesoft.translator.config.ConfigEntry.BATCH_SIZE;
import static org.tmatesoft.translator.config.ConfigEntry.CREATED_DATE;
import static org.tmatesoft.translator.config.ConfigEntry.DATE;
import static org.tmatesoft.translator.config.ConfigEntry.DEPTH;
import static org.tmatesoft.translator.config.ConfigEntry.EXTRA_VALUE;
import static org.tmatesoft.translator.config.ConfigEntry.FLAG;
import static org.tmatesoft.translator.config.ConfigEntry.INTERVAL;
import static org.tmatesoft.translator.config.ConfigEntry.LAST_REVISION;
import static org.tmatesoft.translator.config.ConfigEntry.LIMIT;
import static org.tmatesoft.translator.config.ConfigEntry.MARKER;
import static org.tmatesoft.translator.config.ConfigEntry.MARKER_REVISION;
import static org.tmatesoft.translator.config.ConfigEntry.MAX;
import static org.tmatesoft.translator.config.ConfigEntry.MIN;
import static org.tmatesoft.translator.config.ConfigEntry.MODIFIED_DATE;
import static org.tmatesoft.translator.config.ConfigEntry.LICENSE_GIT_COMMITTERS_LIMIT;
import static org.tmatesoft.translator.config.ConfigEntry.PRODUCT_VERSION;
import static org.tmatesoft.translator.config.ConfigEntry.PUSHED_DATE;
import static org.tmatesoft.translator.config.ConfigEntry.REGISTERED_REFS;
import static org.tmatesoft.translator.config.ConfigEntry.RETRIES;
import static org.tmatesoft.translator.config.ConfigEntry.ROOT_URL;
import static org.tmatesoft.translator.config.ConfigEntry.ROOT_URL_FOR;
import static org.tmatesoft.translator.config.ConfigEntry.SIZE;
import static org.tmatesoft.translator.config.ConfigEntry.STRING_VALUE;
import static org.tmatesoft.translator.config.ConfigEntry.SYNCED_DATE;
import static org.tmatesoft.translator.config.ConfigEntry.THREADS;
import static org.tmatesoft.translator.config.ConfigEntry.TIMEOUT;
import static org.tmatesoft.translator.config.ConfigEntry.TRANSLATION_DIRECTION;
import static org.tmatesoft.translator.config.ConfigEntry.TTL;
import static org.tmatesoft.translator.config.ConfigEntry.UUID;
import static org.tmatesoft.translator.config.OptionValue.UUIDS;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.ConfigLocator;
import org.tmatesoft.translator.chook.MarkerSource;
import org.tmatesoft.translator.chook.RepositoryId;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.license.License;
import org.tmatesoft.translator.license.LicenseException;
import org.tmatesoft.translator.license.LicenseType;
import org.tmatesoft.translator.license.LicenseVersion;
import org.tmatesoft.translator.license.RegistryUrl;
import org.tmatesoft.translator.license.RepositoryConfig;
import org.tmatesoft.translator.util.Platform2;
import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Its MarkerSource values come from the MARKER and MARKER_REVISION keys, which are not scoped to
 * any name.
 */
public class RepositorySettings implements MarkerSource {
    /**
     * Loads the info file the locator points at, passing the locator's repo dir as the second
     * argument; forFile passes the file's parent directory in that place.
     */
    public static RepositorySettings forProject(@NotNull org.tmatesoft.translator.util.Config2 fileUtil, ConfigLocator locator) {
        ConfigFile settings = ConfigFile.load(locator.getRepositoryInfoFile(), locator.getRepoDir());
        return new RepositorySettings(fileUtil, settings);
    }

    public static RepositorySettings forFile(@NotNull org.tmatesoft.translator.util.Config2 fileUtil, File file) {
        ConfigFile settings = ConfigFile.load(file, file.getParentFile());
        return new RepositorySettings(fileUtil, settings);
    }

    @NotNull
    private final org.tmatesoft.translator.util.Config2 fileUtil;
    @NotNull
    private final ConfigFile settingsStore;

    /**
     * The constructor is private, so instances come only from the static factories: forProject,
     * forFile, open and load.
     */
    private RepositorySettings(org.tmatesoft.translator.util.Config2 fileUtil, @NotNull ConfigFile settingsStore) {
        this.fileUtil = fileUtil;
        this.settingsStore = settingsStore;
    }

    @NotNull
    private ConfigFile config() {
        return settingsStore;
    }

    /**
     * Reads the file again (the 002 twin PathMapper.load), so what is read next is on disk.
     */
    public void reset() {
        config().load();
    }

    /**
     * Writes the file and makes it readable for all: the platform's deleteFiles runs "chmod ugo+r"
     * and deletes nothing (the 002 twin PathMapper.clear does the same).
     */
    public void deleteFiles() {
        config().save();
        fileUtil.deleteFiles(new File[]{config().getConfigFile()});
    }

    /**
     * A missing file is invalid before anything is parsed. Otherwise the settings count as valid
     * only when getRootUrl yields a non-null id. A TranslatorException raised on the way is
     * treated as invalid rather than passed up.
     */
    public boolean isValid() {
        if (!config().getConfigFile().exists()) {
            return false;
        }

        try {
            return getRootUrl() != null;
        } catch (TranslatorException e) {
            return false;
        }
    }

    /**
     * isSynced, isWritable and isEnabled all give the answer of the ConfigFile's isWritable.
     */
    public boolean isSynced() {
        return config().isWritable();
    }

    public File getFile() {
        return config().getDirectory();
    }

    /*
     * Root URL
     */

    @Nullable
    public RepositoryId getRootUrl() {
        final String url = config().getString(ROOT_URL);
        if (url == null) {
            return null;
        }

        return RepositoryId.fromObjectId(url);
    }

    /**
     * Reads ROOT_URL as a list, where getRootUrl reads it as one string. A null or empty list
     * gives the immutable empty list; otherwise the result is a new list in stored order, one
     * RepositoryId per value.
     */
    @NotNull
    public List<RepositoryId> getRootUrls() {
        List<String> list = config().getList(ROOT_URL);
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        }

        List<RepositoryId> rootUrls = new ArrayList<RepositoryId>(list.size());
        for (String url : list) {
            rootUrls.add(RepositoryId.fromObjectId(url));
        }
        return rootUrls;
    }

    public void setRootUrl(@Nullable RepositoryId rootUrl) {
        final ConfigEntry key = ROOT_URL;
        if (rootUrl == null) {
            config().remove(key);
        } else {
            config().setString(key, rootUrl.toString());
        }
    }

    /**
     * Appends through addValue instead of replacing the value as setRootUrl does.
     */
    public void putRootUrl(@Nullable RepositoryId rootUrl) {
        final ConfigEntry key = ROOT_URL;
        config().addValue(key, rootUrl.toString());
    }

    /*
     * UUID
     */

    @Nullable
    public String getUuid() {
        return config().getString(UUID);
    }

    /**
     * Picks the uuid whose DATE value is newest. The first uuid is taken at once, and while the
     * held date is null, each next uuid replaces it. After that, only a strictly later date
     * replaces it, so ties keep the earlier uuid. Example with t1 < t2: u1 (no date), u2 (t2), u3
     * (t1), u4 (t2) gives u2. If no uuid has a date, the last one wins. An empty UUIDS list gives
     * null.
     */
    @Nullable
    public String getLatestUuid() {
        String latestUuid = null;

        Date latestDate = null;
        for (String uuid : getUuids()) {
            final Date date = getDate(uuid);
            if (latestDate == null) {
                latestUuid = uuid;
                latestDate = date;
            } else if (date != null && latestDate.before(date)) {
                latestUuid = uuid;
                latestDate = date;
            }
        }

        return latestUuid;
    }

    public void setUuid(@Nullable String uuid) {
        final ConfigEntry key = UUID;
        if (uuid == null) {
            config().remove(key);
        } else {
            config().setString(key, uuid);
        }
    }

    public Date getCreatedDate() {
        return config().getDate(CREATED_DATE);
    }

    public void setCreatedDate(@Nullable Date date) {
        config().setDate(CREATED_DATE, date);
    }

    public Date getModifiedDate() {
        return config().getDate(MODIFIED_DATE);
    }

    public void setModifiedDate(@Nullable Date date) {
        config().setDate(MODIFIED_DATE, date);
    }

    /**
     * A missing key reads as revision 0.
     */
    public long getLastRevision() {
        return config().getLong(LAST_REVISION, 0);
    }

    public void setLastRevision(long revision) {
        config().setLong(LAST_REVISION, revision);
    }

    /**
     * The names come from the section that AbstractConfig.sectionOf picks for this file. copyFrom
     * walks these names to copy string values and directions.
     */
    @NotNull
    public List<String> getKeys() {
        final OptionValue section = AbstractConfig.sectionOf(config());
        return config().getList(section);
    }

    /**
     * There is no silent default here. When SyncDirection.fromName gives null for the stored text,
     * a TranslatorException is thrown that quotes the text.
     */
    @NotNull
    public SyncDirection getTranslationDirection(@NotNull String name) throws TranslatorException {
        final String direction = config().getString(TRANSLATION_DIRECTION.forName(name), null, true);
        final SyncDirection syncDirection = SyncDirection.fromName(direction);
        if (syncDirection == null) {
            throw TranslatorException.of("Unknown translation direction '%s'", direction);
        }
        return syncDirection;
    }

    public void setTranslationDirection(@NotNull String name, @Nullable SyncDirection direction) {
        final ConfigEntry key = TRANSLATION_DIRECTION.forName(name);
        if (direction == null) {
            config().remove(key);
        } else {
            config().setString(key, direction.getName());
        }
    }

    public void setStringValue(@NotNull String name, @Nullable String value) {
        final ConfigEntry key = STRING_VALUE.forName(name);
        if (value == null) {
            config().remove(key);
        } else {
            config().setString(key, value);
        }
    }

    @Nullable
    public String getStringValue(@NotNull String name) {
        return config().getString(STRING_VALUE.forName(name));
    }

    @NotNull
    public List<String> getUuids() {
        return config().getList(UUIDS);
    }

    // uuid data

    public String getExtraValue(@NotNull String name) {
        return config().getString(EXTRA_VALUE.forName(name));
    }

    public void setExtraValue(@NotNull String name, String value) {
        final ConfigEntry key = EXTRA_VALUE.forName(name);
        if (value == null) {
            config().remove(key);
        } else {
            config().setString(key, value);
        }
    }

    @Nullable
    public String getAltValue(@NotNull String name) {
        return config().getString(ALT_VALUE.forName(name));
    }

    public void setAltValue(@NotNull String name, String value) {
        final ConfigEntry key = ALT_VALUE.forName(name);
        if (value == null) {
            config().remove(key);
        } else {
            config().setString(key, value);
        }
    }

    /**
     * Only true is stored; false removes the key. getFlag reads a missing key as false, so the
     * file never holds a false entry.
     */
    public void setFlag(@NotNull String name, boolean flag) {
        final ConfigEntry key = FLAG.forName(name);
        if (flag) {
            config().setBoolean(key, flag);
        } else {
            config().remove(key);
        }
    }

    public boolean getFlag(@NotNull String name) {
        return config().getBoolean(FLAG.forName(name), false);
    }

    // product

    public boolean isAtlassianStash(@NotNull String name) {
        // Reads the name's ALT_VALUE as a LicenseType code. A missing value gives false; otherwise
        // the result is true only for the two types compared below.
        final String product = getAltValue(name);
        if (product == null) {
            return false;
        } else {
            final LicenseType type = LicenseType.fromCode(product);
            return type == LicenseType.ATLASSIAN_STASH || type == LicenseType.ATLASSIAN_STASH_EVALUATION;
        }
    }

    @NotNull
    public LicenseType getProduct(@NotNull String name) {
        // A missing ALT_VALUE is passed on as null, and LicenseType.fromCode decides what that
        // maps to.
        return LicenseType.fromCode(getAltValue(name));
    }

    // limits

    public void setTimeout(@NotNull String name, int timeout) {
        config().setInt(TIMEOUT.forName(name), timeout);
    }

    public int getTimeout(@NotNull String name) {
        return config().getInt(TIMEOUT.forName(name), -1);
    }

    public void setRetries(@NotNull String name, int retries) {
        config().setInt(RETRIES.forName(name), retries);
    }

    public int getRetries(@NotNull String name) {
        return config().getInt(RETRIES.forName(name), -1);
    }

    public void setPort(@NotNull String name, int port) {
        // Kept under the LICENSE_GIT_COMMITTERS_LIMIT key, scoped to the name like the other
        // limits.
        config().setInt(LICENSE_GIT_COMMITTERS_LIMIT.forName(name), port);
    }

    public int getPort(@NotNull String name) {
        return config().getInt(LICENSE_GIT_COMMITTERS_LIMIT.forName(name), -1);
    }

    public void setDepth(@NotNull String name, int depth) {
        config().setInt(DEPTH.forName(name), depth);
    }

    public int getDepth(@NotNull String name) {
        return config().getInt(DEPTH.forName(name), -1);
    }

    public void setThreads(@NotNull String name, int threads) {
        config().setInt(THREADS.forName(name), threads);
    }

    public int getThreads(@NotNull String name) {
        return config().getInt(THREADS.forName(name), -1);
    }

    public void setBatchSize(@NotNull String name, int batchSize) {
        config().setInt(BATCH_SIZE.forName(name), batchSize);
    }

    public int getBatchSize(@NotNull String name) {
        return config().getInt(BATCH_SIZE.forName(name), -1);
    }

    public int getTtl(@NotNull String name) {
        return config().getInt(TTL.forName(name), -1);
    }

    public void setTtl(@NotNull String name, int ttl) {
        final ConfigEntry key = TTL.forName(name);
        if (ttl < 0) {
            config().remove(key);
        } else {
            config().setInt(key, ttl);
        }
    }

    public void setInterval(@NotNull String name, int interval) {
        final ConfigEntry key = INTERVAL.forName(name);
        if (interval < 0) {
            config().remove(key);
        } else {
            config().setInt(key, interval);
        }
    }

    public int getInterval(@NotNull String name) {
        return config().getInt(INTERVAL.forName(name), -1);
    }

    public void setSize(@NotNull String name, int size) {
        final ConfigEntry key = SIZE.forName(name);
        if (size < 0) {
            config().remove(key);
        } else {
            config().setInt(key, size);
        }
    }

    public int getSize(@NotNull String name) {
        return config().getInt(SIZE.forName(name), -1);
    }

    public void setMax(@NotNull String name, int max) {
        final ConfigEntry key = MAX.forName(name);
        if (max < 0) {
            config().remove(key);
        } else {
            config().setInt(key, max);
        }
    }

    public int getMax(@NotNull String name) {
        return config().getInt(MAX.forName(name), -1);
    }

    public void setMin(@NotNull String name, int min) {
        final ConfigEntry key = MIN.forName(name);
        if (min < 0) {
            config().remove(key);
        } else {
            config().setInt(key, min);
        }
    }

    public int getMin(@NotNull String name) {
        return config().getInt(MIN.forName(name), -1);
    }

    public void setLimit(@NotNull String name, int limit) {
        final ConfigEntry key = LIMIT.forName(name);
        if (limit < 0) {
            config().remove(key);
        } else {
            config().setInt(key, limit);
        }
    }

    public int getLimit(@NotNull String name) {
        return config().getInt(LIMIT.forName(name), -1);
    }

    @Override
    @Nullable
    public String getMarker() {
        return config().getString(MARKER);
    }

    @Override
    public int getMarkerRevision() {
        // A file without the key reads as revision -1.
        return config().getInt(MARKER_REVISION, -1);
    }

    public void setMarkerRevision(int revision) {
        config().setInt(MARKER_REVISION, revision);
    }

    public void setMarker(@Nullable String marker) {
        if (marker == null) {
            config().remove(MARKER);
        } else {
            config().setString(MARKER, marker);
        }
    }

    @Nullable
    public LicenseVersion getProductVersion(@NotNull String name) {
        final String version = config().getString(PRODUCT_VERSION.forName(name));
        if (version == null) {
            return null;
        }

        // A missing value gives null before LicenseVersion.parse is reached.
        return LicenseVersion.parse(version);
    }

    public void setProductVersion(@NotNull String name, @Nullable LicenseVersion version) {
        final ConfigEntry key = PRODUCT_VERSION.forName(name);
        if (version == null) {
            config().remove(key);
        } else {
            config().setString(key, version.toString());
        }
    }

    @Nullable
    public Date getSyncedDate(@NotNull String name) {
        return config().getDate(SYNCED_DATE.forName(name));
    }

    public void setSyncedDate(@NotNull String name, @Nullable Date date) {
        config().setDate(SYNCED_DATE.forName(name), date);
    }

    @Nullable
    public Date getPushedDate(@NotNull String name) {
        return config().getDate(PUSHED_DATE.forName(name));
    }

    public void setPushedDate(@NotNull String name, @Nullable Date date) {
        config().setDate(PUSHED_DATE.forName(name), date);
    }

    @Nullable
    public RepositoryId getRootUrlFor(@NotNull String name) {
        final String url = config().getString(ROOT_URL_FOR.forName(name));
        if (url == null) {
            return null;
        }

        return RepositoryId.fromObjectId(url);
    }

    public void setRootUrlFor(@NotNull String name, @Nullable String url) {
        final ConfigEntry key = ROOT_URL_FOR.forName(name);
        if (url == null) {
            config().remove(key);
        } else {
            config().setString(key, url);
        }
    }

    @Nullable
    public Date getDate(@NotNull String name) {
        return config().getDate(DATE.forName(name));
    }

    public void setDate(@NotNull String name, @Nullable Date date) {
        config().setDate(DATE.forName(name), date);
    }

    /*
     * Registry
     */

    public void addUuid(@NotNull RegistryUrl url) throws TranslatorException {
        //
        // Check for duplicates
        //

        final List<RegistryUrl> refs = getRegisteredRefs();
        // Every stored ref is parsed first, so a string that RegistryUrl.parse turns into null
        // takes no part in the duplicate check, which relies on RegistryUrl.equals.
        if (refs.contains(url)) {
            return;
        }

        // Writes to REGISTERED_REFS, appending, so the list keeps the order in which urls were
        // added.
        config().addValue(REGISTERED_REFS, url.toString());
    }

    /**
     * Returns a new LinkedList in stored order, skipping each string that RegistryUrl.parse gives
     * null for.
     */
    public List<RegistryUrl> getRegisteredRefs() throws TranslatorException {
        List<RegistryUrl> list = new LinkedList<RegistryUrl>();

        final List<String> refs = config().getList(REGISTERED_REFS);
        for (String s : refs) {
            RegistryUrl url = RegistryUrl.parse(s);
            if (url != null) {
                list.add(url);
            }
        }

        return list;
    }

    public void register(License license) throws TranslatorException {
        // buildRegistration clears UUID when it already named this lid. setUuid then makes lid
        // current again, once all of its values are written.
        final String uuid = buildRegistration(license);
        setUuid(uuid);
    }

    @NotNull
    private String buildRegistration(License license) throws TranslatorException {
        // get data from license
        final String lid = license.getLid();
        // A license without a lid has no section to hold its values, so the method throws before
        // anything is written.
        if (lid == null) {
            throw ContextException.create("Invalid registration data.");
        }

        // A section left by an earlier registration of the same id is dropped first, so none of
        // its values survive the new ones.
        addUuidString(lid);

        // additional params
        setExtraValue(lid, license.getName());
        setAltValue(lid, license.getPurchaseId());
        setFlag(lid, license.isTrial());

        // The license getters from here on can throw LicenseException, which is wrapped into a
        // TranslatorException. The name, purchase id and flag set above stay in memory. So do the
        // values set before the failing getter, and setUuid in register is not reached.
        try {
            setProductVersion(lid, license.getSupportedVersions());

            setSyncedDate(lid, license.getFreeUpgradesUntil());
            setPushedDate(lid, license.getExpirationDate());

            setRootUrlFor(lid, license.getRid());

            // The license counts are stored under these keys: committers under TIMEOUT, GitLab
            // users under RETRIES, git committers under LICENSE_GIT_COMMITTERS_LIMIT, Subversion
            // committers under DEPTH, committers per repository under THREADS, and repositories
            // under BATCH_SIZE. The alias getters further down read them back from the same keys.
            setTimeout(lid, license.getCommitters());
            setRetries(lid, license.getGitLabUsers());
            setPort(lid, license.getGitCommitters());
            setDepth(lid, license.getSubversionCommitters());
            setThreads(lid, license.getCommittersPerRepository());
            setBatchSize(lid, license.getRepositories());
        } catch (LicenseException e) {
            throw TranslatorException.wrapCause(e);
        }

        return lid;
    }

    /**
     * Writes a repository's limits, under its name, into the same TIMEOUT, RETRIES,
     * LICENSE_GIT_COMMITTERS_LIMIT and DEPTH keys that buildRegistration fills from a license. If
     * one name is used by both, the later call wins.
     */
    public void applyInfo(@NotNull RepositoryConfig repo) {
        setTimeout(repo.getName(), repo.getRepositoryLimit());
        setRetries(repo.getName(), repo.getCommitterLimit());
        setPort(repo.getName(), repo.getGitUserLimit());
        setDepth(repo.getName(), repo.getRepositoryCount());
    }

    public void copyFrom(@NotNull RepositorySettings other) throws TranslatorException {
        // Copies the top-level values first, then each section listed in other's UUIDS, then each
        // key's string value and direction. A key with no known direction makes
        // getTranslationDirection throw. That stops the copy partway, with the earlier values
        // already set here.
        setRootUrl(other.getRootUrl());
        setLastRevision(other.getLastRevision());
        setCreatedDate(other.getCreatedDate());

        setUuid(other.getUuid());
        for (String s : other.getUuids()) {
            copyEntry(other, s);
        }

        for (String s : other.getKeys()) {
            setStringValue(s, other.getStringValue(s));
            setTranslationDirection(s, other.getTranslationDirection(s));
        }
    }

    public void copyEntry(RepositorySettings other, String name) {
        // Leans on the setters' removal rules. A value missing in other reads back as null, false
        // or -1. For the string, flag, ttl, interval, min, size, max and limit setters, that
        // removes the key here too. setTimeout, setRetries, setPort and setDepth instead write the
        // -1.
        setExtraValue(name, other.getExtraValue(name));
        setAltValue(name, other.getAltValue(name));
        setFlag(name, other.getFlag(name));

        setDate(name, other.getDate(name));
        setSyncedDate(name, other.getSyncedDate(name));
        setPushedDate(name, other.getPushedDate(name));

        setTtl(name, other.getTtl(name));
        setInterval(name, other.getInterval(name));
        setMin(name, other.getMin(name));
        setSize(name, other.getSize(name));
        setMax(name, other.getMax(name));

        setTimeout(name, other.getTimeout(name));
        setRetries(name, other.getRetries(name));
        setPort(name, other.getPort(name));
        setDepth(name, other.getDepth(name));
        setLimit(name, other.getLimit(name));

        final RepositoryId id = other.getRootUrlFor(name);
        // The id is turned back into its string form because setRootUrlFor takes the raw string.
        setRootUrlFor(name, id == null ? null : id.toString());
    }

    public boolean hasUuid(@NotNull String uuid) {
        // True only when the uuid is listed under UUIDS.
        return config().getList(UUIDS).contains(uuid);
    }

    /**
     * Drops the section of this uuid, so that the registration written next starts empty. If the
     * uuid is the current one, the current uuid is cleared first, so it never names a missing
     * section.
     */
    public void addUuidString(@NotNull String uuid) {
        if (uuid.equals(getUuid())) {
            setUuid((String) null);
        }
        config().removeSection(UUIDS, uuid);
    }

    /*
     * The names the 006 files (their config.LicenseConfig) use for the same values: the licence of a
     * registration is named by its id (getUuid), and each value keeps its key (see ConfigEntry).
     */

    public void load() {
        // load, reload, initialize and enable all do the same thing: they reread the file through
        // reset.
        reset();
    }

    public void reload() {
        reset();
    }

    public void initialize() {
        reset();
    }

    public void enable() {
        reset();
    }

    public void save() {
        // save and disable both go through deleteFiles, which first calls the ConfigFile's save
        // and then hands the file to fileUtil.deleteFiles.
        deleteFiles();
    }

    public void disable() {
        deleteFiles();
    }

    public boolean exists() {
        // Checks only that the file exists; isValid additionally needs a ROOT_URL that can be
        // read.
        return config().getConfigFile().exists();
    }

    public boolean isWritable() {
        return isSynced();
    }

    public boolean isEnabled() {
        return isSynced();
    }

    @Nullable
    public RepositoryId getRepositoryId() {
        return getRootUrl();
    }

    public void setRepositoryId(@Nullable RepositoryId id) {
        setRootUrl(id);
    }

    @NotNull
    public List<RepositoryId> getRepositoryIds() {
        return getRootUrls();
    }

    public void addRepositoryId(@NotNull RepositoryId id) {
        putRootUrl(id);
    }

    public long getInitialRevision() {
        return getLastRevision();
    }

    public void setTrialRevision(long revision) {
        setLastRevision(revision);
    }

    public Date getInstallationTime() {
        return getCreatedDate();
    }

    public Date getTrialStart() {
        return getCreatedDate();
    }

    public void setTrialStart(@Nullable Date date) {
        setCreatedDate(date);
    }

    public Date getTrialEnd() {
        return getModifiedDate();
    }

    public void setTrialEnd(@Nullable Date date) {
        setModifiedDate(date);
    }

    @Nullable
    public String getActiveLicenseId() {
        // getActiveLicenseId, getKeyName, getLicenseType and getCommitterName all return the UUID
        // value unchanged.
        return getUuid();
    }

    @Nullable
    public String getKeyName() {
        return getUuid();
    }

    @Nullable
    public String getLicenseType() {
        return getUuid();
    }

    @Nullable
    public String getCommitterName() {
        return getUuid();
    }

    public boolean containsKey(@NotNull String name) {
        return hasUuid(name);
    }

    public boolean isRegistered(@NotNull String name) {
        // Reads FLAG, which buildRegistration fills from license.isTrial().
        return getFlag(name);
    }

    public void setKeyName(@NotNull RepositorySettings source) throws TranslatorException {
        copyFrom(source);
    }

    public void attach(@NotNull RegistryUrl url) throws TranslatorException {
        addUuid(url);
    }

    public void setSyncRoot(@NotNull RegistryUrl url) throws TranslatorException {
        addUuid(url);
    }

    public List<RegistryUrl> getRoots() throws TranslatorException {
        return getRegisteredRefs();
    }

    public List<RegistryUrl> getRegistries() throws TranslatorException {
        return getRegisteredRefs();
    }

    public void setRegistrationKey(License license) throws TranslatorException {
        register(license);
    }

    public String getUserName(@NotNull String name) {
        // Reads EXTRA_VALUE, which buildRegistration fills from the license name; setEdition
        // writes the same key.
        return getExtraValue(name);
    }

    public void setEdition(@NotNull String name, String value) {
        setExtraValue(name, value);
    }

    @Nullable
    public String getPurchaseId(@NotNull String name) {
        // Reads ALT_VALUE, which buildRegistration fills from the purchase id. isAtlassianStash
        // and getProduct read the same value as a LicenseType code.
        return getAltValue(name);
    }

    @Nullable
    public Date getRegistrationDate(@NotNull String name) {
        // getRegistrationDate and getRegisteredSince both read DATE, the value getLatestUuid
        // compares between uuids.
        return getDate(name);
    }

    @Nullable
    public Date getRegisteredSince(@NotNull String name) {
        return getDate(name);
    }

    public void setRegistrationDate(@NotNull String name, @Nullable Date date) {
        setDate(name, date);
    }

    @Nullable
    public Date getExpirationDate(@NotNull String name) {
        // getExpirationDate and getRegisteredUntil both read PUSHED_DATE, which buildRegistration
        // fills from the license expiration date.
        return getPushedDate(name);
    }

    @Nullable
    public Date getRegisteredUntil(@NotNull String name) {
        return getPushedDate(name);
    }

    public void setExpirationDate(@NotNull String name, @Nullable Date date) {
        setPushedDate(name, date);
    }

    @Nullable
    public LicenseVersion getSupportedVersions(@NotNull String name) {
        return getProductVersion(name);
    }

    public void setSupportedVersions(@NotNull String name, @Nullable LicenseVersion version) {
        setProductVersion(name, version);
    }

    @Nullable
    public RepositoryId getSupportedRepositoryId(@NotNull String name) {
        return getRootUrlFor(name);
    }

    public void setSupportedRepositoryIds(@NotNull String name, @Nullable String id) {
        setRootUrlFor(name, id);
    }

    public void setUpgradeUntil(@NotNull String name, @Nullable Date date) {
        // Writes SYNCED_DATE, the key buildRegistration fills from the free-upgrades date.
        setSyncedDate(name, date);
    }

    public void setRepositoriesLimit(@NotNull String name, int limit) {
        // Writes BATCH_SIZE, where buildRegistration stores the license's repository count;
        // getMaximumRepositories reads it back.
        setBatchSize(name, limit);
    }

    public int getMaximumRepositories(@NotNull String name) {
        return getBatchSize(name);
    }

    public int getRegisteredRepositories(@NotNull String name) {
        // Reads LIMIT, not the BATCH_SIZE key that getMaximumRepositories uses.
        return getLimit(name);
    }

    public boolean isDisabled(@NotNull String name) {
        // isDisabled, isUnlimited and isExcludedCommitter all give the same answer as
        // isAtlassianStash for the name.
        return isAtlassianStash(name);
    }

    public boolean isUnlimited(@NotNull String name) {
        return isAtlassianStash(name);
    }

    public boolean isExcludedCommitter(@NotNull String name) {
        return isAtlassianStash(name);
    }

    public boolean isIgnoredCommitter(@NotNull String name) {
        return getFlag(name);
    }

    public int getMaxCommitters(@NotNull String name) {
        // getMaxCommitters, getPrimaryLimit and getGlobalLimit all read TTL, with -1 when it is
        // missing.
        return getTtl(name);
    }

    public int getPrimaryLimit(@NotNull String name) {
        return getTtl(name);
    }

    public int getGlobalLimit(@NotNull String name) {
        return getTtl(name);
    }

    public int getMaxGitCommitters(@NotNull String name) {
        // getMaxGitCommitters, getSecondaryLimit and getGitLimit all read SIZE, with -1 when it is
        // missing.
        return getSize(name);
    }

    public int getSecondaryLimit(@NotNull String name) {
        return getSize(name);
    }

    public int getGitLimit(@NotNull String name) {
        return getSize(name);
    }

    public void setDirection(@NotNull String name, @Nullable SyncDirection direction) {
        // setDirection and addLocation both write the name's TRANSLATION_DIRECTION, removing it on
        // null.
        setTranslationDirection(name, direction);
    }

    public void addLocation(@NotNull String name, @Nullable SyncDirection direction) {
        setTranslationDirection(name, direction);
    }

    /**
     * The name of the registration key in use (006 hook2.SyncTask's name of getKeyName()): the key
     * the licence check looks up when no key is named.
     */
    @Nullable
    public String getDefaultPath() {
        return getKeyName();
    }

    /**
     * 006 cli.ActivateCommand (the unregister command) names so the removal of a key's
     * registration: the values kept under that key id are dropped (and the key stops being the
     * current one), as addUuidString does before a registration is written anew.
     */
    public void setRegistrationKey(@NotNull String name) {
        addUuidString(name);
    }

    /*
     * The factories under the names the 006 files use (registry.SyncGroup, daemon.CommitterCheck):
     * a registration data file, and the registration data of a repository (its info file).
     */

    @NotNull
    public static RepositorySettings open(@NotNull org.tmatesoft.translator.util.Config2 context, @NotNull File file) {
        // Identical to forFile: the file's parent directory goes in as the second load argument.
        return forFile(context, file);
    }

    @NotNull
    public static RepositorySettings load(@NotNull org.tmatesoft.translator.util.Config2 context,
                                          @NotNull org.tmatesoft.translator.hook2.RepositoryInfo repository) {
        // Loads the repository's info file with its root as the second argument, the same pattern
        // forProject follows with a locator.
        return new RepositorySettings(context, ConfigFile.load(repository.getInfoFile(), repository.getRoot()));
    }
}
