/*
 * Holds the program's identity and build metadata in one Properties bag, and each getter falls
 * back to a built-in default when its key is absent. Instances come from the running jar's
 * manifest (a lazily created process-wide instance), from a stored .version file, from a "version"
 * packet, or from any properties that carry both the build version and the build number. Versions
 * are ordered by their numeric base version, with any pre-release suffix removed, and then by
 * build number. getLatestAvailable keeps a .available_version cache in a given directory, prefers
 * a copy younger than a day, and otherwise refreshes it over HTTP from the program host.
 */
package org.tmatesoft.translator.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.packet.Packet;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.hook2.RepositoryFormat;
import com.miratra.svngitkit.core.internal.Log;

public class Version {

    public static final String DEFAULT_NAME = "subgit";
    private static final String DEFAULT_READABLE_NAME = "SubGit";
    private static final String DEFAULT_PROGRAM_NAME = "subgit";
    /**
     * Besides being the fallback build number, this value marks a development build, and
     * isDevelopmentBuild then stops getLatestAvailable from connecting.
     */
    public static final String UNKNOWN_BUILD_NUMBER = "9999999";
    private static final String DEFAULT_VERSION = "3.3.9";
    private static final String DEFAULT_BUILD_TIME = "2021-02-01T00:00:00";
    private static final String DEFAULT_HOST = "vendor.example";
    private static final String DEFAULT_ISSUES_TRACKER_URL = "https://support.vendor.example/";
    private static final String DEFAULT_CODE_NAME = "'Bobique' EAP";
    private static final String DEFAULT_REGISTRATION_KEY_NAME = "subgit.key";
    private static final String DEFAULT_REPOSITORY_FORMAT = "1";

    public static final String PROGRAM_SCRIPT_NAME_KEY = "Program-Script-Name";
    public static final String PROGRAM_NAME_KEY = "Program-Name";
    public static final String PROGRAM_READABLE_NAME_KEY = "Program-Readable-Name";
    public static final String PROGRAM_HOST_KEY = "Program-Host";
    public static final String BUILD_VERSION_KEY = "Build-Version";
    public static final String BUILD_NUMBER_KEY = "Build-Number";
    public static final String BUILD_TIME_KEY = "Build-Time";
    public static final String ISSUES_TRACKER_URL_KEY = "Issues-Tracker-URL";
    public static final String PROGRAM_CODE_NAME_KEY = "Program-CodeName";
    public static final String REGISTRATION_KEY_NAME_KEY = "Registration-Key-Name";
    public static final String REPOSITORY_FORMAT_KEY = "Repository-Format";

    /**
     * fromProperties accepts a property set only when both of these keys are present; every other
     * key may be missing and falls back to its default.
     */
    private static final Collection<String> VERSION_KEYS = Arrays.asList(BUILD_VERSION_KEY, BUILD_NUMBER_KEY);
    private static final String VERSION_FILE_NAME = ".version";
    private static final String AVAILABLE_VERSION_FILE_NAME = ".available_version";
    /**
     * The single %s is filled with getHost(), so the manifest's host attribute picks the server.
     */
    private static final String AVAILABLE_VERSION_URL_FORMAT = "http://%s/.100/.available_version";
    /**
     * 24*60*60*1000 = 86,400,000, computed in int arithmetic, which fits below Integer.MAX_VALUE
     * before widening to long.
     */
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;
    private static final String BUILD_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Guarded by the Version.class lock in getInstance and setInstance.
     */
    private static Version currentVersion;

    @Nullable
    public static Version fromProperties(@NotNull Properties props) {
        if (!hasRequiredKeys(props)) {
            return null;
        }
        return new Version(props);
    }

    @NotNull
    public static Version fromBuildInfo(@NotNull String buildVersion, String buildNumber) {
        Properties props = new Properties();
        props.setProperty(BUILD_VERSION_KEY, buildVersion);
        props.setProperty(BUILD_NUMBER_KEY, buildNumber);
        return Log.notNull(fromProperties(props));
    }

    @NotNull
    private Properties properties;

    private Version(@NotNull Properties properties) {
        this.properties = properties;
    }

    @NotNull
    public String getReadableName() {
        return getProperty(PROGRAM_READABLE_NAME_KEY, DEFAULT_READABLE_NAME);
    }

    @NotNull
    public String getName() {
        return getProperty(PROGRAM_NAME_KEY, DEFAULT_PROGRAM_NAME);
    }

    @NotNull
    public String getHost() {
        return getProperty(PROGRAM_HOST_KEY, DEFAULT_HOST);
    }

