/*
 * Describes a set of library jar files together with a platform Version, and can read resources
 * out of those jars or install them as one merged jar into a directory. Instances come either from
 * the running class path, which is rejected if it contains a directory, or from an install
 * directory. An install directory holds a `.files` properties file mapping each installed file
 * name to its digest, with the Version stored alongside. isStale compares the directory's recorded
 * Version with this one, and updateIfStale then rebuilds the directory in this order: backup, fat
 * jar, native dispatch library, digest list, Version. createMessages and readResource scan the
 * jars in list order through readJarEntry.
 */
package org.tmatesoft.translator.cli;

import com.sun.jna.Native;
import com.sun.jna.Platform;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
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

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.cli.install.InstallBackup;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.MessageCatalog;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;
import com.miratra.svngitkit.core.error.GitKitException2;
import org.tmatesoft.translator.applypatch.ClassPath;

public class LibraryInstallation
{
  /**
   * Name of the properties file inside an install directory that maps each installed file name to
   * its digest.
   */
  private static final String FILES_DIR_NAME = ".files"; //$NON-NLS-1$

  /**
   * Base name given to System.mapLibraryName, which yields the platform file name, such as
   * libjnidispatch.so on Linux or jnidispatch.dll on Windows.
   */
  public static final String NATIVE_DISPATCH_LIB = "jnidispatch"; //$NON-NLS-1$
  
  /**
   * Scanned in list order; entries that are not readable regular .jar or .zip files are skipped
   * when reading resources.
   */
  @NotNull
  private final List<File> files;
  /**
   * Compared with the Version stored in an install directory to decide staleness.
   */
  @NotNull
  private final Version platform;

  @Nullable
  public static LibraryInstallation fromSession(@NotNull Config2 session) {
    return fromFiles(session.getClassPathInfo(), Version.getInstance());
  }

  /**
   * Returns null when any class-path entry is a directory, because only jar-based installations
   * can be read and merged.
   */
  @Nullable
  public static LibraryInstallation fromFiles(@NotNull ClassPath installation, @NotNull Version platform) {
    if (!hasNoDirectories(installation)) {
      return null;
    }
    List<File> files = installation.getFiles();
    return new LibraryInstallation(files, platform);
  }

  /**
   * Reads back what installFatJar wrote. Returns null when the stored Version cannot be loaded,
   * when `.files` cannot be read, or when any listed file's digest differs from the recorded one.
   */
  @Nullable
  public static LibraryInstallation fromFile(@NotNull File installDir) {
    Version platform = Version.loadFrom(installDir);
    if (platform == null) {
      return null;
    }

    List<File> installFiles = readFileList(installDir);
    if (installFiles == null) {
      return null;
    }

    return new LibraryInstallation(installFiles, platform);
  }

  public LibraryInstallation(@NotNull List<File> files, @NotNull Version platform) {
    this.files = files;
    this.platform = platform;
  }

  @NotNull
  public List<File> getFiles() {
    return files;
  }

  @NotNull
  public Version getPlatform() {
    return platform;
  }

  /**
   * Each bundle merges one properties file across all jars. Null is returned, after logging, only
   * if a MissingResourceException escapes; loadBundle itself yields an empty bundle when nothing
   * is found.
   */
  @Nullable
  public MessageCatalog createMessages() {
    try {
      ResourceBundle commands = loadBundle("org.tmatesoft.translator.client.commands"); //$NON-NLS-1$
      ResourceBundle options = loadBundle("org.tmatesoft.translator.client.options"); //$NON-NLS-1$
      ResourceBundle config = loadBundle("org.tmatesoft.translator.client.config"); //$NON-NLS-1$
      
      return new MessageCatalog(commands, options, config);
    } catch (MissingResourceException e) {
      Logger2.getInstance().log("Cannot load resource bundle from jar(s) file", e); //$NON-NLS-1$
    }
    return null;
  }
  
  /**
   * Returns the bytes from the first jar, in list order, that holds the entry, or null when no jar
   * holds it or the path is null. A leading slash is dropped because jar entry names are relative,
   * so "/a/b.txt" is looked up as "a/b.txt".
   */
  public byte[] readResource(String resourcePath) {
    if (resourcePath == null) {
      return null;
    }
    if (resourcePath.startsWith("/")) {
      resourcePath = resourcePath.substring(1);
    }
    // The one-element holder lets the anonymous consumer hand its result back. Its null check
    // keeps the first match and ignores the same entry in later jars; a failed copy is logged and
    // leaves the holder null, so a later jar can still supply the bytes.
    final Object[] bytesHolder = new Object[1];
    readJarEntry(resourcePath, new StreamConsumer<InputStream>() {
      public void accept(InputStream input) {
        if (bytesHolder[0] == null) {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          try {
            com.miratra.svngitkit.core.internal.FileUtil.copy(input, baos);
            bytesHolder[0] = baos.toByteArray();
          } catch (GitKitException2 e) {
            Logger2.getInstance().log(e);
          }
        }
      }
    });
    return (byte[]) bytesHolder[0];
  }
  
