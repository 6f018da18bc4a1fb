/*
 * Reads resources and message bundles out of a list of jar or zip files, and installs a merged fat
 * jar plus a native dispatch library into a root directory whose files are tracked by a checksum
 * manifest. A loader is built either from the running class path, which is accepted only when it
 * holds no directories, or from an installed root, where every file in the manifest must match its
 * recorded digest. readJarEntry is the shared scan: it opens each readable archive in list order
 * and hands any matching entry's stream to a StreamConsumer, which is how readResource and the
 * bundle loading get their data. installIfNeeded compares versions with the installed copy, and
 * install then backs up the root and writes the fat jar, the native library, the manifest and the
 * version, restoring the backup on failure.
 */
package org.tmatesoft.translator.command;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

public class FatJarLoader {

    /**
     * Properties file in the root directory that maps each installed file name, relative to the
     * root, to its digest; readFileList reads it back and saveManifest writes it.
     */
    private static final String MANIFEST_FILE_NAME = ".files";
    /**
     * Base library name; System.mapLibraryName turns it into the platform file name, for example
     * "libjnidispatch.so" on Linux.
     */
    public static final String JNIDISPATCH_LIBRARY = "jnidispatch";

    /**
     * Raw list whose elements readJarEntry, buildFatJar and toUrls cast to File.
     */
    private final List files;
    private final org.tmatesoft.translator.util.Version version;

    public static FatJarLoader fromContext(org.tmatesoft.translator.util.PlatformSupport context) {
        return create(context.getClassPathInfo(), org.tmatesoft.translator.util.Version.getInstance());
    }

    /**
     * Returns null as soon as any class path entry is a directory, because only archive files can
     * be scanned by readJarEntry or merged by buildFatJar.
     */
    public static FatJarLoader create(ClassPath classPath, org.tmatesoft.translator.util.Version version) {
        if (!allFiles(classPath)) {
            return null;
        }
        return new FatJarLoader(classPath.getFiles(), version);
    }

    /**
     * Returns null when the root has no loadable version, no readable manifest, or any listed file
     * whose digest differs; needsUpdate treats that null as nothing valid being installed.
     */
    public static FatJarLoader fromDirectory(File rootDirectory) {
        org.tmatesoft.translator.util.Version version = org.tmatesoft.translator.util.Version.loadFrom(rootDirectory);
        if (version == null) {
            return null;
        }
        List files = readFileList(rootDirectory);
        if (files == null) {
            return null;
        }
        return new FatJarLoader(files, version);
    }

    public FatJarLoader(List files, org.tmatesoft.translator.util.Version version) {
        this.files = files;
        this.version = version;
    }

    public List getFiles() {
        return files;
    }

    public org.tmatesoft.translator.util.Version getVersion() {
        return version;
    }

    /**
     * A MissingResourceException thrown while building the bundles or the catalog is logged and
     * turns into a null result rather than propagating.
     */
    public org.tmatesoft.translator.util.MessageCatalog loadBundles() {
        try {
            ResourceBundle commands = loadProperties("org.tmatesoft.translator.client.commands");
            ResourceBundle options = loadProperties("org.tmatesoft.translator.client.options");
            ResourceBundle configuration = loadProperties("org.tmatesoft.translator.client.config");
            return new org.tmatesoft.translator.util.MessageCatalog(commands, options, configuration);
        } catch (MissingResourceException e) {
            org.tmatesoft.translator.log.Log.getInstance().error("Cannot load resource bundle from jar(s) file", e);
            return null;
        }
    }

    /**
     * The leading slash is stripped because jar entry names are relative, so "/a/b.txt" looks up
     * "a/b.txt". ResourceBytesReader fills its slot only while it is empty, so the first archive
     * in list order that has the entry supplies the bytes; null comes back when no archive has it
     * or every read failed.
     */
    public byte[] readResource(String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        // One-element array lets the consumer hand its value back out of the callback.
        final Object[] result = new Object[1];
        readJarEntry(path, new ResourceBytesReader(this, result));
        return (byte[]) result[0];
    }

