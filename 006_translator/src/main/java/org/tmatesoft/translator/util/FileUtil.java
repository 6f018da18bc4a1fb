/*
 * Static file-system helpers: picking writable or unused locations, textual path arithmetic on
 * '/'-separated strings, dated backups, SHA-1 digests, copying Git object and pack files, owner
 * lookups through the external id and stat commands, and environment checks such as temp-directory
 * writability and reading this jar's manifest. The methods share no mutable state. Failure styles
 * differ: some return false or null, others throw TranslatorException, often undeclared through
 * @SneakyThrows. createTempDir builds on findFreeName, and moveToBackup on nextBackupFile; both
 * backup paths end in reportBackupFailure, which never returns normally.
 */
package org.tmatesoft.translator.util;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.util.SVNBase64;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.repository.FileBackup;
import org.tmatesoft.translator.logging.Logger2;

public class FileUtil {
    /**
     * Entries isEffectivelyEmpty disregards.
     */
    private static final Collection<String> IGNORED_NAMES = Arrays.asList(".DS_Store");

    /**
     * Highest numbered suffix moveToBackup tries; see nextBackupFile.
     */
    public static final int MAX_BACKUP_INDEX = 1000;

    /**
     * Judges by the nearest existing ancestor alone: for /data/new/repo where only /data exists,
     * the answer is whether /data is a writable directory. An existing regular file, null, or a
     * path with no existing ancestor gives false.
     */
    public static boolean isWritableLocation(@Nullable File repository) {
        while (repository != null) {
            if (repository.exists()) {
                return repository.isDirectory() && repository.canWrite();
            }
            repository = repository.getParentFile();
        }
        return false;
    }

    /**
     * Tries the working directory, then the repository location, then a temp directory named after
     * the product that is created up front and deleted unless returned. Returns null when none is
     * writable.
     */
    public static File chooseWritableDir(@Nullable File repository) {
        // get default tmp dir
        File tmpDir = null;
        try {
            tmpDir = SVNFileUtil.createTempDirectory(Version.getInstance().getName());
        } catch (SVNException e) {
            Logger2.getInstance().logException(e);
        }

        // try first with current directory
        File middleMan = null;

        // current dir
        File curDir = new File("").getAbsoluteFile();
        if (middleMan == null && isWritableLocation(curDir)) {
            middleMan = curDir;
        }

        // try repository dir
        if (middleMan == null && isWritableLocation(repository)) {
            middleMan = repository;
        }

        // try tmp dir
        if (middleMan == null && isWritableLocation(tmpDir)) {
            middleMan = tmpDir;
        }

        // remove default tmp dir, if not reused
        if (middleMan != tmpDir && tmpDir != null) {
            SVNFileUtil.deleteAll(tmpDir, true);
        }

        return middleMan;
    }

    /**
     * Tries .tmp, then .tmp_1 through .tmp_9999 (10000 names) and throws once all exist. Only
     * existence is checked; creating the entry is left to the caller.
     */
    @NotNull
    public static File findFreeName(@NotNull File dir) throws TranslatorException {
        // try to choose some other temp dir (the chosen one may be occupied)
        String tmpName = ".tmp";
        int attemptsLeft = 10000;
        int index = 0;
        while (true) {
            File candidate = new File(dir, tmpName);
            if (!candidate.exists()) {
                return candidate;
            }

            index++;
            tmpName = ".tmp_" + index;

            if (index >= attemptsLeft) {
                throw TranslatorException.create("Unable pick name in '%s', all names are occupied.", dir);
            }
        }
    }

    @NotNull
    @SneakyThrows
    public static File createTempDir(@NotNull File dir) {
        // mkdirs also returns false if the path exists by now, which is reported as the same
        // failure.
        File tmpDir = findFreeName(dir);
        if (!tmpDir.mkdirs()) {
            throw TranslatorException.create("Unable to create temp directory '%s'.", tmpDir);
        }
        return tmpDir;
    }

