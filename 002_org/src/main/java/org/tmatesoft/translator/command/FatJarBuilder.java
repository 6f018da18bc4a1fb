/*
 * Merges the entries of several jar files into one output jar, writing each entry uncompressed
 * (STORED). The output stream is opened lazily on the first entry written, with a manifest from
 * FileUtil.readJarManifest. addJar may be called many times. The first copy of each entry name
 * wins, and META-INF entries outside the licenses folder are dropped. finish() closes the stream,
 * clears the set of seen names and returns FileUtil.digestFile of the output. verify() can then
 * load a fixed list of classes from the written jar in an isolated class loader.
 */
package org.tmatesoft.translator.command;

import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.miratra.svngitkit.core.internal.GitSvnRepository;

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

import org.eclipse.jgit.lib.Repository;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.SubGitCli;
import org.tmatesoft.translator.SubGitDaemon;
import org.tmatesoft.translator.SubGitHook;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.TranslatorException;

public class FatJarBuilder {

    /**
     * Classes from the tool itself and from the JNA, SVNKit and JGit libraries. verify loads each
     * one by name from the finished jar.
     */
    private static final List TEST_CLASSES = Arrays.asList(new Class[] {
            SubGitCli.class,
            SubGitDaemon.class,
            SubGitHook.class,
            Structure.class,
            Native.class,
            SVNRepository.class,
            GitSvnRepository.class,
            Repository.class
    });

    private static final String META_INF_PREFIX = "META-INF/";
    /**
     * Entries under this prefix are the only META-INF content that isExcluded lets through.
     */
    private static final String LICENSES_PREFIX = META_INF_PREFIX + Version.getInstance().getName() + "_licenses/";

    private File outputFile;
    /**
     * Null until getOutput first opens the file, and set back to null by finish.
     */
    private JarOutputStream jarStream;
    /**
     * Names already written to the output. Created on first use and cleared by finish, so
     * duplicate detection spans every addJar call between two finish calls.
     */
    private Set seenEntries;

    public FatJarBuilder(File outputFile) {
        this.outputFile = outputFile;
    }

    public void addJar(File jarFile) throws TranslatorException {
        Log.getInstance().logFormatted("Adding '%s' into fat jar", jarFile);
        // A missing jar is only logged, so the build goes on without it and no exception is
        // thrown.
        if (!jarFile.isFile()) {
            Log.getInstance().logFormatted("Jar file '%s' does not exist", jarFile);
            return;
        }
        JarFile jarFileInfo = null;
        // One 16 KiB buffer is reused to copy every entry of this jar.
        byte[] buffer = new byte[16*1024];
        try {
            jarFileInfo = new JarFile(jarFile);
            final Enumeration entries = jarFileInfo.entries();
            while (entries.hasMoreElements()) {
                final JarEntry entry = (JarEntry) entries.nextElement();
                // isExcluded records the name as a side effect, so it must be called once per
                // entry and only for entries that are then written.
                if (!entry.isDirectory() && !isExcluded(entry)) {
                    final JarEntry newEntry = new JarEntry(entry.getName());
                    // For a STORED entry, the size, compressed size and CRC must be known before
                    // putNextEntry. These values are copied from the source entry, and the
                    // compressed size equals the raw size because nothing is compressed.
                    newEntry.setMethod(JarEntry.STORED);
                    newEntry.setSize(entry.getSize());
                    newEntry.setCrc(entry.getCrc());
                    newEntry.setCompressedSize(entry.getSize());

                    // The first entry ever written opens the output file and writes the manifest.
                    getOutput().putNextEntry(newEntry);
                    final InputStream entryContent = jarFileInfo.getInputStream(entry);
                    while (true) {
                        int nBytes = entryContent.read(buffer, 0, buffer.length);
                        if (nBytes < 0) {
                            break;
                        }
                        getOutput().write(buffer, 0, nBytes);
                    }
                    getOutput().closeEntry();
                }
            }

        } catch (IOException e) {
            // The source JarFile is still closed in the finally block. The output stream stays
            // open for later calls.
            throw TranslatorException.wrap(e);
        } finally {
            if (jarFileInfo != null) {
                try {
                    jarFileInfo.close();
                } catch (IOException e) {
                    Log.getInstance().logException(e);
                }
            }
        }
    }

    /**
     * Closes the output stream if it was ever opened and resets the duplicate tracking. Returns
     * the digest that FileUtil.digestFile computes for the output file.
     */
    public String finish() {
        if (jarStream != null) {
            SVNFileUtil.closeFile(jarStream);
            jarStream = null;
        }
        seenEntries = null;
        return FileUtil.digestFile(getOutputFile());
    }

    /**
     * Only logs its result and never throws. When assumeJavaDependency is false, it checks just
     * that the file exists before logging a pass.
     */
    public void verify(boolean assumeJavaDependency) {
        if (outputFile == null) {
            Log.getInstance().info("Fat jar file is not initialized yet.");
            return;
        } else if (!outputFile.isFile()) {
            Log.getInstance().info("Fat jar file does not exist.");
            return;
        } else if (assumeJavaDependency) {
            try {
                URL jarFileURL = outputFile.toURI().toURL();
                // A null parent loader means each class must come from the jar itself, or from
                // bootstrap classes, and not from this program's own classpath.
                URLClassLoader testClassLoader = new URLClassLoader(new URL[] {jarFileURL}, null);
                for (Class testClass : (List<Class>) TEST_CLASSES) {
                    // Passing true runs each class's static initializers, so a class whose
                    // dependencies are absent from the jar fails here.
                    Class.forName(testClass.getName(), true, testClassLoader);
                    Log.getInstance().logFormatted("Fat jar test passed for class %s", testClass.getName());
                }
            } catch (Throwable t) {
                Log.getInstance().logException(t, "Fat jar test failed." );
                // Returns early so the overall pass message is not logged after a failure.
                return;
            }
        }
        Log.getInstance().info("Fat jar test passed.");
    }

    /**
     * Opens the output on first use with the manifest read at that moment. Later calls return the
     * same stream until finish.
     */
    private JarOutputStream getOutput() throws TranslatorException {
        if (jarStream == null) {
            final Manifest manifest = FileUtil.readJarManifest();
            try {
                jarStream = new JarOutputStream(SVNFileUtil.openFileForWriting(getOutputFile()), manifest);
            } catch (IOException e) {
                throw TranslatorException.wrap(e);
            } catch (SVNException e) {
                throw TranslatorException.wrap(e);
            }
        }
        return jarStream;
    }

    private File getOutputFile() {
        return outputFile;
    }

    /**
     * Drops every META-INF entry outside LICENSES_PREFIX, such as META-INF/MANIFEST.MF, because
     * the manifest comes from readJarManifest. Any name already written by an earlier entry or jar
     * is also dropped.
     */
    private boolean isExcluded(JarEntry entry) {
        final String entryName = entry.getName();
        if (entryName.startsWith(META_INF_PREFIX)) {
            if (!entryName.startsWith(LICENSES_PREFIX)) {
                return true;
            }
        }
        if (seenEntries == null) {
            seenEntries = new HashSet();
        }
        // HashSet.add returns false for a name it already holds, so a second occurrence is
        // excluded.
        return !seenEntries.add(entry.getName());
    }
}
