/*
 * Reads the text of named jar entries, matching each requested path against "/" plus the entry
 * name, so requested paths must start with a slash to match. readEntries scans one jar in a single
 * forward pass and fills an array parallel to the requested paths, with null where an entry is
 * absent. readFromJars merges such arrays across a list of jars. openEntry hands back a jar stream
 * positioned at one entry.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.internal.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.util.TranslatorException;

public class JarFileReader {

    /**
     * Fills each slot from the first jar that has that entry; later jars may overwrite slots, and
     * reading stops once every slot has been filled.
     */
    public static String[] readFromJars(List<File> jarFiles,
                                        String... entryPaths) {
        if (entryPaths == null || entryPaths.length == 0) {
            return new String[0];
        }

        String[] reference = new String[entryPaths.length];
        int contentsRead = 0;

        for (File jarFile : jarFiles) {
            // Example with two paths: the first jar has path 0, so the count is 1. The second jar
            // has both, so slot 1 is newly filled, the count becomes 2 and slot 0 is replaced. A
            // third jar is never opened.
            if (contentsRead == reference.length) {
                break;
            }

            JarFileReader reader = new JarFileReader(jarFile);
            String[] contents = reader.readEntries(entryPaths);
            for (int i = 0; i < contents.length; i++) {
                String entryName = contents[i];
                if (entryName != null) {
                    // Only a slot's first fill is counted, so overwrites by later jars cannot push
                    // the counter past the array length.
                    if (reference[i] == null) {
                        ++contentsRead;
                    }
                    reference[i] = entryName;
                }
            }
        }

        return reference;
    }

    private final File file;

    public JarFileReader(File file) {
        this.file = file;
    }

    public InputStream openEntry(String path) {
        try {
            // On a match the stream stays open at the entry's data, and the caller reads and
            // closes it; otherwise it is closed here and null is returned.
            InputStream is = SVNFileUtil.openFileForReading(getFile());
            JarInputStream jarIs = new JarInputStream(is);

            ZipEntry entry = findEntry(jarIs, path);
            if (entry != null) {
                return jarIs;
            }

            SVNFileUtil.closeFile(jarIs);
            return null;
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    public String[] readEntries(String... entryPaths) {
        if (entryPaths == null || entryPaths.length == 0) {
            return new String[0];
        }

        String[] contents = new String[entryPaths.length];

        InputStream is = null;
        JarInputStream jarIs = null;

        try {
            is = SVNFileUtil.openFileForReading(getFile());
            jarIs = new JarInputStream(is);

            ZipEntry e;
            // findEntry resumes from the stream's current position, so each requested entry is
            // read in stored order until the jar ends.
            while ((e = findEntry(jarIs, entryPaths)) != null) {
                // toEntryPath rebuilds the same "/"-prefixed name findEntry matched, so an index
                // is found; a path requested twice fills only its first index.
                int i = indexOfEntry(entryPaths, toEntryPath(e));
                Log.check(i != -1);
                contents[i] = SVNFileUtil.readFile(jarIs);
            }
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        } finally {
            SVNFileUtil.closeFile(jarIs);
            SVNFileUtil.closeFile(is);
        }

        return contents;
    }

    private int indexOfEntry(String[] items, String item) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(item)) {
                return i;
            }
        }

        return -1;
    }

    private String toEntryPath(ZipEntry e) {
        return "/" + e.getName();
    }

    /**
     * Skips non-matching entries; a returned entry leaves the stream at its data.
     */
    private ZipEntry findEntry(JarInputStream jarIs, String... entryPaths) throws IOException {
        ZipEntry e;
        while ((e = jarIs.getNextEntry()) != null) {
            String name = e.getName();
            for (String path : entryPaths) {
                if (path.equals("/" + name)) {
                    return e;
                }
            }
        }

        return null;
    }

    private File getFile() {
        return file;
    }
}
