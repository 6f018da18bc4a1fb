/*
 * Reads named entries from jar files by streaming through each jar with a JarInputStream and
 * matching entry names, prefixed with "/", against the requested paths. readEntries returns one
 * jar's matches as strings in request order, openEntry returns a stream positioned at a single
 * entry, and readFromFiles merges readEntries results across several jars. Subversion-library and
 * IO failures are rethrown wrapped in TranslatorException.
 */
package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.internal.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.util.TranslatorException;

public class JarEntryReader {

    private final File file;

    public JarEntryReader(final File host) {
        file = host;
    }

    /**
     * Reads the given entries from a list of jar files; an entry found in several
     * jars takes the content from the last one that contains it.
     *
     * @param candidates jar files to read from
     * @param items paths of the jar entries to read, each starting with "/"
     * @return contents of the entries in the order of {@code items}, null for entries not found
     */
    @NotNull
    public static String[] readFromFiles(@NotNull final List<File> candidates, final String... items) {
        if (items == null || items.length == 0) {
            return new String[0];
        }
        // Counts the distinct items found so far, used to stop opening further jars early.
        int count = 0;
        final String[] contents = new String[items.length];
        for (final File file : candidates) {
            // Stops opening further jars once every item has been found in at least one jar.
            if (count == items.length) {
                break;
            }
            final JarEntryReader jarReader = new JarEntryReader(file);
            final String[] fileContents = jarReader.readEntries(items);
            for (int i = 0; i < fileContents.length; i++) {
                if (fileContents[i] != null) {
                    // The count rises only on an item's first find. With items A and B, a first
                    // jar holding A gives 1; a second jar holding A and B overwrites A and gives
                    // 2, so a third jar is never opened.
                    if (contents[i] == null) {
                        count++;
                    }
                    contents[i] = fileContents[i];
                }
            }
        }
        return contents;
    }

    @Nullable
    @SneakyThrows
    public InputStream openEntry(@NotNull final String qn) {
        // On a match the JarInputStream is returned positioned at that entry's data and the caller
        // must close it; with no match both streams are closed and null is returned.
        InputStream ios = null;
        JarInputStream jis = null;
        try {
            ios = SVNFileUtil.openFileForReading(getFile());
            // JarInputStream reads the manifest itself when it sits at the start of the jar, so
            // that entry is not returned by getNextEntry.
            jis = new JarInputStream(ios);
            if (findEntry(jis, qn) != null) {
                return jis;
            }
            SVNFileUtil.closeFile(jis);
            SVNFileUtil.closeFile(ios);
            return null;
        } catch (SVNException e) {
            throw TranslatorException.wrapCause(e);
        } catch (IOException e) {
            throw TranslatorException.wrapCause(e);
        }
    }

    @NotNull
    @SneakyThrows
    public String[] readEntries(final String... qns) {
        if (qns == null || qns.length == 0) {
            return new String[0];
        }

        final String[] strings = new String[qns.length];

        InputStream ios = null;
        JarInputStream jis = null;
        try {
            ios = SVNFileUtil.openFileForReading(getFile());
            jis = new JarInputStream(ios);
            ZipEntry entry;
            // Each search resumes from the stream's current position, so entries are read in jar
            // order in a single pass.
            while ((entry = findEntry(jis, qns)) != null) {
                // With a path requested twice, only its first slot is filled.
                final int index = indexOf(qns, entryPath(entry));
                Log.check(index != -1);
                // Reads the current entry to its end, since the jar stream reports end of data at
                // each entry's boundary.
                final String contents = SVNFileUtil.readFile(jis);
                strings[index] = contents;
            }
        } catch (SVNException e) {
            throw TranslatorException.wrapCause(e);
        } catch (IOException e) {
            throw TranslatorException.wrapCause(e);
        } finally {
            SVNFileUtil.closeFile(jis);
            SVNFileUtil.closeFile(ios);
        }

        return strings;
    }

    private int indexOf(@NotNull final String[] names, @NotNull final String name) {
        for (int i = 0; i < names.length; i++) {
            final String qn = names[i];
            if (qn.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    @NotNull
    private String entryPath(@NotNull final ZipEntry entry) {
        // Jar entry names carry no leading slash, so "a/b.txt" becomes "/a/b.txt".
        return "/" + entry.getName();
    }

    @Nullable
    private ZipEntry findEntry(@NotNull final JarInputStream jis, final String... qns) throws IOException {
        ZipEntry entry;
        while ((entry = jis.getNextEntry()) != null) {
            final String name = entry.getName();
            for (final String qn : qns) {
                // A requested path without a leading "/" never matches.
                if (qn.equals("/" + name)) {
                    return entry;
                }
            }
        }
        return null;
    }

    @NotNull
    private File getFile() {
        return file;
    }
}
