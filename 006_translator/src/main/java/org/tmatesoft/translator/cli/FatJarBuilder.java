/*
 * Merges the entries of several jars into one output jar, then checks that key classes load from
 * it alone. addJar may be called many times. The output stream opens lazily on the first copied
 * entry, and seenEntries lets the first jar to supply a name win. finishJar closes the stream,
 * forgets the seen names and returns the file's digest, so it must follow all addJar calls.
 */
package org.tmatesoft.translator.cli;

import com.sun.jna.Native;
import com.sun.jna.Structure;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipOutputStream;

import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.SubGitCli;
import org.tmatesoft.translator.SubGitDaemon;
import org.tmatesoft.translator.SubGitHook;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;

public class FatJarBuilder {

    /**
     * Classes that verify must load from the finished jar: the three program classes and one class
     * each from JNA, SVNKit, the Git-SVN library and JGit.
     */
    private static final List<Class<?>> requiredClasses = Arrays.<Class<?>>asList(
                SubGitCli.class,
                SubGitDaemon.class,
                SubGitHook.class,

                Structure.class,
                Native.class,
                SVNRepository.class,
                com.miratra.svngitkit.core.internal.GitSvnRepository.class,
                Repository.class
    );

    private static final String manifestPath = "META-INF/MANIFEST.MF";
    private static final String licensesDir = "META-INF/" + Version.getInstance().getName() + "_licenses/";

    private File jarFile;
    private JarOutputStream jarOutput;
    private Set<String> seenEntries;

    public FatJarBuilder(File jarFile) {
        this.jarFile = jarFile;
    }

    public void addJar(@NotNull File jar) throws TranslatorException {
        Logger2.getInstance().logFormatted("Adding '%s' into fat jar", jar);

        // A missing jar is logged and skipped, not treated as an error.
        if (!jar.isFile()) {
            Logger2.getInstance().logFormatted("Jar file '%s' does not exist", jar);
            return;
        }

        JarFile src = null;
        byte[] buf = new byte[16384];
        try {
            src = new JarFile(jar);
            Enumeration<JarEntry> entries = src.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // Directories, names already copied, and .SF/.DSA signature files under META-INF
                // are left out, because a source jar's signatures would not match the merged jar.
                if (entry.isDirectory() || isDuplicate(entry) || isSkippable(entry)) {
                    continue;
                }

                JarEntry clone = new JarEntry(entry.getName());
                // Entries are written uncompressed. A STORED entry needs its size, CRC and
                // compressed size set before writing, and all three are taken from the source
                // entry.
                clone.setMethod(ZipOutputStream.STORED);
                clone.setSize(entry.getSize());
                clone.setCrc(entry.getCrc());
                clone.setCompressedSize(entry.getSize());

                // Opened on the first entry actually copied, so the output is not created until
                // some jar contributes an entry.
                openOutput().putNextEntry(clone);

                InputStream in = src.getInputStream(entry);
                while (true) {
                    int len = in.read(buf, 0, buf.length);
                    if (len < 0) {
                        break;
                    }
                    openOutput().write(buf, 0, len);
                }

                openOutput().closeEntry();
            }
        } catch (IOException ioe) {
            throw TranslatorException.wrap(ioe);
        } finally {
            if (src != null) {
                try {
                    src.close();
                } catch (IOException ioe) {
                    Logger2.getInstance().logException(ioe);
                }
            }
        }
    }

    public String finishJar() {
        if (jarOutput != null) {
            SVNFileUtil.closeFile(jarOutput);
            jarOutput = null;
        }

        seenEntries = null;

        // Once closed, a later addJar opens a new stream on the same file, and duplicate tracking
        // starts over.
        return FileUtil.digestFile(getJarFile());
    }

    public void verify(boolean runVerification) {
        if (jarFile == null) {
            Logger2.getInstance().logMessage("Fat jar file is not initialized yet.");
            return;
        }

        if (!jarFile.isFile()) {
            Logger2.getInstance().logMessage("Fat jar file does not exist.");
            return;
        }

        if (runVerification) {
            try {
                // create ClassLoader using fat jar path and try to load its classes

                URL url = jarFile.toURI().toURL();
                // A null parent class loader hides the application classpath, so each required
                // class, and whatever its static initializer needs, must come from the fat jar.
                URLClassLoader classLoader = new URLClassLoader(new URL[]{url}, null);

                for (Class<?> requiredClass : requiredClasses) {
                    // Static initializers run as well. The first failure logs and returns before
                    // the success message; with runVerification false, success is logged without
                    // loading anything.
                    Class.forName(requiredClass.getName(), true, classLoader);

                    Logger2.getInstance().logFormatted("Fat jar test passed for class %s", requiredClass.getName());
                }
            } catch (Throwable t) {
                Logger2.getInstance().logExceptionWithMessage(t, "Fat jar test failed.");
                return;
            }
        }

        Logger2.getInstance().logMessage("Fat jar test passed.");
    }

    private JarOutputStream openOutput() {
        if (jarOutput == null) {
            Manifest manifest = FileUtil.readJarManifest();
            try {
                jarOutput = new JarOutputStream(SVNFileUtil.openFileForWriting(getJarFile()), manifest);
            } catch (IOException ioe) {
                // Checked failures are wrapped as TranslatorException and rethrown unchecked, so
                // they leave addJar as the TranslatorException it declares.
                throw FatJarBuilder.<RuntimeException>sneakyThrow(TranslatorException.wrap(ioe));
            } catch (SVNException svne) {
                throw FatJarBuilder.<RuntimeException>sneakyThrow(TranslatorException.wrap(svne));
            }
        }

        return jarOutput;
    }

    private File getJarFile() {
        return jarFile;
    }

    private boolean isDuplicate(JarEntry entry) {
        String name = entry.getName();

        // Source manifests are dropped because the output stream writes its own manifest from
        // FileUtil.readJarManifest.
        if (name.startsWith(manifestPath) && !name.startsWith(licensesDir)) {
            return true;
        }

        if (seenEntries == null) {
            seenEntries = new HashSet<String>();
        }

        // HashSet.add returns false for a name already seen; the set is created lazily and reset
        // by finishJar.
        return seenEntries.add(entry.getName()) == false;
    }

    private boolean isSkippable(JarEntry entry) {
        String name = entry.getName();

        return name == null
                || name.startsWith("META-INF/") &&
                (name.endsWith(".SF") || name.endsWith(".sf")
                || name.endsWith(".DSA") || name.endsWith(".dsa"));
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