    @NotNull
    public String getScriptName() {
        return getProperty(PROGRAM_SCRIPT_NAME_KEY, DEFAULT_PROGRAM_NAME);
    }

    @NotNull
    public String getBuildVersion() {
        return getProperty(BUILD_VERSION_KEY, DEFAULT_VERSION);
    }

    @NotNull
    public String getBuildNumber() {
        return getProperty(BUILD_NUMBER_KEY, UNKNOWN_BUILD_NUMBER);
    }

    @Nullable
    public Date getBuildTime() {
        // A missing key parses the default timestamp, while a malformed value yields null rather
        // than an exception; a new SimpleDateFormat is built on each call because instances are
        // not thread-safe to share.
        String timestamp = getProperty(BUILD_TIME_KEY, DEFAULT_BUILD_TIME);
        try {
            return new SimpleDateFormat(BUILD_TIME_FORMAT, Locale.US).parse(timestamp);
        } catch (Throwable error) {
            return null;
        }
    }

    @NotNull
    public String getIssuesTrackerUrl() {
        return getProperty(ISSUES_TRACKER_URL_KEY, DEFAULT_ISSUES_TRACKER_URL);
    }

    @NotNull
    public String getCodeName() {
        return getProperty(PROGRAM_CODE_NAME_KEY, DEFAULT_CODE_NAME);
    }

    @NotNull
    public String getRegistrationKeyName() {
        return getProperty(REGISTRATION_KEY_NAME_KEY, DEFAULT_REGISTRATION_KEY_NAME);
    }

    @NotNull
    public String getRepositoryFormat() {
        return getProperty(REPOSITORY_FORMAT_KEY, DEFAULT_REPOSITORY_FORMAT);
    }

    @NotNull
    public String describe() {
        // Produces "<readable name> version <version> (<code name>) build #<number>", with each
        // part taking its default when absent.
        return String.format("%s version %s (%s) build #%s", getReadableName(), getBuildVersion(), getCodeName(), getBuildNumber());
    }

    public boolean isOlderThan(@Nullable Version that) {
        // A null argument is treated as never newer, so the answer is false; otherwise only the
        // sign of compareVersions matters.
        if (that == null) {
            return false;
        }
        return compareVersions(that) < 0;
    }

    public boolean isEap() {
        // EAP must be the exact ending, while the three checks below accept their marker anywhere
        // after position 0, so "2.0-beta3" counts as beta and "-beta" on its own does not.
        return getBuildVersion().endsWith("-EAP");
    }

    public boolean isAlpha() {return getBuildVersion().indexOf("-alpha") > 0;}
    public boolean isBeta() {return getBuildVersion().indexOf("-beta") > 0;}
    public boolean isReleaseCandidate() {return getBuildVersion().indexOf("-RC") > 0;}

    @NotNull
    public Packet toPacket() {
        // Sends only the version and build number, in that order; fromPacket reads them back by
        // the same indexes and takes the remaining fields from the receiver's manifest.
        return Packet.build("version", null, (Map) null, new String[] {
                getBuildVersion(),
                getBuildNumber()
        });
    }

    public void saveTo(@NotNull File dir) {
        // Writes every property this instance holds, not only the two version keys, and overwrites
        // any existing dir/.version.
        File file = getVersionFile(dir);
        writeToFile(file, "currently installed version");
    }

    @Nullable
    public Version getLatestAvailable(@NotNull File dir, boolean allowConnect) {
        // Development builds never connect, whatever the caller allows.
        final boolean allow = allowConnect & !isDevelopmentBuild();
        File file = getAvailableVersionFile(dir);
        // a cached file younger than a day is used without connecting
        if (file.isFile()) {
            long lastChange = file.lastModified();
            long now = System.currentTimeMillis();
            // A cached file is used when it is fresh or when connecting is not allowed; if it
            // cannot be parsed, the code falls through and may download a new copy.
            if (now - lastChange <= ONE_DAY_MILLIS || !allow) {
                Version version = readFromFile(file);
                if (version != null) {
                    return version;
                }
            }
        }
        if (!allow) {
            return null;
        }

        // File.lastModified() returns 0 when the cache file is absent, and that value becomes the
        // If-Modified-Since time.
        File tempFile = downloadAvailable(dir, file.lastModified());
        // The new copy replaces the cache by delete-then-rename; if either step fails, the error
        // is logged and whatever file is left is read.
        if (tempFile != null) {
            try {
                SVNFileUtil.deleteFile(file);
                SVNFileUtil.rename(tempFile, file);
            } catch (SVNException e) {
                Logger2.getDefault().log(e);
            }
            return readFromFile(file);
        }
        // When the download fails or returns nothing usable, a stale cache, or null if there is
        // none, is returned.
        return readFromFile(file);
    }

