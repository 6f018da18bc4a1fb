/*
 * Holds an ordered list of class path entries. The list is built either by splitting a
 * path-separated string, or by resolving one name against a lookup directory and collecting the
 * .jar files it designates. Entries can be rendered back as one separator-joined string, or as
 * slash-separated paths made relative to a destination directory. create, exists, readRevision,
 * getClasspath and getClassPath delegate directly to parse, ofFileOrDirectory, isDirectoryPath,
 * resolveFile, toPathString and toRelativePaths.
 */
package org.tmatesoft.translator.applypatch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.translator.util.FileUtil;

public class ClassPath {

    @NotNull
    private final List<File> paths;

    @NotNull
    public static ClassPath parse(@NotNull String raw) {
        final List<File> paths = parsePathList(raw);
        return new ClassPath(paths);
    }

    @NotNull
    public static ClassPath ofFileOrDirectory(@NotNull File directory, @NotNull String filenameOrPathOrDirectory) {
        // A value containing the platform path separator is treated as a list; otherwise it names
        // a single jar or a directory of jars.
        final List<File> paths = resolvePathList(directory, filenameOrPathOrDirectory);
        return new ClassPath(paths);
    }

    private ClassPath(@NotNull List<File> paths) {
        this.paths = paths;
    }

    @NotNull
    public List<File> getFiles() {
        return paths;
    }

    @NotNull
    public String toPathString() {
        final List<File> files = getFiles();
        // An empty list renders as an empty string and a single entry as its own path, so no
        // separator is ever appended.
        if (files.size() == 0) {
            return "";
        }
        if (files.size() == 1) {
            return files.get(0).getPath();
        }
        // Entries are joined with the platform separator; on Unix, [/a/x.jar, /b/y.jar] gives
        // "/a/x.jar:/b/y.jar".
        final StringBuilder sb = new StringBuilder(files.get(0).getPath());
        for (int i = 1; i < files.size(); i++) {
            sb.append(File.pathSeparatorChar).append(files.get(i).getAbsolutePath());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return toPathString();
    }

    @NotNull
    public List<String> toRelativePaths(@NotNull File origin, @NotNull File dest) {
        final List<String> paths = new ArrayList<String>();
        // Separators are turned into '/' so that SVNPathUtil's ancestor checks work on Windows
        // paths as well.
        final String root = FileUtil.normalizePath(origin.getAbsolutePath().replace(File.separatorChar, '/'));
        final String destination = FileUtil.normalizePath(dest.getAbsolutePath().replace(File.separatorChar, '/'));
        for (File file : getFiles()) {
            String path = file.getAbsolutePath().replace(File.separatorChar, '/');
            // An entry becomes relative to dest only when both the entry and dest lie under
            // origin. Otherwise its absolute slash-separated path is kept.
            if (SVNPathUtil.isAncestor(root, path) && SVNPathUtil.isAncestor(root, destination)) {
                path = FileUtil.getRelativePath(destination, path);
            }
            paths.add(path);
        }
        return paths;
    }

    @NotNull
    private static List<File> resolvePathList(@NotNull File directory, @NotNull String filenameOrPathOrDirectory) {
        if (containsPathSeparator(filenameOrPathOrDirectory)) {
            return parsePathList(filenameOrPathOrDirectory);
        }
        return scanJars(directory, filenameOrPathOrDirectory);
    }

    private static boolean containsPathSeparator(String filenameOrPathOrDirectory) {
        return filenameOrPathOrDirectory.contains(File.pathSeparator);
    }

    @NotNull
    private static List<File> parsePathList(@NotNull String raw) {
        List<File> paths = new ArrayList<File>();
        // StringTokenizer drops empty tokens, and "." maps to the current directory. For example,
        // "a.jar:.:lib" on Unix gives the absolute a.jar, the working directory and the absolute
        // lib.
        for (StringTokenizer tokenizer = new StringTokenizer(raw, File.pathSeparator); tokenizer.hasMoreTokens();) {
            final String tok = tokenizer.nextToken();
            if (!"".equals(tok) && !".".equals(tok)) {
                paths.add(new File(tok).getAbsoluteFile());
            } else {
                paths.add(new File("").getAbsoluteFile());
            }
        }
        return paths;
    }

    @NotNull
    private static List<File> scanJars(@NotNull File directory, @NotNull String filenameOrPathOrDirectory) {
        final List<File> paths = new ArrayList<File>();
        final File file = resolveFile(directory, filenameOrPathOrDirectory);
        final File[] jars;
        // A plain file is kept only if its name ends in .jar. A directory contributes its direct
        // .jar children without recursion. A missing path yields an empty list.
        if (file.isFile()) {
            jars = new File[]{file};
        } else if (file.isDirectory()) {
            jars = file.listFiles();
        } else {
            jars = null;
        }
        // listFiles can return null when a directory cannot be read, so the loop guards against
        // it.
        for (int i = 0; jars != null && i < jars.length; i++) {
            if (jars[i].isFile() && jars[i].getName().endsWith(".jar")) {
                paths.add(jars[i]);
            }
        }
        return paths;
    }

    @NotNull
    public static File resolveFile(File lookupDirectory, String filenameOrPathOrDirectory) {
        File file;
        file = new File(filenameOrPathOrDirectory);
        // Relative names are resolved under the lookup directory rather than the process working
        // directory.
        if (!file.isAbsolute()) {
            file = new File(lookupDirectory, file.getPath());
        }
        return file;
    }

    public static boolean isDirectoryPath(@NotNull File lookupDirectory, @NotNull String path) {
        // A value that contains a path separator is a list, so it is never reported as a
        // directory.
        if (containsPathSeparator(path)) {
            return false;
        }
        return resolveFile(lookupDirectory, path).isDirectory();
    }

    /**
     * The class path as one path-separated string (006 callers' name for toPathString()).
     */
    public String getClasspath() {
        return toPathString();
    }

    // The names under which the 006 hook installation knows this class (its cli.HookEnvironment).

    @NotNull
    public static ClassPath create(@NotNull String raw) {
        return parse(raw);
    }

    @NotNull
    public static ClassPath create(@NotNull File directory, @NotNull String filenameOrPathOrDirectory) {
        return ofFileOrDirectory(directory, filenameOrPathOrDirectory);
    }

    /**
     * The class path entries as the hook scripts in dest refer to them.
     */
    @NotNull
    public List<String> getClassPath(@NotNull File origin, @NotNull File dest) {
        return toRelativePaths(origin, dest);
    }

    /**
     * Whether the class path names a directory of binaries that exists.
     */
    public static boolean exists(@NotNull File lookupDirectory, @NotNull String path) {
        return isDirectoryPath(lookupDirectory, path);
    }

    /**
     * The directory of binaries the class path names (its version file tells the installed revision).
     */
    @NotNull
    public static File readRevision(@NotNull File lookupDirectory, @NotNull String path) {
        return resolveFile(lookupDirectory, path);
    }
}