  /**
   * Maps a dotted base name to an entry path, so "org.tmatesoft.translator.client.commands"
   * becomes "org/tmatesoft/translator/client/commands.properties", and loads it from every jar
   * that has it. Keys from a later jar overwrite the same keys from an earlier one, and a file
   * that fails to load is logged and skipped.
   */
  private ResourceBundle loadBundle(String baseName) {
    final PropertiesBundle bundle = new PropertiesBundle();
    if (baseName == null) {
      return bundle;
    }
    final String relativePath = baseName.replace('.', '/') + ".properties"; //$NON-NLS-1$
    readJarEntry(relativePath, new StreamConsumer<InputStream>() {
      public void accept(InputStream input) {
        Properties properties = new Properties();
        try {
          properties.load(input);
          bundle.addProperties(properties);
        } catch (IOException e) {
          Logger2.getInstance().log(e);
        }
      }
    });
    return bundle;
  }
  
  /**
   * Opens each usable jar in turn and passes the entry's stream to the consumer when the entry
   * exists and is not a directory, then closes both stream and jar. The consumer may therefore run
   * zero, one or several times; an I/O error in one jar is logged and the scan goes on with the
   * next.
   */
  private void readJarEntry(String relativePath, StreamConsumer<InputStream> consumer) {
    for (File jarOrZipFile : getFiles()) {
      if (jarOrZipFile.isFile() && jarOrZipFile.canRead()) {
        // The suffix check ignores case, so "LIB.JAR" is accepted.
        String fileName = jarOrZipFile.getName().toLowerCase();
        if (fileName.endsWith(".jar") || fileName.endsWith(".zip")) {
          JarFile jarFile = null;
          try {
            jarFile = new JarFile(jarOrZipFile);
            JarEntry entry = jarFile.getJarEntry(relativePath);
            if (entry != null && !entry.isDirectory()) {
              InputStream is = null;
              try {
                is = jarFile.getInputStream(entry);
                consumer.accept(is);
              } finally {
                if (is != null) {
                  try {
                    is.close();
                  } catch (IOException e) {
                    Logger2.getInstance().log(e);
                  }
                }
              }
            }
          } catch (IOException e) {
            Logger2.getInstance().log("error opening jar file '%s'", new Object[] { jarOrZipFile }); //$NON-NLS-1$
            Logger2.getInstance().log(e);
          } finally {
            if (jarFile != null) {
              try {
                jarFile.close();
              } catch (IOException e) {
                Logger2.getInstance().log(e);
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * True when the directory holds no valid installation (missing Version, unreadable `.files` or a
   * digest mismatch) or when its Version is older than this one.
   */
  public boolean isStale(@NotNull File installDir) {
    LibraryInstallation diskInstall = fromFile(installDir);
    if (diskInstall == null) {
      return true;
    }

    // isNewerThan returns true when the disk copy is older, which is exactly the stale case.
    return isNewerThan(diskInstall);
  }

  /**
   * Equal versions give false, so an install directory at the same Version is left alone.
   */
  public boolean isNewerThan(@NotNull LibraryInstallation diskInstall) {
    return diskInstall.getPlatform().isOlderThan(getPlatform());
  }

  /**
   * Returns true only after a successful rebuild; a failure in installFatJar is rethrown wrapped
   * in TranslatorException.
   */
  public boolean updateIfStale(@NotNull File installDir) {
    if (!isStale(installDir)) {
      return false;
    }

    installFatJar(installDir);
    return true;
  }

  /**
   * Each key of `.files` is a file name relative to rootDir and its value the expected digest. A
   * single mismatch makes the whole result null, so a partly damaged directory counts as no
   * installation. The list follows the Properties key order, not the order in which the files were
   * written.
   */
  @Nullable
  private static List<File> readFileList(@NotNull File rootDir) {
    Properties filesProps = loadProperties(rootDir);
    if (filesProps == null) {
      return null;
    }

    List<File> files = new ArrayList<File>();
    for (Iterator<Object> keys = filesProps.keySet().iterator(); keys.hasNext(); ) {
      String key = (String) keys.next();
      String signature = filesProps.getProperty(key);

      File file = new File(rootDir, key);
      if (!checksumMatches(file, signature)) {
        return null;
      }

      files.add(file);
    }

    return files;
  }

  /**
   * A null digest, as returned for a file that cannot be digested, never matches.
   */
  private static boolean checksumMatches(@NotNull File file, @NotNull String signature) {
    String actualSignature = FileUtil.digestFile(file);
    return actualSignature != null && actualSignature.equals(signature);
  }

  /**
   * The backup is taken before anything is written, and the Version is saved only after the digest
   * list. On any throwable the backup is restored before rethrowing, and the temporary directory
   * is deleted in every case.
   */
  @SneakyThrows
  private void installFatJar(@NotNull File installDir) {
    InstallBackup versionUtil = new InstallBackup();
    versionUtil.prepare(installDir);
    File libsDir = FileUtil.createTempDir(installDir);
    try {
      versionUtil.backup(installDir, libsDir);

      Properties filesProps = new Properties();

      // The fat jar is written into installDir itself. Its digest goes into filesProps, and
      // extractNativeLibrary adds the native library's entry to the same map.
      List<File> fatJars = createFatJar(installDir, filesProps);
      extractNativeLibrary(installDir, fatJars, filesProps);

      saveProperties(installDir, filesProps);
      getPlatform().saveTo(installDir);
    } catch (Throwable th) {
      versionUtil.restore();
      throw TranslatorException.wrap(th);
    } finally {
      com.miratra.svngitkit.core.internal.FileUtil.delete(libsDir);
    }
  }

  @NotNull
  private List<File> createFatJar(@NotNull File libsDir, @NotNull Properties props) throws TranslatorException {
    Version platform = Version.getInstance();
    String jarName = platform.getName() + "-" + platform.getBuildVersion() + "_" + platform.getBuildNumber() + "_fat.jar";

    File jarFile = new File(libsDir, jarName);

    FatJarBuilder jarBuilder = new FatJarBuilder(jarFile);
    for (File lib : getFiles()) {
      jarBuilder.addJar(lib);
    }

    String fatJarSignature = jarBuilder.finishJar();
    jarBuilder.verify(false);

    props.setProperty(jarName, fatJarSignature);
    return Collections.singletonList(jarFile);
  }
  
  /**
   * Finds the native dispatch library inside the given jars through JNA's own resource-prefix
   * method and copies it to destDirectory under its mapped file name. Failures are logged rather
   * than thrown, so installation goes on without the library.
   */
  private void extractNativeLibrary(File destDirectory, List<File> source, Properties fileProperties) {
    FileOutputStream fileOs = null;
    OutputStream bos = null;
    File libraryFile = null;
    InputStream libraryResource = null; 
    try {
      URL[] jars = toUrls(source);
      if (jars == null || jars.length == 0) {
        return;
      }
      String libraryFileName = System.mapLibraryName(NATIVE_DISPATCH_LIB);
      String architecture = System.getProperty("os.arch");
      String opSystem = System.getProperty("os.name");
      // A class loader over the new jars lets the JNA classes be looked up by name from them.
      ClassLoader cl = new URLClassLoader(jars);
      Class<?> platformClass = cl.loadClass(Platform.class.getName());
      Class<?> nativeClass = cl.loadClass(Native.class.getName());
      Method getPlatformPrefix = null;
      // The prefix method is tried first on Platform, then on Native as
      // getNativeLibraryResourcePrefix, then on Native as getNativeLibraryResourcePath. An
      // exception from the last lookup reaches the outer catch and is logged.
      try {
        getPlatformPrefix = platformClass.getDeclaredMethod("getNativeLibraryResourcePrefix", int.class, String.class, String.class);
      } catch (Throwable e1) {
        try {
          getPlatformPrefix = nativeClass.getDeclaredMethod("getNativeLibraryResourcePrefix", int.class, String.class, String.class);
        } catch (Throwable e2) {
          getPlatformPrefix = nativeClass.getDeclaredMethod("getNativeLibraryResourcePath", int.class, String.class, String.class);
        }
      }
      getPlatformPrefix.setAccessible(true);
      // Called statically with the OS type from the Platform class this code was compiled against,
      // plus the running JVM's os.arch and os.name. The resulting prefix and the mapped file name
      // form the resource path.
      String resourcePrefix = (String) getPlatformPrefix.invoke(null, Platform.getOSType(), architecture, opSystem);
      String resourceName = resourcePrefix + "/" + libraryFileName;
      libraryResource = platformClass.getResourceAsStream(resourceName);
      // There is no bundled library for this platform, so nothing is written and no digest is
      // recorded.
      if (libraryResource == null) {
        return;
      }
      libraryFile = new File(destDirectory, libraryFileName);
      try {
        fileOs = new FileOutputStream(libraryFile);
        bos = new BufferedOutputStream(fileOs);
        byte[] buffer = new byte[4096];
        int read = -1;
        while ((read = libraryResource.read(buffer)) >= 0) {
          bos.write(buffer, 0, read);
        }
      } catch (IOException e) {
        Logger2.getInstance().log(e);
      } finally {
        SVNFileUtil.closeFile(libraryResource);
        SVNFileUtil.closeFile(bos);
        SVNFileUtil.closeFile(fileOs);
      }
    } catch(Throwable th) {
      Logger2.getInstance().log(th);
    }
    // Checked outside both try blocks, so an entry is added whenever a library file exists at this
    // point.
    if (libraryFile != null && libraryFile.isFile()) {
      String libSignature = FileUtil.digestFile(libraryFile);
      if (libSignature != null) {
        fileProperties.setProperty(libraryFile.getName(), libSignature);
      }
    }
  }
  
  /**
   * Files whose URL form is malformed are logged and left out, so the array can be shorter than
   * the list.
   */
  @NotNull
  private URL[] toUrls(List<File> files) {
    List<URL> urls = new ArrayList<URL>(files.size());
    for (File f : files) {
      try {
        URL url = f.toURI().toURL();
        urls.add(url);
      } catch (MalformedURLException e) {
        Logger2.getInstance().log(e);
      }
    }
    return urls.toArray(new URL[urls.size()]);
  }

  @SneakyThrows
  private static void saveProperties(@NotNull File rootDir, @NotNull Properties props) {
    File propertiesFile = getMetadataFile(rootDir);

    OutputStream os = null;
    try {
      os = com.miratra.svngitkit.core.internal.FileUtil.openForWriting(propertiesFile, false);
      props.store(os, "");
    } catch (GitKitException2 e) {
      throw TranslatorException.wrap(e);
    } catch (IOException e) {
      throw TranslatorException.wrap(e);
    } finally {
      com.miratra.svngitkit.core.internal.FileUtil.close(os);
    }
  }

  /**
   * Returns null, after logging, when `.files` is missing or cannot be read, and readFileList
   * passes that on as "no installation".
   */
  @Nullable
  private static Properties loadProperties(@NotNull File rootDir) {
    File propertiesFile = getMetadataFile(rootDir);

    InputStream in = null;
    Properties properties = new Properties();
    try {
      in = com.miratra.svngitkit.core.internal.FileUtil.openForReading(propertiesFile);
      properties.load(in);
    } catch (IOException e) {
      Logger2.getInstance().log(e);
      return null;
    } catch (GitKitException2 e) {
      Logger2.getInstance().log(e);
      return null;
    } finally {
      com.miratra.svngitkit.core.internal.FileUtil.close(in);
    }

    return properties;
  }

  @NotNull
  private static File getMetadataFile(@NotNull File rootDir) {
    return new File(rootDir, FILES_DIR_NAME);
  }

  /**
   * An empty class path gives true.
   */
  public static boolean hasNoDirectories(@NotNull ClassPath environment) {
    for (File file : environment.getFiles()) {
      if (file.isDirectory()) {
        return false;
      }
    }

    return true;
  }

  // The names under which the 002 files (there called command.JarResources) use the same
  // installation.

  /**
   * The installation the running program is started from (its class path, which must list jar
   * files only), or null when it lists a directory.
   */
  @Nullable
  public static LibraryInstallation of(@NotNull org.tmatesoft.translator.util.PlatformSupport platform) {
    List<File> files = new java.util.ArrayList<File>();
    // Class-path entries arrive untyped, hence the casts; the first directory found makes the
    // result null.
    for (Object file : platform.getClassPathInfo().getFiles()) {
      if (((File) file).isDirectory()) {
        return null;
      }
      files.add((File) file);
    }
    return new LibraryInstallation(files, Version.getInstance());
  }

  /**
   * Gives the same result as of; this overload reads no resource.
   */
  @Nullable
  public static LibraryInstallation readResource(@NotNull org.tmatesoft.translator.util.PlatformSupport platform) {
    return of(platform);
  }

  @Nullable
  public static LibraryInstallation locate(@NotNull org.tmatesoft.translator.util.PlatformSupport platform) {
    return of(platform);
  }

  @Nullable
  public static LibraryInstallation locate(@NotNull File installDir) {
    return fromFile(installDir);
  }

  /**
   * Returns the platform Version.
   */
  @NotNull
  public Version getSettings() {
    return getPlatform();
  }

  public boolean tryUpdate(@NotNull File installDir) {
    return updateIfStale(installDir);
  }
}