    private boolean isDevelopmentBuild() {
        return UNKNOWN_BUILD_NUMBER.equals(getBuildNumber());
    }

    @Nullable
    private File downloadAvailable(@NotNull File dir, long lastChange) {
        BufferedInputStream is = null;
        try {
            URL url = new URL(getAvailableVersionUrl());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // With 100 ms connect and read timeouts, a slow or unreachable host results in no
            // download instead of a long wait; every exception below is logged and mapped to null.
            connection.setConnectTimeout(100);
            connection.setAllowUserInteraction(false);
            connection.setReadTimeout(100);
            connection.setUseCaches(false);
            connection.setIfModifiedSince(lastChange);
            connection.connect();

            is = new BufferedInputStream(connection.getInputStream());
            Properties props = new Properties();
            props.load(is);

            Version version = fromProperties(props);
            // A reply that lacks either required key leaves no temp file behind and counts as no
            // download.
            if (version == null) {
                return null;
            }
            // The temp file is created inside dir, so the later rename into the cache file stays
            // within one directory.
            File tempFile = File.createTempFile(".subgit.", VERSION_FILE_NAME, dir);
            version.writeToFile(tempFile, "latest available version");
            return tempFile;
        } catch (MalformedURLException error) {
            Logger2.getDefault().log(error);
        } catch (IOException error) {
            Logger2.getDefault().log(error);
        } catch (Throwable error) {
            Logger2.getDefault().log(error);
        } finally {
            SVNFileUtil.closeFile(is);
        }
        return null;
    }

    @Nullable
    public static Version loadFrom(@NotNull File dir) {
        // Reads dir/.version, the file that saveTo writes.
        File file = getVersionFile(dir);
        return readFromFile(file);
    }

    @Nullable
    private static Version readFromFile(@NotNull File file) {
        // A missing or unreadable file gives null; an IOException is logged and also ends in null
        // through the final return.
        if (file.isFile() && file.canRead()) {
            InputStream is = null;
            try {
                is = SVNFileUtil.openFileForReading(file);
                if (is == null) {
                    return null;
                }
                Properties props = new Properties();
                props.load(is);

                // No required-key check is done here, unlike fromProperties, so a file without
                // version keys still yields a Version whose getters return defaults.
                return new Version(props);
            } catch (IOException e) {
                Logger2.getDefault().log(e);
            } catch (SVNException e) {
                Logger2.getDefault().log(e);
                return null;
            } finally {
                SVNFileUtil.closeFile(is);
            }
        }
        return null;
    }

    @SneakyThrows
    private void writeToFile(@NotNull File file, @NotNull String what) {
        OutputStream os = null;
        try {
            os = SVNFileUtil.openFileForWriting(file);
            properties.store(os, " " + what);
        } catch (SVNException error) {
            throw TranslatorException.wrap(error);
        } catch (IOException error) {
            throw TranslatorException.wrap(error);
        } finally {
            SVNFileUtil.closeFile(os);
        }
    }

    @NotNull
    public static Version fromPacket(@Nullable Packet packet) throws TranslatorException {
        // The packet must be named "version" and carry both texts; anything else raises
        // TranslatorException instead of returning null.
        if (packet == null || !"version".equals(packet.getName())) {
            throw TranslatorException.create("Cannot parse version packet '%s'.", packet);
        }
        String buildVersion = packet.getText(1, 0);
        if (buildVersion == null) {
            throw TranslatorException.create("Unexpected version information in '%s'.", packet);
        }
        String buildNumber = packet.getText(1, 1);
        if (buildNumber == null) {
            throw TranslatorException.create("Unexpected version information in '%s'.", packet);
        }
        return create(buildVersion, buildNumber);
    }

    @NotNull
    private static Version create(@NotNull String buildVersion, @NotNull String buildNumber) {
        Properties baseProps = createPropertiesFromManifest();
        baseProps.setProperty(Version.BUILD_VERSION_KEY, buildVersion);
        baseProps.setProperty(Version.BUILD_NUMBER_KEY, buildNumber);
        return new Version(baseProps);
    }

    @NotNull
    private static File getVersionFile(@NotNull File dir) {
        return new File(dir, VERSION_FILE_NAME);
    }

    @NotNull
    private static File getAvailableVersionFile(@NotNull File dir) {
        return new File(dir, AVAILABLE_VERSION_FILE_NAME);
    }