    /**
     * Bundle name "a.b.commands" becomes entry "a/b/commands.properties". Every archive containing
     * that entry adds its properties to the same bundle, so a key present in several archives ends
     * up with the value from the last one scanned.
     */
    private ResourceBundle loadProperties(String bundleName) {
        final MapResourceBundle bundle = new MapResourceBundle();
        if (bundleName == null) {
            return bundle;
        }
        final String resourceName = bundleName.replace('.', '/') + ".properties";
        readJarEntry(resourceName, new PropertiesResourceReader(this, bundle));
        return bundle;
    }

    /**
     * Only regular readable files whose lower-cased name ends in ".jar" or ".zip" are opened;
     * directories and other files are skipped. An archive that fails to open or read is logged and
     * the scan moves on, so the consumer may be called zero, one or several times. The entry
     * stream and the archive are each closed in their own finally block.
     */
    private void readJarEntry(String entryName, StreamConsumer action) {
        for (Iterator it = getFiles().iterator(); it.hasNext(); ) {
            File file = (File) it.next();
            if (file.isFile() && file.canRead()) {
                String lowerName = file.getName().toLowerCase();
                if (!lowerName.endsWith(".jar") && !lowerName.endsWith(".zip")) {
                    continue;
                }
                JarFile jarFile = null;
                try {
                    jarFile = new JarFile(file);
                    JarEntry entry = jarFile.getJarEntry(entryName);
                    // Directory entries are skipped since they have no content to hand over.
                    if (entry != null && !entry.isDirectory()) {
                        InputStream jis = null;
                        try {
                            jis = jarFile.getInputStream(entry);
                            action.accept(jis);
                        } finally {
                            if (jis != null) {
                                try {
                                    jis.close();
                                } catch (IOException e) {
                                    org.tmatesoft.translator.log.Log.getInstance().exception(e);
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    org.tmatesoft.translator.log.Log.getInstance().error("error opening jar file '%s'", new Object[]{file});
                    org.tmatesoft.translator.log.Log.getInstance().exception(e);
                } finally {
                    if (jarFile != null) {
                        try {
                            jarFile.close();
                        } catch (IOException e) {
                            org.tmatesoft.translator.log.Log.getInstance().exception(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * True when nothing valid is installed, or when the installed version info is older than this
     * loader's.
     */
    public boolean needsUpdate(File rootDirectory) {
        // fromDirectory returns null for a missing version, a missing manifest or any digest
        // mismatch, and each of those counts as needing an install.
        FatJarLoader installed = fromDirectory(rootDirectory);
        return installed == null || isNewerThan(installed);
    }

    /**
     * The installed loader must be non-null; needsUpdate only calls this after its null check.
     */
    public boolean isNewerThan(FatJarLoader installed) {
        return installed.getVersion().isOlderThan(getVersion());
    }

    /**
     * Returns true only when an install was performed; a failing install propagates as an
     * unchecked throw instead of returning false.
     */
    public boolean installIfNeeded(File rootDirectory) {
        if (!needsUpdate(rootDirectory)) {
            return false;
        }
        install(rootDirectory);
        return true;
    }

    /**
     * Each manifest key becomes a File under the root. The first file whose digest does not match
     * makes the whole result null, so a partly changed install counts as not installed. The list
     * follows the key set's iteration order, not the order of lines in the manifest.
     */
    private static List readFileList(File rootDirectory) {
        Properties manifest = loadManifest(rootDirectory);
        if (manifest == null) {
            return null;
        }
        List files = new ArrayList();
        for (Iterator propertyNames = manifest.keySet().iterator(); propertyNames.hasNext(); ) {
            String file = (String) propertyNames.next();
            String checksum = manifest.getProperty(file);
            File target = new File(rootDirectory, file);
            if (!matchesChecksum(target, checksum)) {
                return null;
            }
            files.add(target);
        }
        return files;
    }

    /**
     * A file that cannot be digested yields a null actual value and therefore never matches.
     */
    private static boolean matchesChecksum(File file, String expected) {
        String actual = org.tmatesoft.translator.util.FileUtil.digestFile(file);
        return actual != null && actual.equals(expected);
    }

    /**
     * The root is backed up before anything is written. Any failure restores it and rethrows
     * wrapped. The temporary backup directory inside the root is deleted in every case.
     */
    private void install(File rootDirectory) {
        try {
            org.tmatesoft.translator.cli.install.InstallBackup backup = new org.tmatesoft.translator.cli.install.InstallBackup();
            // The backup is prepared before the temporary directory is created inside the root.
            backup.prepare(rootDirectory);
            File filesBackup = org.tmatesoft.translator.util.FileUtil.createTempDir(rootDirectory);
            try {
                backup.backup(rootDirectory, filesBackup);
                Properties properties = new Properties();
                // The fat jar is built first because the native library is extracted from it; the
                // manifest is saved after both so it holds both checksums, and the version is
                // written last.
                List fatJars = buildFatJar(rootDirectory, properties);
                extractNativeLibrary(rootDirectory, fatJars, properties);
                saveManifest(rootDirectory, properties);
                getVersion().saveTo(rootDirectory);
            } catch (Throwable e) {
                backup.restore();
                throw org.tmatesoft.translator.util.TranslatorException.wrap(e);
            } finally {
                FileUtil.deleteRecursively(filesBackup);
            }
        } catch (Throwable undeclared) {
            // rethrow lets the wrapped checked exception leave this method, which declares none.
            throw rethrow(undeclared);
        }
    }

    /**
     * The jar name joins the version name, build version and build number; name "tool", build
     * version "1.2" and number "45" give "tool-1.2_45_fat.jar". The digest returned by finish is
     * stored in the manifest under that name, and the result is a one-element list holding the new
     * jar.
     */
    private List buildFatJar(File rootDirectory, Properties properties) throws org.tmatesoft.translator.util.TranslatorException {
        org.tmatesoft.translator.util.Version version = org.tmatesoft.translator.util.Version.getInstance();
        String jarName = version.getName() + "-" + version.getBuildVersion() + "_" + version.getBuildNumber() + "_fat.jar";
        File fatJarFile = new File(rootDirectory, jarName);
        FatJarBuilder builder = new FatJarBuilder(fatJarFile);
        for (Iterator fileIter = getFiles().iterator(); fileIter.hasNext(); ) {
            File source = (File) fileIter.next();
            builder.addJar(source);
        }
        String checksum = builder.finish();
        builder.verify(false);
        properties.setProperty(jarName, checksum);
        return Collections.singletonList(fatJarFile);
    }

    /**
     * Loads JNA's Platform and Native classes through a new URLClassLoader over the fat jar, asks
     * for this OS and architecture's resource prefix, and copies the library found there into the
     * root. Any failure is logged rather than thrown, so install goes on without the library;
     * whenever the output file exists afterwards, its digest is added to the manifest.
     */
    private void extractNativeLibrary(File rootDirectory, List fatJars, Properties properties) {
        URL[] jarUrls = toUrls(fatJars);
        // toUrls drops URLs it cannot build, so the array can be empty; there is then nothing to
        // load classes from.
        if (jarUrls == null || jarUrls.length == 0) {
            return;
        }
        File outputFile = null;
        try {
            String nativeLibraryName = System.mapLibraryName(JNIDISPATCH_LIBRARY);
            String os = System.getProperty("os.name");
            String arch = System.getProperty("os.arch");
            ClassLoader classLoader = new URLClassLoader(jarUrls);
            Class platformClass = classLoader.loadClass(Platform.class.getName());
            Class nativeClass = classLoader.loadClass(Native.class.getName());
            // The resource prefix lookup lives in different places depending on the JNA version.
            Method resourcePrefixMethod;
            // Three lookups are tried in order; if the last one also fails, its exception reaches
            // the outer catch and is only logged.
            try {
                resourcePrefixMethod = platformClass.getDeclaredMethod("getNativeLibraryResourcePrefix",
                        new Class[]{Integer.TYPE, String.class, String.class});
            } catch (Throwable e) {
                try {
                    resourcePrefixMethod = nativeClass.getDeclaredMethod("getNativeLibraryResourcePrefix",
                            new Class[]{Integer.TYPE, String.class, String.class});
                } catch (Throwable t) {
                    resourcePrefixMethod = nativeClass.getDeclaredMethod("getNativeLibraryResourcePath",
                            new Class[]{Integer.TYPE, String.class, String.class});
                }
            }
            // setAccessible allows calling the method even if it is not public; invoke with a null
            // receiver works only because the method is static.
            resourcePrefixMethod.setAccessible(true);
            String resourcePrefix = (String) resourcePrefixMethod.invoke(null, new Object[]{
                    Integer.valueOf(Platform.getOSType()), arch, os});
            InputStream jis = platformClass.getResourceAsStream(resourcePrefix + "/" + nativeLibraryName);
            // No library is packaged for this platform: the method returns here, outputFile stays
            // null and the manifest gets no entry for it.
            if (jis == null) {
                return;
            }
            outputFile = new File(rootDirectory, nativeLibraryName);
            FileOutputStream fos = null;
            java.io.OutputStream fileStream = null;
            try {
                fos = new FileOutputStream(outputFile);
                fileStream = new BufferedOutputStream(fos);
                byte[] buffer = new byte[4096];
                int bytesRead;
                // read returns -1 at end of stream; with a non-empty buffer it never returns 0, so
                // the loop cannot spin.
                while ((bytesRead = jis.read(buffer)) >= 0) {
                    fileStream.write(buffer, 0, bytesRead);
                }
            } catch (IOException e) {
                org.tmatesoft.translator.log.Log.getInstance().exception(e);
            } finally {
                // The buffered stream is closed before the raw file stream, so its buffered bytes
                // are flushed to the file first.
                SVNFileUtil.closeFile(jis);
                SVNFileUtil.closeFile(fileStream);
                SVNFileUtil.closeFile(fos);
            }
        } catch (Throwable e) {
            org.tmatesoft.translator.log.Log.getInstance().exception(e);
        }
        // Reached both after a successful copy and after a logged failure.
        if (outputFile != null && outputFile.isFile()) {
            String checksum = org.tmatesoft.translator.util.FileUtil.digestFile(outputFile);
            if (checksum != null) {
                properties.setProperty(outputFile.getName(), checksum);
            }
        }
    }

    /**
     * URLs that cannot be formed are logged and skipped, so the array may be shorter than the
     * input list.
     */
    private URL[] toUrls(List files) {
        List urlList = new ArrayList(files.size());
        for (Iterator fileIter = files.iterator(); fileIter.hasNext(); ) {
            File file = (File) fileIter.next();
            try {
                urlList.add(file.toURI().toURL());
            } catch (MalformedURLException e) {
                org.tmatesoft.translator.log.Log.getInstance().exception(e);
            }
        }
        return (URL[]) urlList.toArray(new URL[urlList.size()]);
    }

    /**
     * GitKitException2 and IOException are wrapped in TranslatorException and thrown unchecked, so
     * install's catch restores the backup when the manifest cannot be written.
     */
    private static void saveManifest(File rootDirectory, Properties properties) {
        try {
            File manifestFile = manifestFile(rootDirectory);
            OutputStream manifestOutput = null;
            try {
                manifestOutput = FileUtil.openForWriting(manifestFile, false);
                properties.store(manifestOutput, "");
            } catch (GitKitException2 e) {
                throw org.tmatesoft.translator.util.TranslatorException.wrap(e);
            } catch (IOException e) {
                throw org.tmatesoft.translator.util.TranslatorException.wrap(e);
            } finally {
                FileUtil.closeQuietly(manifestOutput);
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Open and parse failures are logged and give null, which makes fromDirectory return null as
     * well.
     */
    private static Properties loadManifest(File rootDirectory) {
        File manifestFile = manifestFile(rootDirectory);
        InputStream manifestInput = null;
        Properties manifest = new Properties();
        try {
            manifestInput = FileUtil.openForReading(manifestFile);
            manifest.load(manifestInput);
        } catch (IOException e) {
            org.tmatesoft.translator.log.Log.getInstance().exception(e);
            return null;
        } catch (GitKitException2 e) {
            org.tmatesoft.translator.log.Log.getInstance().exception(e);
            return null;
        } finally {
            FileUtil.closeQuietly(manifestInput);
        }
        return manifest;
    }

    private static File manifestFile(File rootDirectory) {
        return new File(rootDirectory, MANIFEST_FILE_NAME);
    }

    /**
     * An empty class path has no directories and so returns true.
     */
    public static boolean allFiles(ClassPath classPath) {
        for (Iterator it = classPath.getFiles().iterator(); it.hasNext(); ) {
            File file = (File) it.next();
            if (file.isDirectory()) {
                return false;
            }
        }
        return true;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged; the
        // RuntimeException return type lets callers write "throw rethrow(t)" and end the branch.
        throw (T) t;
    }
}
