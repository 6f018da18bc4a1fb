/*
 * Builds a list of absolute File entries from either a separator-delimited path or the jar files
 * in one file or directory, and turns that list back into a path string or into '/'-separated
 * paths relative to another directory. parsePath always splits the value, while resolvePath splits
 * only when the platform path separator occurs and otherwise collects jars relative to baseDir.
 * The list is stored as given and handed out directly by getFiles.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.translator.util.FileUtil;

public class ClassPath {

    public static ClassPath parsePath(String path) {
        List list = ClassPath.parseList(path);
        return new ClassPath(list);
    }

    public static ClassPath resolvePath(File baseDir, String path) {
        List entries = ClassPath.resolveEntries(baseDir, path);
        return new ClassPath(entries);
    }

    private final List files;

    private ClassPath(List files) {
        this.files = files;
    }

    public List getFiles() {
        return files;
    }

    /**
     * An empty list yields an empty string, a single entry its own path, and longer lists join
     * entries with the platform path separator.
     */
    public String toPathString() {
        List list = getFiles();
        if (list.size() == 0) {
            return "";
        }
        if (list.size() == 1) {
            return ((File) list.get(0)).getPath();
        }
        StringBuilder builder = new StringBuilder(((File) list.get(0)).getPath());
        for (int i = 1; i < list.size(); i++) {
            builder.append(File.pathSeparatorChar).append(((File) list.get(i)).getAbsolutePath());
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return toPathString();
    }

    /**
     * Returns '/'-separated String paths, not Files. An entry is made relative to newBase by
     * FileUtil only when oldBase is an ancestor of both that entry and newBase; with oldBase /w, a
     * jar at /opt/x.jar stays absolute.
     */
    public List rebase(File oldBase, File newBase) {
        List newPaths = new ArrayList();

        String oldBasePath = FileUtil.normalizePath(oldBase.getAbsolutePath().replace(File.separatorChar, '/'));
        String newBasePath = FileUtil.normalizePath(newBase.getAbsolutePath().replace(File.separatorChar, '/'));
        for (Iterator iterator = getFiles().iterator(); iterator.hasNext();) {
            File f = (File) iterator.next();
            String p = f.getAbsolutePath().replace(File.separatorChar, '/');
            if (SVNPathUtil.isAncestor(oldBasePath, p) && SVNPathUtil.isAncestor(oldBasePath, newBasePath)) {
                p = FileUtil.getRelativePath(p, newBasePath);
            }
            newPaths.add(p);
        }
        return newPaths;
    }

    /**
     * On a platform using ':', "a.jar:b.jar" is split and resolved against the working directory,
     * ignoring baseDir, while a single value such as "lib" is resolved against baseDir and
     * searched for jars.
     */
    private static List resolveEntries(File baseDir, String path) {
        if (hasSeparator(path)) {
            return parseList(path);
        } else {
            return listJars(baseDir, path);
        }
    }

    private static boolean hasSeparator(String path) {
        return path.contains(File.pathSeparator);
    }

    private static List parseList(String path) {
        List list = new ArrayList();
        // StringTokenizer returns no empty tokens, so "a::b" yields two entries.
        StringTokenizer tokenizer = new StringTokenizer(path, File.pathSeparator);
        while (tokenizer.hasMoreTokens()) {
            String s = tokenizer.nextToken();
            // "." stands for the working directory, so "lib/a.jar:." gives [cwd/lib/a.jar, cwd].
            if (("".equals(s)) || (".".equals(s))) {
                list.add(new File("").getAbsoluteFile());
            } else {
                list.add(new File(s).getAbsoluteFile());
            }
        }
        return list;
    }

    /**
     * Only direct children whose names end in ".jar" are taken, with no recursion. A single file
     * is kept only if its own name ends in ".jar", and a missing path gives an empty list.
     */
    private static List listJars(File baseDir, String path) {
        List list = new ArrayList();
        File file = resolveFile(baseDir, path);
        File[] files = null;
        if (file.isFile()) {
            files = new File[] { file };
        } else if (file.isDirectory()) {
            files = file.listFiles();
        }
        // files stays null when the path is neither file nor directory, and listFiles returns null
        // on an I/O error; the null check turns both cases into an empty result.
        for (int i = 0; (files != null) && (i < files.length); i++) {
            if ((files[i].isFile()) && (files[i].getName().endsWith(".jar"))) {
                list.add(files[i]);
            }
        }
        return list;
    }

    /**
     * Absolute paths are used as they are, and relative ones are placed under baseDir.
     */
    public static File resolveFile(File baseDir, String path) {
        File file = new File(path);
        return (file.isAbsolute()) ? file : new File(baseDir, file.getPath());
    }

    /**
     * True only for a single-entry value that names an existing directory under baseDir; any value
     * containing a separator counts as a list.
     */
    public static boolean isDirectoryPath(File baseDir, String path) {
        if (ClassPath.hasSeparator(path)) {
            return false;
        }
        return (ClassPath.resolveFile(baseDir, path).isDirectory());
    }

}