    @NotNull
    public static String getRelativePath(@NotNull String pathFrom, @NotNull String pathTo) {
        String from = pathFrom.replace(File.separatorChar, '/');
        String to = pathTo.replace(File.separatorChar, '/');

        // Split paths with a slash
        String splitter = Pattern.quote("/");
        String[] targetPath = to.split(splitter);
        String[] basePath = from.split(splitter);

        // Find as much in commom as possible
        StringBuffer commom = new StringBuffer();
        int n = 0;
        while (n < basePath.length && n < targetPath.length && basePath[n].equals(targetPath[n])) {
            commom.append(basePath[n] + "/");
            n++;
        }

        if (n == 0) {
            // No simillar folder.
            return pathFrom;
        } else {
            // Decides whether pathTo's last segment is a directory to climb out of: an existing
            // path is asked directly (relative ones resolve against the working directory),
            // otherwise only a trailing '/' marks a directory.
            boolean targetIsFile = true;
            File target = new File(to);
            if (target.exists()) {
                targetIsFile = target.isFile();
            } else {
                targetIsFile = !(pathTo.endsWith("/"));
            }

            StringBuffer relative = new StringBuffer();
            if (targetPath.length != n) {
                // Not on the same level. There are diffrent numner of forward and back dirs.
                int diff = targetIsFile ? targetPath.length - n - 1 : targetPath.length - n;
                for (int i = 0; i < diff; i++) {
                    relative.append("..");

                    if (i + 1 < diff) {
                        relative.append("/");
                    }
                }
            }

            // False only when from is to or one of its ancestors. The rest of from follows the
            // '..' steps after a '/', or stands alone when there are none.
            if (commom.length() <= from.length()) {
                if (relative.length() > 0) {
                    relative.append("/");
                }
                relative.append(from.substring(commom.length()));
            }

            return relative.toString();
        }
    }