    @NotNull
    private String getProperty(@NotNull String key, @NotNull String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    @Override
    public String toString() {
        return describe();
    }

    @NotNull
    public static Version getInstance() {
        // The manifest is read once; setInstance(null) clears the cached instance, so the next
        // call reads the manifest again.
        synchronized (Version.class) {
            if (currentVersion == null) {
                currentVersion = new Version(createPropertiesFromManifest());
            }
            return currentVersion;
        }
    }

    public static void setInstance(Version currentVersion) {
        synchronized (Version.class) {
            Version.currentVersion = currentVersion;
        }
    }

    @NotNull
    private static Properties createPropertiesFromManifest() {
        // If the manifest cannot be read, the error is logged and empty properties are returned,
        // so every getter falls back to its default.
        Properties baseProps = new Properties();
        try {
            copyManifestAttributes(baseProps);
        } catch (IOException error) {
            Logger2.getDefault().log(error);
        }
        return baseProps;
    }

    private static void copyManifestAttributes(@NotNull Properties props) throws IOException {
        Manifest manifest = FileUtil.readJarManifest();
        Attributes attributes = manifest.getMainAttributes();
        if (attributes != null) {
            // Attribute names are turned into strings so that string lookups in getProperty match
            // them.
            for (Object key : attributes.keySet()) {
                props.put(key.toString(), attributes.get(key));
            }
        }
    }

    @NotNull
    private String getBaseVersion() {
        // The marker and everything after it are cut at its last occurrence, checked in the order
        // EAP, alpha, beta, RC, so "3.3.9-EAP" becomes "3.3.9" and "2.0-beta3" becomes "2.0".
        if (isEap()) return getBuildVersion().substring(0, getBuildVersion().lastIndexOf("-EAP"));
        else if (isAlpha()) return getBuildVersion().substring(0, getBuildVersion().lastIndexOf("-alpha"));
        else if (isBeta()) return getBuildVersion().substring(0, getBuildVersion().lastIndexOf("-beta"));
        else if (isReleaseCandidate()) return getBuildVersion().substring(0, getBuildVersion().lastIndexOf("-RC"));
        return getBuildVersion();
    }

    public int compareVersions(@Nullable Version another) {
        // A null version ranks lower; an unparsable base version ranks below a parsable one, and
        // two unparsable ones are equal without looking at build numbers.
        if (another == null) {
            return 1;
        }

        VersionNumber one = VersionNumber.parse(getBaseVersion());
        VersionNumber other = VersionNumber.parse(another.getBaseVersion());
        if (one == null) {
            return other == null ? 0 : -1;
        }
        if (other == null) {
            return 1;
        }

        int result = one.compareTo(other);
        if (result != 0) {
            return result;
        }

        // non-numeric build numbers are compared as text
        int oneInt = getBuildNumberInt();
        if (oneInt < 0) {
            if (getBuildNumber() != null) {
                return getBuildNumber().compareTo(another.getBuildNumber());
            }
            return -1;
        }
        int otherInt = another.getBuildNumberInt();
        return oneInt - otherInt;
    }

    private int getBuildNumberInt() {
        // Non-numeric build numbers map to -1; the default 9999999 parses normally, so a
        // development build ranks above any real build of the same version.
        try {
            return Integer.parseInt(getBuildNumber());
        } catch (NumberFormatException error) {
            return -1;
        }
    }

    @NotNull
    public RepositoryFormat getRepositoryFormatObject() {
        final String version = getRepositoryFormat();
        try {
            int value = Integer.parseInt(version);
            return new RepositoryFormat(value);
        } catch (NumberFormatException error) {
            throw new IllegalStateException("Malformed repository format value: '" + version + "'", error);
        }
    }

    @NotNull
    private String getAvailableVersionUrl() {
        return String.format(AVAILABLE_VERSION_URL_FORMAT, getHost());
    }

    private static boolean hasRequiredKeys(@NotNull Properties props) {
        // containsKey tests only for presence, so a required key with an empty value is accepted.
        for(String key : VERSION_KEYS) {
            if (!props.containsKey(key)) {
                return false;
            }
        }
        return true;
    }

    // Other names under which callers read the same values.

    public static Version current() {
        return getInstance();
    }

    /**
     * The readable product name, e.g. for "%s hooks installed".
     */
    public String getProductName() {
        return getReadableName();
    }

    /**
     * The name of the program's process as users know it from their process list.
     */
    public String getProcessName() {
        return getName();
    }

    /**
     * The command users type to run the program.
     */
    public String getProgramName() {
        return getScriptName();
    }

    public String getVersion() {
        return getBuildVersion();
    }

    public String getBuild() {
        return getBuildNumber();
    }

    /**
     * Same ordering as compareVersions, including that a null argument ranks lower; the class does
     * not declare Comparable.
     */
    public int compareTo(@Nullable Version another) {
        return compareVersions(another);
    }
}