    /**
     * Never relative: on IOException the absolute path is used instead.
     */
    public static File canonicalOrAbsolute(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException ignored) {
            return file.getAbsoluteFile();
        }
    }

    /**
     * A non-directory is never empty; a directory is empty when it has no entries, listFiles
     * returns null, or it holds only IGNORED_NAMES, such as just .DS_Store.
     */
    public static boolean isEffectivelyEmpty(@NotNull File repoDir) {
        if (!repoDir.isDirectory()) {
            return false;
        }
        File[] childs = repoDir.listFiles();
        if (childs == null || childs.length == 0) {
            return true;
        }

        boolean effectivelyEmpty = true;
        for (File c : childs) {
            for (String ignoredName : IGNORED_NAMES) {
                if (!new File(repoDir, ignoredName).equals(c)) {
                    effectivelyEmpty = false;
                    break;
                }
            }
        }
        return effectivelyEmpty;
    }

    @NotNull
    public static String normalizePath(@NotNull String path) {
        path = path.replace(File.separatorChar, '/');
        // split drops trailing empty strings, so a trailing slash is remembered here and restored.
        boolean endsWithSlash = path.endsWith("/");
        List<String> splittedPath = new ArrayList<String>();
        boolean normalized = false;
        for (String name : path.split("/")) {
            if (".".equals(name)) {
                normalized = true;
            } else if ("..".equals(name)) {
                normalized = true;
                if (splittedPath.size() > 0 && !"".equals(splittedPath.get(splittedPath.size() - 1))
                        && !"..".equals(splittedPath.get(splittedPath.size() - 1))) {
                    splittedPath.remove(splittedPath.size() - 1);
                } else {
                    splittedPath.add(name);
                }
            } else {
                splittedPath.add(name);
            }
        }

        if (normalized) {
            StringBuilder result = new StringBuilder();
            for (String nameNorm : splittedPath) {
                result.append(nameNorm);
                result.append('/');
            }

            // A result of at most one character, such as "/" from "/.", is returned as built.
            if (result.length() > 1) {
                if (endsWithSlash) {
                    if (result.charAt(result.length() - 1) != '/') {
                        result.append('/');
                    }
                } else {
                    if (result.charAt(result.length() - 1) == '/') {
                        result.deleteCharAt(result.length() - 1);
                    }
                }
            }
            return result.toString();
        } else {
            return path;
        }
    }

    @Nullable
    public static String getSubPath(@NotNull File parent, @NotNull File child) {
        // you have to make sure repository dir is already canonical,
        // otherwise this won't work
        File dir;
        try {
            dir = child.getCanonicalFile();
        } catch (IOException e) {
            dir = child.getAbsoluteFile();
        }

        Stack<String> pathNames = new Stack<String>();
        boolean found = false;
        while (dir != null) {
            if (parent.equals(dir)) {
                found = true;
                break;
            }
            pathNames.push(dir.getName());
            dir = dir.getParentFile();
        }
        if (found) {
            StringBuilder path = new StringBuilder();
            while (!pathNames.empty()) {
                path.append(pathNames.pop());
                if (path.length() != 0 && !pathNames.empty()) {
                    path.append('/');
                }
            }
            return path.toString();
        }
        return null;
    }

    /**
     * Renames only a source directory onto a destination that does not exist; the result is
     * File.renameTo's.
     */
    public static boolean moveDirectory(File src, File dst) {
        if (dst.exists()) {
            return false;
        }
        if (!src.isDirectory()) {
            return false;
        }

        return src.renameTo(dst);
    }

    @Nullable
    public static String digestFile(@NotNull File file) {
        InputStream is = null;
        try {
            is = com.miratra.svngitkit.core.internal.FileUtil.openForReading(file);
            return digestStream(is);
        } catch (GitKitException2 e) {
            return null;
        } catch (Exception e) {
            // IOException, which digestStream throws undeclared (@SneakyThrows).
            return null;
        } finally {
            com.miratra.svngitkit.core.internal.FileUtil.closeQuietly(is);
        }
    }

    @SneakyThrows
    public static String digestStream(InputStream is) {
        MessageDigest digest = Constants.newMessageDigest();

        if (is != null) {
            byte[] buf = new byte[2048];
            int r;
            while (true) {
                r = is.read(buf);
                if (r < 0) {
                    break;
                }
                if (r > 0) {
                    digest.update(buf, 0, r);
                }
            }
        }

        return ObjectId.toString(ObjectId.fromRaw(digest.digest()));
    }

    @NotNull
    public static List<File> collectUnwritable(@Nullable File fromDir, int depth, boolean filesOnly, List<File> acc) {
        if (acc == null) {
            acc = new ArrayList<File>();
        }
        if (fromDir == null || !fromDir.exists()) {
            return acc;
        }

        if (!fromDir.canWrite()) {
            acc.add(fromDir);
            return acc;
        }

        if (depth == 0 || !fromDir.isDirectory()) {
            return acc;
        }

        File[] children = fromDir.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            File child = children[i];
            if (filesOnly && child.isFile()) {
                if (!child.canWrite()) {
                    acc.add(child);
                }
            } else if (child.isDirectory()) {
                if (depth < 0 || depth - 1 > 0) {
                    collectUnwritable(child, depth - 1, filesOnly, acc);
                } else {
                    if (!child.canWrite()) {
                        acc.add(child);
                    }
                }
            }
        }

        return acc;
    }

    @SneakyThrows
    public static void checkTempDirWritable() {
        // Checking permissions.
        String sTempDir = System.getProperty("java.io.tmpdir");

        try {
            File tempFile = File.createTempFile("subgit", "test");
            Logger2.getInstance().log("Temporary directory '%s' is writable.", sTempDir);
            if(!tempFile.delete()) {
                Logger2.getInstance().log("Permissions check: failed to delete temporary file '%s'", tempFile);
            }
        } catch (IOException e) {
            final String userName = System.getProperty("user.name", "unknown");

            // ERROR + TIP SECTION

            StringBuilder buffer = new StringBuilder();
            buffer.append("\n");
            buffer.append("ERROR:").append("\n");
            buffer.append("\tNot enough permissions; temporary directory '")
                    .append(sTempDir)
                    .append("' is not writable for user '")
                    .append(userName)
                    .append("'.").append("\n");

            buffer.append('\n');

            buffer.append("TO RECOVER:").append("\n");

            buffer.append("\t  A) Make sure user '")
                    .append(userName)
                    .append("' has enough permissions to create files in '")
                    .append(sTempDir).append("' directory.").append("\n");

            buffer.append("\tOR").append("\n");

            buffer.append("\t  B) Specify another temporary directory by adjusting SubGit configuration file as follows:").append("\n");
            buffer.append("\t     [hooks]").append("\n");
            buffer.append("\t         javaOptions = -Djava.io.tmpdir=<tmp>").append("\n");

            buffer.append("\t     [daemon]").append("\n");
            buffer.append("\t         javaOptions = -Djava.io.tmpdir=<tmp>").append("\n");

            buffer.append('\n');
            buffer.append("\tFix this problem and then push your commits once again.").append('\n');

            throw new CommandWarningException(buffer.toString());
        }

    }

    /**
     * Derives the jar from this class's resource URL: "jar:file:/opt/x.jar!/.../FileUtil.class"
     * becomes "jar:file:/opt/x.jar!/META-INF/MANIFEST.MF". Outside a jar, or on a logged read
     * failure, the Manifest stays empty.
     */
    public static Manifest readJarManifest() {
        // Reading manifest.
        String classFileName = FileUtil.class.getSimpleName() + ".class";
        String classFilePath = FileUtil.class.getResource(classFileName).toExternalForm();
        Manifest mf = new Manifest();

        if (classFilePath.startsWith("jar:")) {
            String manifestPath = classFilePath.substring(0, classFilePath.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF";
            InputStream stream = null;
            try {
                stream = new URL(manifestPath).openStream();
                if (stream != null) {
                    mf.read(stream);
                }
            } catch (IOException e) {
                Logger2.getInstance().logException(e);
            } finally {
                SVNFileUtil.closeFile(stream);
            }
        }
        return mf;
    }

    /**
     * Null data gives null.
     */
    public static String encodeBase64(byte[] data) {
        String base64 = null;
        if (data != null) {
            base64 = SVNBase64.byteArrayToBase64(data);
        }
        return base64;
    }

    public static String lineSeparator() {
        return System.getProperty("line.separator", "\n");
    }

    public static boolean isReadableFile(File file) {
        return file != null && file.isFile() && file.canRead();
    }

    /**
     * Moves the file to unique backup file in same directory.
     *
     * @param file file to move to backup.
     * @return backup object.
     */
    public static FileBackup moveToBackup(File file) {
        // A failed rename goes to reportBackupFailure, which throws, so a FileBackup is returned
        // only after a successful rename.
        File bakRepoDir = nextBackupFile(MAX_BACKUP_INDEX, file);
        try {
            SVNFileUtil.rename(file, bakRepoDir);
        } catch (SVNException e) {
            reportBackupFailure(e, file);
        }
        return new FileBackup(file, bakRepoDir);
    }

    @NotNull
    public static File nextBackupFile(int maxBackups, File file) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date now = new Date();

        int bakIndex = 1;
        String backupFileName = file.getAbsolutePath() + "~" + dateFormat.format(now);
        File bakRepoDir = new File(backupFileName);
        while (bakRepoDir.exists()) {
            if (bakIndex > maxBackups) {
                reportBackupFailure(null, file);
            }
            bakRepoDir = new File(backupFileName + "_" + bakIndex);
            bakIndex++;
        }
        return bakRepoDir;
    }

    @SneakyThrows
    public static void reportBackupFailure(@Nullable Throwable e, File repoDir) {
        if (e == null) {
            throw TranslatorException.create("Unable to create backup repository for '%s'.", repoDir);
        } else {
            throw TranslatorException.wrap(e, "Unable to create backup repository for '%s': %s.", repoDir, e.getMessage());
        }
    }

    @NotNull
    @SneakyThrows
    public static byte[] readFully(@NotNull InputStream is) {
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            try {
                while (true) {
                    int read = is.read(buffer);
                    if (read <= 0) {
                        break;
                    }

                    baos.write(buffer, 0, read);
                }
            } catch (IOException e) {
                throw TranslatorException.wrap(e);
            }
        } finally {
            com.miratra.svngitkit.core.internal.FileUtil.closeQuietly(is);
            com.miratra.svngitkit.core.internal.FileUtil.closeQuietly(baos);
        }

        return baos.toByteArray();
    }

    /**
     * Edits the given JGit config without saving it: reflogs for all ref updates and non-detached
     * automatic gc, plus core.bigFileThreshold "1m" when raiseLimits is set.
     */
    public static void configureRepository(@NotNull Config config, boolean raiseLimits) {
        if (raiseLimits) {
            config.setString("core", null, "bigFileThreshold", "1m");
        }
        config.setBoolean("core", null, "logallrefupdates", true);
        config.setBoolean("gc", null, "autodetach", false);
    }

    @NotNull
    @SneakyThrows
    public static OwnerIds getCurrentOwnerIds() {
        try {
            String idCommand = SVNFileUtil.getIdCommand();
            String outString = SVNFileUtil.execCommand(new String[]{idCommand});
            if (outString == null) {
                throw TranslatorException.create("Cannot determine user and group ID of current owner: %s command failed.", idCommand);
            }
            String[] split = outString.split(" ");
            if (split.length < 2) {
                throw TranslatorException.create("Cannot determine user and group ID of current owner: cannot parse %s command output.", idCommand);
            }
            String user = split[0].trim();
            String group = split[1].trim();
            int userIndex = user.indexOf('(');
            int groupIndex = group.indexOf('(');
            if (userIndex < 0 || groupIndex < 0) {
                throw TranslatorException.create("Cannot determine user and group ID of current owner: cannot parse %s command output.", idCommand);
            }
            user = user.substring(userIndex + 1, user.length() - 1);
            group = group.substring(groupIndex + 1, group.length() - 1);

            return new OwnerIds(user, group);
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @NotNull
    @SneakyThrows
    public static OwnerIds getOwnerIds(@NotNull File file) {
        try {
            String statCommand = SVNFileUtil.getStatCommand();
            String outString = SVNFileUtil.execCommand(new String[]{statCommand, "-c", "%U %G", file.getAbsolutePath()});
            if (outString == null) {
                throw TranslatorException.create("Cannot determine user and group ID of '%s' owner: %s command failed.", file.getAbsolutePath(), statCommand);
            }
            String[] split = outString.split(" ");
            if (split.length != 2) {
                throw TranslatorException.create("Cannot determine user and group ID of '%s' owner: cannot parse %s command output.", file.getAbsolutePath(), statCommand);
            }
            String user = split[0].trim();
            String group = split[1].trim();

            return new OwnerIds(user, group);
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Copies .pack, .idx and .keep files, plus loose objects whose path without slashes parses as
     * an object id, keeping relative paths and skipping those under info. Files already in
     * targetDir are left alone; each new copy is added to result when given. A failed copy throws
     * GitKitException2, leaving earlier copies in place.
     */
    public static void copyObjectFiles(@NotNull File sourceDir, @NotNull File targetDir, @Nullable List<File> result) {
        File[] allFiles = com.miratra.svngitkit.core.internal.FileUtil.listFilesRecursive(sourceDir, false);
        List<String> relativePaths = new ArrayList<String>();
        for (File file : allFiles) {
            String relativePath = SVNPathUtil.getRelativePath(sourceDir.getAbsolutePath(), file.getAbsolutePath()).replace(File.separatorChar, '/');
            if (!PathUtils.isAncestorPath(relativePath, "info", false)) {
                relativePaths.add(relativePath);
            }
        }
        // Reverse string order puts each .pack before its .keep and .idx, and pack/ before the
        // loose object directories.
        Collections.sort(relativePaths, pathComparator());
        for (String relativePath : relativePaths) {
            boolean fileOfInterest = relativePath.endsWith(".idx") ||
                    relativePath.endsWith(".pack") ||
                    relativePath.endsWith(".keep") ||
                    isObjectIdName(relativePath.replaceAll("/", ""));
            if (!fileOfInterest) {
                continue;
            }
            File targetFile = new File(targetDir, relativePath);
            if (!targetFile.isFile()) {
                com.miratra.svngitkit.core.internal.FileUtil.ensureDirectory(targetFile.getParentFile());
                final File sourceFile = new File(sourceDir.getAbsoluteFile(), relativePath);
                Logger2.getInstance().log("Copying %s to %s", sourceFile, targetFile);
                try {
                    SVNFileUtil.copy(sourceFile, targetFile, true, true);
                    if (result != null) {
                        result.add(targetFile);
                    }
                } catch (SVNException e) {
                    throw GitKitException2.wrap(e);
                }
            }
        }
    }

    @NotNull
    private static Comparator<String> pathComparator() {
        return new PathComparator();
    }

    /**
     * True only when ObjectId.fromString accepts the whole string as an object id.
     */
    private static boolean isObjectIdName(@NotNull String name) {
        try {
            ObjectId.fromString(name);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * On Windows judged by the .bat, .cmd, .exe or .com extension; elsewhere by File.canExecute;
     * both require a regular file.
     */
    public static boolean isExecutable(@NotNull File file) {
        if (SVNFileUtil.isWindows) {
            final String name = file.getName();
            return file.isFile() && (name.endsWith(".bat") || name.endsWith(".cmd") || name.endsWith(".exe") || name.endsWith(".com"));
        }
        return file.isFile() && file.canExecute();
    }

    /**
     * Reverse natural string order.
     */
    private static class PathComparator implements Comparator<String> {
        @Override
        public int compare(String o1, String o2) {
            return o2.compareTo(o1);
        }
    }

    /**
     * The user this process runs as and its primary group (002 RepositoryInitializer).
     */
    @NotNull
    public static FileOwner currentOwner() throws TranslatorException {
        return FileOwner.current();
    }

    /**
     * The user and group that own the file.
     */
    @NotNull
    public static FileOwner fileOwner(@NotNull File file) throws TranslatorException {
        return FileOwner.of(file);
    }
}
